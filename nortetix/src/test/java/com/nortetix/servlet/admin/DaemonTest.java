package com.nortetix.servlet.admin;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class DaemonTest {

    private static final String APP = "daemontest";
    /** One of Daemon.apacheConfigLocations; Debian's Apache reads it here through conf-enabled. */
    private static final File HTTPD_CONF = new File("/etc/apache2/httpd.conf");
    private static final File CONF_LINK = new File("/etc/apache2/conf-enabled/daemon-test.conf");

    @Test
    @EnabledOnOs(OS.LINUX)
    void rmiJobsOnRunningDaemon(@TempDir File tmp) throws Exception {
        assumeFalse(HTTPD_CONF.exists(), HTTPD_CONF + " belongs to this machine");
        // the install directory that Daemon's constructor names on a Mac
        final File installDir = new File(Files.readString(Path.of("src/main/java/com/nortetix/servlet/admin/Daemon.java"))
                .replaceAll("(?s).*installDir= new File\\(\"([^\"]+)\"\\).*", "$1"));
        if (!new File(installDir, "apache-tomcat-7.0.109/bin/catalina.sh").exists()) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(System.getProperty("tomcat.zip")))) {
                IOUtils.unzipStream(zip, installDir);
            }
        }
        final File war = new File(tmp, APP + ".war");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("daemon test".getBytes());
            out.putNextEntry(new ZipEntry("WEB-INF/classes/deployment.properties"));
            out.write("name=Daemon Test\n".getBytes());
        }
        final boolean webServerWasUp = answers(80);
        Files.createSymbolicLink(CONF_LINK.toPath(), HTTPD_CONF.toPath());
        Files.writeString(HTTPD_CONF.toPath(), "LoadModule proxy_module /usr/lib/apache2/modules/mod_proxy.so\n"
                + "LoadModule proxy_ajp_module /usr/lib/apache2/modules/mod_proxy_ajp.so\n");
        // a call that hangs fails instead of blocking the build
        System.setProperty("sun.rmi.transport.tcp.responseTimeout", "180000");

        // the daemon's host name resolves to another loopback address, so a stub on it would show
        final File hosts = new File(tmp, "hosts");
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost\n127.0.0.2 " + Files.readString(Path.of("/proc/sys/kernel/hostname")));
        // jdk.net picks its socket options by os.name and has none for a Mac on Linux: leave it out
        final Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--limit-modules", "java.logging,java.management,java.rmi,java.sql,java.xml,jdk.unsupported",
                "-Djdk.net.hosts.file=" + hosts, "-Dos.name=Mac OS X", "-cp", System.getProperty("java.class.path"), Daemon.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/daemon.log")).start();
        try {
            final RemoteDaemon remote = lookUp(daemon);
            assertTrue(remote.toString().contains("[127.0.0.1:"), "stub is not on the loopback address: " + remote);
            // the registry and the daemon listen on the loopback address alone, so another address can take their ports
            final int daemonPort = Integer.parseInt(remote.toString().replaceAll("(?s).*\\[127\\.0\\.0\\.1:(\\d+)\\].*", "$1"));
            for (int port : new int[]{RemoteDaemon.RMI_PORT, daemonPort}) {
                new ServerSocket(port, 0, InetAddress.getByName("127.0.0.2")).close();
            }
            // a client built apart from the daemon reads its AppInfo with the declared serial id
            assertEquals(2L, ObjectStreamClass.lookup(AppInfo.class).getSerialVersionUID());
            // getApplications waits for the start to finish
            assertEquals(AppInfo.Status.running, remote.getApplications(false).get("manager").status);
            final DaemonInfo info = remote.getInfo();
            assertNull(info.startupError);
            assertNull(info.currentStatus);
            assertEquals(installDir, info.dir360Works);

            // no warning: the daemon reached the application on port 42424 and, once it had
            // restarted Apache for the forwarding section, through Apache
            final AppInfo app = remote.installWar(APP, war.toURI().toURL(), (int) war.length());
            assertNull(app.warningMessage);
            assertEquals("/" + APP, app.url.getPath());
            assertEquals("Daemon Test", app.deploymentInfo.getName());

            assertEquals(AppInfo.Status.stopped, remote.stopApplication(APP).status);
            assertEquals(AppInfo.Status.running, remote.startApplication(APP).status);

            assertTrue(remote.undeployApplication(APP, false));
            assertFalse(remote.getApplications(false).containsKey(APP));
            assertFalse(new File(installDir, "Applications/webapps/" + APP).exists());
            assertFalse(Files.readString(HTTPD_CONF.toPath()).contains(APP));
            assertThrows(IllegalArgumentException.class, () -> remote.undeployApplication("../conf", false));
            // an application that is not there is no reason to restart Tomcat
            final long tomcatPid = tomcatPid(daemon);
            assertTrue(remote.undeployApplication(APP, false));
            assertEquals(tomcatPid, tomcatPid(daemon));

            remote.stopTomcat();
            assertThrows(TomcatStoppedException.class, () -> remote.getApplications(false));
            remote.startTomcat();
            assertTrue(remote.getApplications(false).containsKey("manager"));

            remote.shutdown();
            assertTrue(daemon.waitFor(60, TimeUnit.SECONDS), "daemon did not exit");
            assertEquals(0, daemon.exitValue());
            assertFalse(answers(42424), "Tomcat still runs after shutdown");
        } finally {
            if (daemon.isAlive()) {
                daemon.destroy(); // SIGTERM, which the daemon handles with a shutdown
                if (!daemon.waitFor(60, TimeUnit.SECONDS)) {
                    daemon.destroyForcibly();
                }
            }
            // drop the config and the daemon's backups of it; Apache was started by the daemon
            Files.deleteIfExists(CONF_LINK.toPath());
            for (File f : HTTPD_CONF.getParentFile().listFiles(f -> f.getName().matches("httpd(-\\d+)?\\.conf"))) {
                Files.delete(f.toPath());
            }
            new ProcessBuilder("/usr/sbin/apachectl", webServerWasUp ? "graceful" : "graceful-stop").start().waitFor();
        }
    }

    /** On IIS 7 the daemon forwards through the first started site of appcmd's listing. */
    @Test
    void iisSiteListing() throws ApplicationException {
        final String stopped = "SITE \"Default Web Site\" (id:1,bindings:http/*:80:,state:Stopped)" + System.lineSeparator();
        assertEquals("site2.example", Daemon._parseIIS_siteListing((stopped + "SITE \"site2.example\" (id:2,bindings:http/*:80:,state:Started)").getBytes()));
        assertThrows(ApplicationException.class, () -> Daemon._parseIIS_siteListing(stopped.getBytes()));
    }

    private static RemoteDaemon lookUp(Process daemon) throws InterruptedException {
        for (int n = 0; ; n++) {
            try {
                return (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT).lookup(RemoteDaemon.RMI_NAME);
            } catch (Exception e) {
                assertTrue(n < 60 && daemon.isAlive(), "daemon did not bind to RMI; see target/daemon.log");
                Thread.sleep(1000);
            }
        }
    }

    private static long tomcatPid(Process daemon) {
        return daemon.children().filter(p -> p.info().commandLine().orElse("").contains("catalina.base")).findFirst().orElseThrow().pid();
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
