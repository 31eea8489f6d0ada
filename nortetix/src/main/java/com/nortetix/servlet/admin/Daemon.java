/*
 * Runs as a long-lived process that finds or downloads an Apache Tomcat 7 installation, builds a
 * separate Tomcat base directory from it, starts Tomcat as a child process and serves RMI calls on
 * the loopback address to install, start, stop and remove web applications. Each application
 * command goes to Tomcat's text manager HTTP interface, which is authenticated with a password
 * read from tomcat-users.xml and installed as the JVM-wide default Authenticator. On Mac it edits
 * Apache httpd config files so each application is proxied to Tomcat; elsewhere it sets up IIS
 * through ISAPI redirector files and appcmd or adsutil scripts, or through URL Rewrite rules.
 * clientLock serializes Tomcat and configuration changes and holds RMI calls back until startup
 * has finished, statusLock guards the status text that clients poll, and loopLock keeps the main
 * thread waiting until a shutdown is requested.
 */
package com.nortetix.servlet.admin;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fm.FMDirectoryUtils;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.StreamReaderThread;
import com.nortetix.shared.DebugTimer;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 *  Daemon process that runs an Apache Tomcat server, manages its web applications and
 *  is controlled by clients over RMI.
 */
public class Daemon extends UnicastRemoteObject implements RemoteDaemon {
	private static final Logger log = Logger.getLogger(Daemon.class.getName());

	/**
	 * Port of Tomcat's HTTP connector. It is substituted into server.xml and used in every manager
	 * URL, in the direct-connect test, in HTTP proxy lines and in the IIS rewrite target.
	 */
	private static final int TOMCAT_HTTP_PORT = 42424;
	/**
	 * AJP connector port, substituted into server.xml and used as the target of the Apache
	 * ProxyPass lines and of the ajp13 worker definitions written for mod_jk and the ISAPI
	 * redirector.
	 */
	private static final int TOMCAT_AJP_PORT = 42423;
	/**
	 * Shutdown port substituted into server.xml; the catalina "stop" command that stopTomcat runs
	 * first relies on Tomcat listening there.
	 */
	private static final int TOMCAT_STOP_PORT = 44005;
	private static final String APP_DIR_NAME = "Applications";
	private static final String INTERNAL_DIR_NAME = "Internal";
	/**
	 * Used only to split appcmd output into lines in _parseIIS_siteListing.
	 */
	private static final String CR = System.getProperty("line.separator");
	private static final String WINDIR = System.getenv("WINDIR");
	private static final String DEFAULT_SITE_NAME="Default Web Site";
	/**
	 * Script that addIIS6_ISAPI_rules and doesIsapiFilterExist run under cscript to read and
	 * change the IIS6 filter metabase.
	 */
	private static final String ADSUTIL_PATH = "C:\\Inetpub\\AdminScripts\\adsutil.vbs";
	/**
	 * Registry key whose InstallLocation value the constructor reads on non-Mac systems to find
	 * the install directory.
	 */
	private static final String MIRRORSYNC_REGISTRY_LOCATION = "HKLM\\SOFTWARE\\360Works\\MirrorSync";
	/**
	 * Used as the ISAPI filter name, the IIS virtual directory name and the search text of
	 * doesIsapiFilterExist, so all three stay in step.
	 */
	private static final String VDIR_NAME = "360proxy";
	/** The RMI registry and the exported daemon listen on the loopback address only, like the clients that reach them */
	private static final RMIServerSocketFactory loopbackSocketFactory = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
	/**
	 * Candidate httpd config files on Mac; getWebConfigs keeps only those that exist, and each one
	 * gets its own mapping section written by writeModProxy.
	 */
	private static File[] apacheConfigLocations = {
			new File("/Library/FileMaker Server/HTTPServer/conf/httpd.conf"),
			new File("/etc/httpd/httpd.conf"),
			new File("/etc/apache2/httpd.conf"),
			new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd.conf"),
			new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd_server_app.conf"),
			new File("/Library/Server/Web/Config/apache2/httpd_server_app.conf")
	};

	/**
	 * Lowest version number a setenv script's marker line may carry; isConfFileObsolete treats a
	 * script below it, or without a marker, as obsolete so it is copied again.
	 */
	static final int confVersion = 1;
	/**
	 * Reported to clients through DaemonInfo and written to the log by run, installWar and
	 * undeployApplication.
	 */
	static final BigDecimal version = new BigDecimal("2.32");

	private static final boolean isMac = Platform.current == Platform.mac;
	/**
	 * Apache httpd config editing is chosen exactly when running on Mac; every other platform goes
	 * down the IIS paths.
	 */
	private static final boolean isApache = isMac;
	/**
	 * True on any non-Mac system whose os.version does not start with "5."; for example "6.1"
	 * selects the appcmd (IIS7) commands and "5.2" selects the adsutil (IIS6) commands.
	 */
	private static final boolean isWin7Kernel = !isMac && !System.getProperty("os.version").startsWith("5.");

	/**
	 * Tomcat base directory (CATALINA_BASE) inside the install directory;
	 * setupApplicationsDirectory fills it with conf, bin, webapps, logs, temp and work.
	 */
	private final File applicationsDir;
	/**
	 * Tomcat's own manager applications; they are never tested, have no deployment.properties read
	 * for them and are left out when counting the daemon's own applications.
	 */
	private final List<String> builtInApps = Arrays.asList("manager", "host-manager");
	/**
	 * Guards keepLooping and exitJvm; run waits on it after startup and doShutdown notifies it.
	 */
	private final Object loopLock = new Object();
	/**
	 * Serializes Tomcat start and stop and the web server config edits, guards runningTomcat and
	 * hasFinishedInit, and is the monitor that waitForInitToFinish waits on.
	 */
	private final Object clientLock = new Object();
	// used for status requests from RMI clients, so that getInfo() does not block on clientLock
	private final Object statusLock = new Object();
	/**
	 *  The DaemonInfo is sent back to clients; it holds the daemon version, the current status
	 *  and any error that occurred during startup.
	 */
	private final DaemonInfo daemonInfo = new DaemonInfo();

	/**
	 * When true, startTomcat adds the "jpda" argument before "run" so Tomcat starts with a
	 * debugger port.
	 */
	private final boolean jpdaDebug;
	/**
	 * Install directory: fixed on Mac, read from the registry elsewhere. Tomcat is looked for or
	 * unpacked here, and the Applications, Internal and Logs directories sit below it.
	 */
	private final File dir360Works;

	/**
	 * Set by startService so the static stopService can reach the running instance; it is null
	 * until startService has run.
	 */
	private static Daemon daemon;
	/**
	 * Written by doShutdown and read by run after the wait loop ends, both under loopLock.
	 */
	private boolean exitJvm;
	/**
	 * CATALINA_HOME; scanTomcatDirs sets it to null and then to the found directory, so
	 * setTomcatEnvVars and setupApplicationsDirectory need a successful scan first.
	 */
	private File apacheTomcatDir;
	private File internalDir; // not for isMac; set in parseWebServerConfig() and do_ISAPI_stuff()
	/** Active IIS site name; always the default site name on IIS6 */
	private String IIS_site_name;
	/**
	 * Rebuilt by each successful scanApplications; getApplications hands out this same map, and
	 * installWar and undeploy read its keys to decide whether other applications exist.
	 */
	private Map<String,AppInfo> applications = new HashMap<String,AppInfo>();
	private boolean keepLooping = true;
	/**
	 * Process started by startTomcat; the watcher thread sets it back to null when Tomcat exits,
	 * and stopTomcat destroys it if the stop command did not end it.
	 */
	private Process runningTomcat;
	/**
	 * Null when idle; read by getInfo and written by setStatus, both under statusLock.
	 */
	private String currentStatus;
	/**
	 * Once true, readPassword does nothing, since the default Authenticator stays installed for
	 * the rest of the JVM's life.
	 */
	private boolean didReadPassword = false;
	/**
	 * Recomputed on every setTomcatEnvVars call from the JAVA_HOME variable or, failing that, the
	 * running JVM's java.home.
	 */
	private String javaHome;
	private File logDir; // not for isMac. Set in do_ISAPI_stuff
	/**
	 * Set in run's finally block even when startup failed, so RMI callers blocked in
	 * waitForInitToFinish are always released.
	 */
	private boolean hasFinishedInit = false;

	public static void main(String[] args) throws RemoteException {
		// Blocks for the life of the daemon, since startService only returns when run returns.
		startService(args);
	}

	/**
	 * Starts the daemon; this does not return until the daemon is shut down.
	 * @param args  Command line arguments; "debug" starts Tomcat in JPDA debug mode
	 */
	public static void startService(String[] args) throws RemoteException {
		log.info(LogUtils.getSystemInfo(false));
		log.info(ClassUtils.dumpAllClassPaths(Daemon.class.getClassLoader()));
		// Turns on fine-level logging of the RMI call traces so remote calls show in the log.
		Logger.getLogger("sun.rmi.server.call").setLevel(Level.FINE);

		List<String> argList = Arrays.asList(args);
		log.info("startService() was called with params: " + argList);
		// Any argument equal to "debug" turns on JPDA mode for Tomcat.
		boolean debug = argList.contains("debug");

		// the Daemon is exported as it is constructed, so its stub takes the loopback address only if this is set first
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The constructor exports the object at once, so from here on it can accept RMI calls even
		// before the registry exists.
		daemon = new Daemon(debug);
		// Returns only after doShutdown; when exitJvm is set the JVM ends inside run instead.
		daemon.run();
	}

	/**
	 * Shuts the daemon down without exiting the JVM.
	 * @param args  Arguments; only logged
	 */
	public static void stopService(String[] args) {
		log.info("stopService() was called with params: " + Arrays.asList(args));
		// Asks the main thread to stop Tomcat but keep the JVM alive, so run returns to whoever
		// called startService.
		daemon.doShutdown(false);
	}

	protected Daemon() throws RemoteException {
		this(false);
	}

	protected Daemon(boolean jpdaDebug) throws RemoteException {
		// Exports the object on an anonymous port, with the default client socket factory and
		// server sockets bound to the loopback address.
		super(0, null, loopbackSocketFactory);
		this.jpdaDebug = jpdaDebug;
		File installDir;
		// Mac always uses a fixed directory; other platforms ask the registry and fall back to
		// DaemonUtils when the value is missing.
		if(isMac) {
			 installDir= new File("/Library/360Works");
		}
		else {
			try {
				String location = WindowsRegistry.readRegistry(MIRRORSYNC_REGISTRY_LOCATION, "InstallLocation");
				log.info("Install location: " + location);
				installDir = new File(location);
			}
			catch(NoSuchRegistryEntryException e) {
				// A missing registry value is not fatal; the fallback directory from DaemonUtils
				// is used instead.
				log.log(Level.WARNING, "did not find the install location in the registry", e);
				installDir = DaemonUtils.getWindows360dir();
			}
			catch(IOException io) {
				log.log(Level.SEVERE, "Could not read install location from registry", io);
				// Any other registry read error stops construction, so startService fails before
				// run is ever called.
				throw new RemoteException("Could not read install location from registry", io);
			}
		}
		this.dir360Works = installDir;
		// The Tomcat base directory is always the Applications subdirectory of the install
		// directory.
		applicationsDir = new File(this.dir360Works, APP_DIR_NAME);
	}

	/**
	 * Starts Tomcat and then blocks until doShutdown() is called.
	 */
	void run() {
		// Marks each startup phase with a timing label; stopped in the finally block whether
		// startup succeeded or not.
		DebugTimer dt = new DebugTimer("Starting Daemon.run()");
		try {
			/* Retrieve the active iis7 SiteName. iis6 is currently hard coded to 'DEFAULT_SITE_NAME' */
			try {
				// Resolved first because the IIS helpers later pass IIS_site_name to appcmd; on
				// Mac isWin7Kernel is false, so the default name is set without running any
				// command.
				IIS_site_name=isWin7Kernel ? activeIIS7_SiteName(): DEFAULT_SITE_NAME;
			} catch (ApplicationException e) {
				log.log(Level.SEVERE, "Could not determine iis7 active site name, falling back to default_site_name", e);
				IIS_site_name=DEFAULT_SITE_NAME;	
			}
			log.info("ExampleSoft Tomcat Daemon version " + version + " is starting...");
			daemonInfo.version = version;
			daemonInfo.tomcatPort = TOMCAT_HTTP_PORT;
			daemonInfo.dir360Works = dir360Works;
			try {
				// On failure daemonAddress is simply left unset; startup goes on.
				daemonInfo.daemonAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				log.log(Level.WARNING, "Could not set daemonAddress", e);
			}

			// Only on Mac, TERM and INT both lead to doShutdown(true), so the main thread stops
			// Tomcat and then exits the JVM.
			if(isMac) {
				dt.markTime("Set up signal handlers");
				try {
					SignalHandler signalHandler = new SignalHandler() {
						@Override
						public void handle(Signal sig) {
							log.info(sig.getName() + " received");
							doShutdown(true);
						}
					};
					Signal.handle(new Signal("TERM"), signalHandler);
					Signal.handle(new Signal("INT"), signalHandler);
				} catch(Exception e) {
					log.log(Level.SEVERE, "Exception occurred while setting up signal handlers; OS Name is " + System.getProperty("os.name"), e);
				}
			}

			// The registry is bound before the startup block takes clientLock, so clients can
			// connect at once: getInfo answers right away, while the other remote methods block in
			// waitForInitToFinish until startup ends.
			dt.markTime("Setup RMI");
			// this method will set up the RMI registry so that clients can manage the daemon
			setupRmi();
			// this code block sets up Tomcat and begins execution of web applications
			// (see scanTomcatDirs and startTomcat).
			synchronized(clientLock) {
				// Startup runs entirely while holding clientLock, so no RMI call can stop or start
				// Tomcat halfway through it.
				try {
					// May download and unpack Tomcat when none is found in the install directory.
					scanTomcatDirs();

					// we should never have Tomcat running here, but kill it if we do.
					log.info("Pre-emptively stopping Tomcat on daemon launch");
					// Clears any Tomcat left from an earlier run; stopTomcat also hard-kills java
					// processes whose command line contains the base directory path.
					stopTomcat(applicationsDir, dt);

					log.info("Starting Tomcat on daemon launch");
					try {
						dt.markTime("Setup applications directory");
						// Rebuilt on every launch, which also writes a new random manager password
						// into tomcat-users.xml.
						setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
					}
					catch(IOException e) {
						throw new ApplicationException("Applications directory could not be " +
								"configured: " + e.toString(), e);
					}
					log.info("Starting Tomcat on daemon launch");
					dt.markTime("Starting tomcat");
					// Blocks until Tomcat's output contains its startup-complete line, or throws
					// if the output ends first.
					startTomcat(applicationsDir, dt);
					dt.markTime("Scanning applications");
					// Fills the applications map without testing any application over HTTP.
					scanApplications(false, null, dt);
				}
				catch(Throwable t) {
					log.log(Level.SEVERE, "Tomcat could not be started. The " +
							"daemon will continue running to respond to status messages, " +
							"but no applications will execute.", t);
					// Every failure, including Errors, is kept for clients to read through getInfo
					// instead of ending the daemon.
					daemonInfo.startupError = t;
				}
				finally {
					setStatus(null);
					hasFinishedInit = true;
					// Wakes every RMI thread waiting in waitForInitToFinish; they see
					// hasFinishedInit set to true.
					clientLock.notifyAll();
					log.info("Init has finished");
				}
			}
		}
		finally {
			dt.stop();
		}

		// RMI requests are handled on other threads; this thread waits until a shutdown is requested.
		log.info("Startup finished; going into waiting mode");
		try {
			synchronized(loopLock) {
				// The loop guards against spurious wakeups and against a doShutdown that came
				// before the wait began, since keepLooping is checked first.
				while(keepLooping) {
					loopLock.wait();
				}
			}
		} catch(InterruptedException e) {
			log.log(Level.WARNING, "Daemon thread was interrupted; exiting", e);
		}
		dt = new DebugTimer("Exiting daemon");
		try {
			log.info("Loop ended; exiting...");
			// Tomcat is stopped whether or not the JVM will exit afterwards.
			stopTomcat(applicationsDir, dt);
			// the JVM is only exited if that was requested
			boolean exitJvm;
			synchronized(loopLock) {
				loopLock.notifyAll();
				// Copied under loopLock because doShutdown writes it from another thread.
				exitJvm = this.exitJvm;
			}
			log.info("Exiting process");
			if(exitJvm) {
				// Only shutdown() and the Mac signal handler ask for this; stopService does not,
				// so run then simply returns.
				System.exit(0);
			}
		}
		finally {
			dt.stop();
		}
	}

	/**
	 * Builds a new applications map from Tomcat's manager list. When testEachApp is true, or an
	 * application's name equals individualTestApp, that application is probed over HTTP and gets
	 * its status, URL and warning filled in. A refused connection becomes TomcatStoppedException
	 * and any other I/O failure becomes ApplicationException.
	 */
	private void scanApplications(boolean testEachApp, @Nullable String individualTestApp, DebugTimer dt) throws ApplicationException, TomcatStoppedException {
		log.info("Scanning application list...");

		// The directories are checked and the Authenticator installed before the manager URL is
		// requested, because the manager asks for credentials.
		scanTomcatDirs();
		readPassword(dt);

		// We list the applications using the Tomcat manager.
		// Each line of the response has the form /name:status:sessionCount:path
		try {
			// Each line after the header has the form /name:status:sessionCount:path.
			URL url = new URL("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/list");
			URLConnection connection = url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
			try {
				String eachLine;
				// The first line is a result header; it is only logged and never parsed as an
				// application.
				String header = reader.readLine();
				log.fine("Header: " + header);
				List<AppInfo> result = new LinkedList<AppInfo>();
				File webappsDir = new File(applicationsDir, "webapps");
				while((eachLine = reader.readLine()) != null) {
					// For example "/crm:running:2:crm" gives name "crm", status running, 2
					// sessions and path "crm".
					String[] pieces = eachLine.split(":");
					AppInfo appInfo = new AppInfo();
					// Drops the leading slash; the root context "/" therefore gets the empty name.
					appInfo.name = pieces[0].substring(1);
					try {
						// A status that is not a member of AppInfo.Status is logged and leaves the
						// status field unset.
						appInfo.status = AppInfo.Status.valueOf(pieces[1]);
					}
					catch(IllegalArgumentException e) {
						log.log(Level.SEVERE, "Unexpected status (" + pieces[1] + ")");
					}
					appInfo.sessionCount = Integer.valueOf(pieces[2]);
					// this path is relative to /webapps
					appInfo.applicationPath = pieces[3];

					if(!builtInApps.contains(appInfo.name)) {
						// read deployment.properties from the application's classes directory, if there is one
						try {
							// The context directory is resolved under webapps from the path that
							// the manager reported.
							File contextDir = new File(webappsDir, appInfo.applicationPath);
							File classDir = new File(contextDir, "WEB-INF/classes");
							// A class loader over WEB-INF/classes looks up deployment.properties
							// there, so the file is found without knowing the exact layout on
							// disk.
							ClassLoader cl = new URLClassLoader(new URL[]{classDir.toURI().toURL()});
							InputStream stream = cl.getResourceAsStream("deployment.properties");
							if(stream != null) {
								appInfo.deploymentInfo = new DeploymentInfo(stream);
							}
							else {
								log.info("Could not find deployment.properties in class directory " + classDir);
							}
						}
						catch(Throwable t) {
							// A broken or unreadable deployment.properties only leaves
							// deploymentInfo unset; the application is still listed.
							log.log(Level.WARNING, "Could not retrieve DeploymentInfo", t);
						}
					}

					result.add(appInfo);
				}
				log.info("All Tomcat applications: " + result);
				// The old map is replaced before testing begins, and entries are added one by one
				// in the loop below.
				applications = new HashMap<String, AppInfo>(result.size());
				if(result.size() > 0) {
					AppInfo currentApp = null;
					try {
						boolean didTestWithNoApp = false;
						for(AppInfo info : result) {
							// built-in Tomcat applications and 'stopped' applications are not tested
							if((testEachApp || info.name.equals(individualTestApp)) && !builtInApps.contains(info.name) && info.status != AppInfo.Status.stopped) {
								// Before the first application test, one probe with no application
								// checks the web server root on port 80 and then over HTTPS, under
								// a "Testing installation" status.
								if(!didTestWithNoApp) {
									setStatus("Testing installation...");
									testWebApp(null);
									didTestWithNoApp = true;
								}
								currentApp = info;
								// Sets the application's status, accessiblePort, warningMessage
								// and url from the probe results.
								testWebApp(info);
							}
							applications.put(info.name, info);
						}
					}
					catch(InterruptedException e) {
						String appName = currentApp == null ? "<none>" : currentApp.name;
						log.info("Interrupted while testing application " + appName + "; will skip tests");
						testEachApp = false;
					}
				}
			}
			finally {
				reader.close();
			}
		} catch(ConnectException e) {
			// A refused connection means Tomcat is not listening, which callers report differently
			// from other errors.
			throw new TomcatStoppedException("Tomcat is not running");
		} catch(IOException e) {
			throw new ApplicationException("Could not scan list of applications: " + e.toString(), e);
		}
	}

	/**
	 * Install a web application from a .war file.
	 * @param applicationName  Name of the new application in Tomcat.
	 * @return Result will not have a warningMessage if the application is successfully installed AND if URL
	 * forwarding is successfully configured.
	 */
	@Override
	public AppInfo installWar(String applicationName, URL warFileLocation, int byteLength)
			throws RemoteException, ApplicationException, TomcatStoppedException 
	{
		// Installs or replaces a web application: stops or removes the old version, uploads the
		// .war to the manager, writes web server forwarding, then rescans and tests the
		// application. The returned AppInfo carries any forwarding error in forwardingException.
		log.info("installWar called with daemon version " + version + " for application " + applicationName + " from URL " + warFileLocation);
		waitForInitToFinish();
		DebugTimer dt = new DebugTimer("installWar() called from RMI client");
		// Built outside clientLock; each WebConfig is then filled by parseWebServerConfig and read
		// later by writeModProxy.
		List<WebConfig> webConfigs = getWebConfigs();
		log.info("Waiting for clientLock to become available...");
		boolean didStopWebServer = false;
		// Only scanning, config parsing, the web server stop, reading the password and stopping
		// the old version run under clientLock; the upload and the forwarding setup run after it
		// is released.
		synchronized(clientLock) {
			scanTomcatDirs();

			// we find special lines that are needed to enabled forwarding to Tomcat
			try {
				for(WebConfig webConfig : webConfigs) {
					// Sets isAppMapped and, on Apache, the proxy module flags that writeModProxy
					// uses to pick a proxy style.
					parseWebServerConfig(webConfig, applicationName);
				}
				// On IIS only: a probe with no application tries port 80 and then HTTPS, so the
				// web server is stopped only when one of them answers.
				if(!isApache && testWebApp(null)) {
					// the web server is stopped while its configuration is changed, and started again below
					stopWebServer();
					didStopWebServer = true;
				}
			}
			catch(Exception e) {
				// Any failure here is logged and the install goes on; the application can then
				// still be reached on Tomcat's own HTTP port.
				log.log(Level.SEVERE, "Unexpected error occurred while scanning web " +
						"server configurations. Proceeding anyway, so that we can run in direct 42424 mode.", e);
			}

			readPassword(dt);
			try {
				// first, stop the running application (if one is there), then reload it.
				stopApplication(applicationName);
			} catch (ApplicationException e) {
				// When the old version cannot be stopped, it is undeployed without counting as a
				// permanent removal, so shared ISAPI settings are left in place.
				log.log(Level.WARNING, "Could not stop application; will completely " +
						"remove it instead", e);
				_undeployApplication(webConfigs, applicationName, false, dt);
			}
		}

		try {
			// Cleared in the outer finally block, on success and on failure alike.
			setStatus("Installing application " + applicationName);
			TomcatForwardingException tomcatException = null;
			try {
				// this URL deploys the application, replacing any existing version
				final String deployString = "http://localhost:" + TOMCAT_HTTP_PORT
						+ "/manager/text/deploy?update=true&path=/" + applicationName;
				try {
					// we can fail to install if we are not allowed to read our .war file
					// from other locations on the file system
					InputStream in = warFileLocation.openStream();
					// update=true tells the manager to replace an existing application with the
					// same context path.
					URL deployUrl = new URL(deployString);
					HttpURLConnection connection = (HttpURLConnection) deployUrl.openConnection();
					// PUT with the .war bytes as the request body is how the text manager's deploy
					// command takes an upload.
					connection.setRequestMethod("PUT");
					// must set this value for large file uploads
					connection.setFixedLengthStreamingMode(byteLength);
					// Both directions are needed: the .war is written to the request and the
					// manager's text result is then read from the response.
					connection.setDoOutput(true);
					connection.setDoInput(true);
					// two minute timeout for reading the response
					connection.setReadTimeout(120 * 1000);
					log.info("Uploading application .war file to " + deployUrl);
					final OutputStream out;
					try {
						// If the connection cannot be opened, the .war stream is closed here
						// because the finally block below is not yet in effect.
						out = connection.getOutputStream();
					}
					catch(IOException e) {
						in.close();
						throw e;
					}
					try {
						// The .war is streamed in 8192-byte chunks, so byteLength must equal the
						// number of bytes actually read, as fixed-length streaming mode rejects
						// any other count.
						long bytesWritten = IOUtils.writeInputToOutput(in, out, 8192);
						log.info("Uploaded application to Tomcat; byte length " + bytesWritten);
					}
					catch(IOException e) {
						IOException ioe = new IOException("Error while trying to " +
								"write invoke URL " + deployUrl + "; " + e.toString());
						log.log(Level.WARNING, ioe.getMessage(), ioe);
						ioe.initCause(e);
						throw ioe;
					}
					finally {
						in.close();
						out.close();
					}

					log.info("Reading upload result from " + deployUrl);
					try {
						InputStream result = connection.getInputStream();
						try {
							String uploadResult = IOUtils.inputStreamAsString(result);
							log.info("uploadResult: " +  uploadResult);
							// The manager's text reply must contain "OK"; any other reply is
							// turned into the exception message.
							if(!uploadResult.contains("OK")) {
								throw new ApplicationException("Unable to install " + applicationName + ": " + uploadResult);
							}
						}
						finally {
							result.close();
						}
					}
					catch(IOException e) {
						// An HTTP error status makes getInputStream throw; Tomcat's error body,
						// when present, is put into the message instead of the bare exception
						// text.
						InputStream errorStream = connection.getErrorStream();
						if(errorStream == null)   {
							String message = "Unable to install " + applicationName + ": " + e.toString();
							log.log(Level.WARNING, message, e);
							throw new ApplicationException(message);
						}
						else {
							String message = "Unable to install " + applicationName +
									" because of a Tomcat error: " + IOUtils.inputStreamAsString(errorStream);
							log.log(Level.WARNING, message, e);
							throw new ApplicationException(message);
						}
					}
				}
				catch(FileNotFoundException e) {
					// On Windows an access-denied failure to open the .war gets a message about
					// network volumes; any other not-found failure gets a generic message.
					if (!isMac && e.getMessage().contains("Access is denied")) {
						String message = "Could not read the application installation file. " +
								"If this is on a network volume, try copying it to a local drive.";
						log.log(Level.SEVERE, message, e);
						throw new ApplicationException(message, e);
					}
					String message = "Could not install application because of an error: " + e.toString();
					log.log(Level.SEVERE, message, e);
					throw new ApplicationException(message, e);
				}
				catch(ConnectException e) {
					// The connection was refused while opening the upload, so Tomcat is not
					// listening.
					throw new TomcatStoppedException("Tomcat is not running.");
				}
				catch(IOException e) {
					String message = "Error occurred while trying to deploy application at URL " + deployString + ": " + e.toString();
					log.log(Level.SEVERE, message, e);
					throw new ApplicationException(message, e);
				}

				try {
					// Taken from the map of the last scan, which was made before this upload, with
					// the built-in applications removed.
					HashSet<String> ourApps = new HashSet<String>(applications.keySet());
					ourApps.removeAll(builtInApps);

					for(WebConfig webConfig : webConfigs) {
						// The last argument counts as "other applications exist" when this file
						// already maps the application or any non-built-in application was known;
						// writeModProxy passes it on to do_ISAPI_stuff as onlyModifyMappings.
						writeModProxy(true, applicationName, webConfig, webConfig.isAppMapped || ourApps.size() > 0);	
					}
				} catch(TomcatForwardingException e) {
					// the web server could not be set up to forward to Tomcat; this is reported back with the result.
					tomcatException = e;
					// A forwarding failure does not fail the install; it travels back to the
					// client in the result's forwardingException.
					log.log(Level.WARNING, "Could not enable TomcatForwarding", e);
				} catch(Exception e) {
					String message = "Could not configure web server forwarding because of an error: " + e.toString();
					// Any other forwarding error is only logged and is not reported in the result.
					log.log(Level.SEVERE, message, e);
				}
			}
			catch(ApplicationException e) {
				// Each failure kind is logged and rethrown unchanged; the finally block still
				// restarts a web server that was stopped above.
				log.log(Level.SEVERE, "Installation failed", e);
				throw e;
			}
			catch(RuntimeException e) {
				log.log(Level.SEVERE, "Installation failed", e);
				throw e;
			}
			catch(Error e) {
				log.log(Level.SEVERE, "Installation failed", e);
				throw e;
			}
			finally {
				if (didStopWebServer) {
					// Restarts only the web server that this call stopped on IIS; it runs even
					// when the upload failed.
					startWebServer();
				}
			}

			// Only this application is tested, after one probe of the web server root.
			scanApplications(false, applicationName, dt);
			AppInfo result = applications.get(applicationName);
			// A non-null accessiblePort means port 80 did not serve the application, so the web
			// server is restarted to load the new config and the test is repeated.
			if(result.accessiblePort != null) {
				restartWebServer();
				// Setting this flag also makes the finally block schedule the delayed web server
				// check on Mac.
				didStopWebServer = true;
				// wait before scanning again on Windows
				sleepOnWindows();
				scanApplications(false, applicationName, dt);
				result = applications.get(applicationName);
			}
			// Attached after the rescan because scanApplications replaces the AppInfo objects.
			result.forwardingException = tomcatException;
			return result;
		}
		finally {
			setStatus(null);
			log.info("Finished installWar " + applicationName);

			if (didStopWebServer) {
				// Only Mac starts the check; the flag is set when this call stopped or restarted
				// the web server.
				delayedStartWebServerCheck();
			}
		}
	}

	/**
	 * On Mac only, starts a background thread that waits 11 seconds and then calls startWebServer,
	 * which returns at once when port 80 accepts a connection and otherwise tries to start the web
	 * server again. Failures and interrupts are only logged.
	 */
	private void delayedStartWebServerCheck() {
		if(Platform.isMac()) {
			log.info("Starting thread to check web server in 11 seconds.");
			new Thread("Web Server delayed start") {
				@Override
				public void run() {
					try {
						Thread.sleep(11000);
						log.info("Delayed start web server check running.");
						startWebServer();
					}
					catch(InterruptedException e) {
						log.log(Level.WARNING, "Will not do a delayed web server check because the process was interrupted");
					}
					catch(ApplicationException e) {
						log.log(Level.WARNING, "Delayed web server start check failed", e);
					}
				}
			}.start();
		}
	}

	/**
	 * Pauses three seconds on non-Mac systems only, so IIS has time after a restart before the
	 * application is tested again; an interrupt becomes a RuntimeException.
	 */
	private void sleepOnWindows() {
		if(!isMac) {
			try {
				Thread.sleep(3000);
			} catch(InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * On Apache, returns one WebConfig for each candidate httpd file that exists, which may be an
	 * empty list so that no Apache mapping is written; elsewhere it returns one WebConfig with a
	 * null file, since the IIS paths are fixed.
	 */
	private List<WebConfig> getWebConfigs() {
		final List<WebConfig> webConfigs;
		if(isApache) {
			webConfigs = new ArrayList<WebConfig>(apacheConfigLocations.length);
			for(File apacheConfigFile : apacheConfigLocations) {
				if(apacheConfigFile.exists()) {
					webConfigs.add(new WebConfig(apacheConfigFile));
				}
			}
		}
		else {
			webConfigs = Collections.singletonList(new WebConfig(null));
		}
		return webConfigs;
	}

	@Nullable
	@Override
	public AppInfo startApplication(String name) throws ApplicationException, RemoteException, TomcatStoppedException {
		// Starts an application through the manager, then rescans with only this application
		// tested and returns its AppInfo, or null when the listing no longer contains it.
		waitForInitToFinish();
		setStatus("Starting application " + name);
		final DebugTimer dt = new DebugTimer("startApplication called from RMI client");
		try {
			log.info("Waiting for clientLock to become available...");
			final int timeoutSeconds;
			// Assigning the timeout under clientLock makes this call wait until any startup,
			// install or Tomcat stop that holds the lock has finished.
			synchronized(clientLock) {
				timeoutSeconds = 15;
			}
			try {
				// The read timeout is 15 seconds; a timeout is turned into a message that names
				// that limit.
				executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/start?path=/" +
						name, timeoutSeconds * 1000, dt);
				scanApplications(false, name, dt);
				AppInfo appInfo = applications.get(name);
				if(appInfo != null) {
					// Forced to running after the scan, whatever status the HTTP test just
					// recorded.
					appInfo.status = AppInfo.Status.running;
				}
				log.info("Finished startApplication " + name);
				return appInfo;
			}
			catch(SocketTimeoutException e) {
				throw new ApplicationException("The application did not start after " +
						timeoutSeconds + " seconds. Contact ExampleSoft for support.");
			}
			finally {
				setStatus(null);
			}
		}
		finally {
			dt.stop();
		}
	}

	@Nullable
	@Override
	public AppInfo stopApplication(final String name) throws ApplicationException, RemoteException {
		// Stops an application through the manager and marks the AppInfo from the last scan as
		// stopped; it returns null when the last scan did not list the name.
		waitForInitToFinish();
		setStatus("Stopping old application version " + name);
		DebugTimer dt = new DebugTimer("stopApplication called from RMI client");
		try {
			log.info("Waiting for clientLock to become available...");
			// The empty block only waits for the current holder of clientLock to let go; the stop
			// itself runs without the lock.
			synchronized(clientLock) {
			}
			final int timeoutSeconds = 10;
			// Read before the stop, so the returned object is the one from the last scan, with its
			// status changed in place.
			AppInfo info = applications.get(name);
			try {
				executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/stop?path=/" +
						name, timeoutSeconds * 1000, dt);
				if(info != null) {
					info.status = AppInfo.Status.stopped;
				}
				log.info("Finished stopApplication " + name);
			} catch(ApplicationException e) {
				// The manager's reply text becomes the exception message in executeUrl, so this
				// text means nothing was deployed under the name and the call counts as done.
				if(e.getMessage().contains("No context exists")) {
					// Application wasn't installed, so just ignore this exception -- it is not important.
					return info;
				}
				else {
					throw e;
				}
			} catch(SocketTimeoutException e) {
				// A timed-out stop is reported with advice to remove the application instead.
				throw new ApplicationException("The application " + name + " did not shut down after " + timeoutSeconds + " seconds. You will have to remove it completely to stop it.");
			}
			finally {
				setStatus(null);
			}
			return info;
		}
		finally {
			dt.stop();
		}
	}

	@Override
	public boolean undeployApplication(String applicationName, boolean restartWebServer) throws RemoteException, TomcatStoppedException {
		// Removes an application for good and returns true when none of the daemon's own
		// applications remain. The web server restart is optional and its failure is ignored.
		waitForInitToFinish();
		log.info("User called undeployApplication for application " + applicationName + " with daemon version " + version);
		DebugTimer dt = new DebugTimer("Undeploy application called from RMI client");

		boolean didStopWebServer = false;
		try {
			boolean result;
			// Parsing and undeploying run under clientLock so no install or Tomcat restart can run
			// at the same time.
			synchronized(clientLock) {
				List<WebConfig> webConfigs = getWebConfigs();
				for(WebConfig webConfig : webConfigs) {
					parseWebServerConfig(webConfig, applicationName);
				}
				// true marks a permanent removal, so shared redirector settings are removed when
				// this was the last application.
				result = _undeployApplication(webConfigs, applicationName, true, dt);
			}

			if(restartWebServer) {
				try {
					restartWebServer();
					didStopWebServer = true;
				} catch(ApplicationException e) {
					// A failed restart is not reported to the client; the mapping change takes
					// effect on the next web server restart.
					log.info("Could not restart web server. This is not important");
				}
			}

			log.info("Finished undeployApplication " + applicationName);
			return result;
		}
		finally {
			dt.stop();

			if (didStopWebServer) {
				delayedStartWebServerCheck();
			}
		}
	}

	/**
	 * Undeploys through the manager and checks that the files are gone; if not, it stops Tomcat,
	 * deletes the files and starts Tomcat again. It then rescans, removes the web server mapping
	 * and returns whether no non-built-in application remains.
	 */
	private boolean _undeployApplication(List<WebConfig> webConfigs, String name, boolean permanentlyRemove, DebugTimer dt) throws TomcatStoppedException {
		boolean didUndeploySuccessfully;
		setStatus("Undeploying application " + name);
		log.info("Waiting for clientLock to become available...");
		// The empty block only waits for any current holder of clientLock to let go.
		synchronized(clientLock) {
		}
		try {
			// The context file, exploded directory and .war that Tomcat uses for this context
			// name.
			File contextFile = new File(applicationsDir, "conf/Catalina/localhost/" + name + ".xml");
			File webapps = new File(applicationsDir, "webapps");
			File classDir = new File(webapps, name);
			File warFile = new File(webapps, name + ".war");
			File localhostConf = new File(applicationsDir, "conf/Catalina/localhost");
			// Checked before any manager call or deletion; for example the name "../conf" resolves
			// the class directory to the base conf directory, which is not inside webapps, so an
			// IllegalArgumentException is thrown.
			if(!isInsideDirectory(webapps, classDir) || !isInsideDirectory(webapps, warFile) || !isInsideDirectory(localhostConf, contextFile)) {
				throw new IllegalArgumentException("Invalid application name: " + name);
			}

			try {
				// this URL will cause the application to be undeployed.
				executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/undeploy?path=/" + name, 15 * 1000, dt);
				// Removed from the map at once; the rescan below rebuilds the map from Tomcat
				// anyway.
				applications.remove(name);
				// make certain that the files on disk are actually removed.
				if(!classDir.exists() && !warFile.exists()) {
					// Both the directory and the .war are gone, so a context file that Tomcat left
					// behind is deleted and its result decides success.
					if (contextFile.exists()) {
						log.info("Context.xml file was left over at " + contextFile.getAbsolutePath() + "; will attempt to remove");
						didUndeploySuccessfully = contextFile.delete();
					}
					else {
						didUndeploySuccessfully = true;
					}
				}
				else {
					if(classDir.exists()) {
						log.info("Class directory at " + classDir + " was not removed by undeploy command");
					}
					if(warFile.exists()) {
						log.info("WAR file at " + warFile + " was not removed by undeploy command");
					}
					// A directory or .war left on disk means the manager's undeploy was not
					// complete.
					didUndeploySuccessfully = false;
				}
			} catch(Exception e) {
				// The manager reports a missing context through executeUrl's exception message,
				// which counts as already undeployed.
				if(e.getMessage().contains("No context exists")) {
					// application can't be undeployed because it doesn't exist
					didUndeploySuccessfully = true;
				}
				else {
					log.log(Level.INFO, "Error while trying to undeploy using manager; will shut down Tomcat to undeploy", e);
					// Any other failure, including a timeout, leads to the stop-delete-start
					// fallback below.
					didUndeploySuccessfully = false;
				}
			}

			try {
				if(didUndeploySuccessfully) {
					log.info("Undeploying via the manager HTTP interface worked");
				}
				else {
					log.info("Undeploying via the manager HTTP interface did not work; will stop Tomcat and manually delete the files");
					// stop Tomcat, delete the applications, and restart Tomcat.
					stopTomcat(applicationsDir, dt);
					if(!IOUtils.deleteRecursive(classDir)) {
						log.warning("Could not delete " + classDir + " even with Tomcat shut down");
					}
					if(!IOUtils.deleteRecursive(warFile)) {
						log.warning("Could not delete " + warFile + " even with Tomcat shut down");
					}
					if(!IOUtils.deleteRecursive(contextFile)) {
						log.warning("Could not delete " + contextFile + " even with Tomcat shut down");
					}
					log.info("Files have been deleted; starting Tomcat back up");
					// Tomcat is started again even when some deletions failed; those are only
					// logged.
					startTomcat(applicationsDir, dt);
				}
				// Refreshes the applications map so the count below reflects what Tomcat now
				// reports.
				scanApplications(false, null, dt);
			}
			catch(ApplicationException e) {
				// we're just cleaning up an application here, so the error is only logged.
				log.log(Level.SEVERE, "Error while trying to undeploy application. We will ignore this error, but we should really shut down Tomcat and remove the application.", e);
			}

			// The returned value tells whether none of our applications remain installed.
			HashSet<String> ourApps = new HashSet<String>(applications.keySet());
			// Only the daemon's own applications count toward the result.
			ourApps.removeAll(builtInApps);
			log.info("After undeploying, remaining ExampleSoft applications are: " + ourApps);
			boolean zeroApps = ourApps.size() == 0;
			try {
				// When called from installWar, permanentlyRemove is false, so shared settings stay
				// for the coming reinstall; for a permanent removal of the last application this
				// is false and the shared ISAPI files and redirector are removed too.
				boolean doOtherAppsExist = !permanentlyRemove || !zeroApps;
				for(WebConfig webConfig : webConfigs) {
					// false as the first argument removes this application's mapping section
					// without adding a new one.
					writeModProxy(false, name, webConfig, doOtherAppsExist);
				}
			} catch(Exception e) {
				log.log(Level.WARNING, "Unable to remove application mapping from " +
						"mod_proxy file. This is not that harmful.", e);
			}
			// true only when no application besides the built-in ones is left after the rescan.
			return zeroApps;
		}
		finally {
			setStatus(null);
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
	 * separator keeps a sibling such as "webapps2" from counting as inside "webapps". A failure to
	 * resolve either path counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Calls a manager URL and treats the call as successful only when the reply text starts with
	 * "OK - "; any other reply becomes the ApplicationException message, which callers search for
	 * "No context exists". The password is read first so the default Authenticator can answer the
	 * manager's challenge.
	 */
	private void executeUrl(String urlString, int timeoutMilliseconds, DebugTimer dt) throws ApplicationException, SocketTimeoutException {
		readPassword(dt);
		try {
			URL url = new URL(urlString);
			log.info("Executing URL: " + url);
			URLConnection connection = url.openConnection();
			connection.setReadTimeout(timeoutMilliseconds);
			InputStream stream = connection.getInputStream();
			try {
				String result = IOUtils.inputStreamAsString(stream);
				if(!result.startsWith("OK - ")) {
					throw new ApplicationException(result);
				}
			}
			finally {
				stream.close();
			}
		}
		catch(SocketTimeoutException e) {
			// Rethrown as is, so callers can report a timeout with its own message; it has to be
			// caught before the general IOException handler because it is a subclass.
			throw e;
		}
		catch(IOException e) {
			// Other I/O failures, including a refused connection, are wrapped with the URL in the
			// message.
			throw new ApplicationException("Could not execute URL " + urlString, e);
		}
	}

	/**
	 * Set up RMI logging, create the RMI registry and bind this instance of Daemon to it.
	 */
	private void setupRmi() {
		// Creates a registry on RMI_PORT bound to the loopback address and binds this object under
		// the interface's full class name, which is the name clients look up. Any failure is
		// logged and the daemon runs on without remote control.
		try {
			// RMI clients connect to the daemon over the loopback address
			String hostnamePropertyKey = "java.rmi.server.hostname";
			// Also set in startService before the object is exported; set again here before the
			// registry is made.
			System.setProperty(hostnamePropertyKey, "127.0.0.1");
			log.info("java.rmi.server.hostname is set to " + System.getProperty(hostnamePropertyKey));

			Logger.getLogger("sun.rmi.server.call").setLevel(Level.FINE);
			// The registry's socket uses the same loopback-only factory as the exported object.
			Registry registry = LocateRegistry.createRegistry(RMI_PORT, null, loopbackSocketFactory);
			registry.bind("com.nortetix.servlet.admin.RemoteDaemon", this);
			log.log(Level.INFO, "Bound com.nortetix.servlet.admin.RemoteDaemon to port 43434; RemoteDaemon is ready to receive requests.");
		} catch(Exception e) {
			// Tomcat and its applications still run, but no client can reach the daemon.
			log.log(Level.SEVERE, "Could not enable RMI for management. Tomcat " +
					"applications will be started, but cannot be started or stopped using the " +
					"admin panel.", e);
		}
	}

	/**
	 * Launches catalina in the foreground from the base directory's bin and blocks until its
	 * merged output contains "Server startup in", logging the output as it arrives. After that, a
	 * reader thread keeps draining the output and a watcher thread clears runningTomcat when the
	 * process ends. A failed launch, or output that ends before the marker, throws
	 * ApplicationException.
	 */
	private void startTomcat(File baseDir, DebugTimer dt) throws ApplicationException {
		setStatus("Starting Tomcat application server");
		log.info("Starting Tomcat at " + baseDir);
		dt.markTime("Starting tomcat using bin/catalina");
		final String[] commands;
		// "run" keeps catalina in the foreground, so the started process lives exactly as long as
		// Tomcat and its exit can be watched; "jpda run" adds the debugger.
		if(jpdaDebug) {
			log.info("Starting tomcat in debug mode");
			commands = new String[] {
				new File(applicationsDir.getAbsolutePath(), isMac ? "bin/catalina.sh" : "bin/catalina.bat").getAbsolutePath(),
				"jpda",
				"run"
			};
		}
		else {
			log.info("Starting tomcat in run mode");
			commands = new String[] { 
			new File(applicationsDir.getAbsolutePath(), isMac ? "bin/catalina.sh" : "bin/catalina.bat").getAbsolutePath(),
			"run",
			};
		}

		final Process tomcatProcess;
		final InputStream in;
		final ProcessBuilder builder = new ProcessBuilder();
		// Sets CATALINA_HOME, CATALINA_BASE and the Java location in the child's environment
		// before the process starts.
		setTomcatEnvVars(builder.environment(), baseDir);
		builder.command(commands);
		builder.directory(new File(baseDir, "bin"));
		// Merges stderr into stdout so a single stream carries the startup marker and cannot fill
		// up unread.
		builder.redirectErrorStream(true);
		{
			final String startupMessage;
			final boolean didStartSuccessfully;
			try {
				log.info("Starting Tomcat with command array: " + Arrays.asList(commands) + " and environment vars: " + builder.environment());
				tomcatProcess = builder.start();
				in = tomcatProcess.getInputStream();
				String msg = "";
				byte[] buffer = new byte[8192];
				int bytesRead;
				boolean didFindGoodMessage = false;
				while((bytesRead = in.read(buffer)) != -1) {
					String s = new String(buffer, 0, bytesRead, "utf-8");
					log.log(Level.INFO, s);
					// The marker is looked for in all output so far, so it is still found when it
					// is split across two reads.
					msg += s;
					if(msg.contains("Server startup in")) {
						didFindGoodMessage = true;
						break;
					}
				}
				startupMessage = msg;
				didStartSuccessfully = didFindGoodMessage;
			}
			catch(IOException e) {
				throw new ApplicationException("Could not start Tomcat", e);
			}
			// The exception message includes everything Tomcat printed up to that point.
			if(!didStartSuccessfully) {
				throw new ApplicationException("Could not start Tomcat successfully. Startup message: " + startupMessage);
			}
		}

		// keep reading Tomcat's output so that the process does not block on a full buffer
		StreamReaderThread readerThread = new StreamReaderThread(in) {
			// Chunks after the startup marker are printed only when this flag is true; either way
			// they are read.
			boolean logOutput = false;

			@Override
			public void run() {
				super.run();
				log.info("Tomcat StreamReaderThread finished");
			}

			@Override
			protected void receivedChunk(byte[] buffer, int readSize) throws UnsupportedEncodingException {
			if(logOutput) {
				System.out.print(new String(buffer, 0, readSize, "utf-8"));
			}
			}
		};
		// Keeps reading Tomcat's output so the child process never blocks on a full pipe.
		readerThread.start();
		synchronized(clientLock) {
			// Published under clientLock because stopTomcat reads it while holding that lock.
			runningTomcat = tomcatProcess;
		}
		log.info("Started Tomcat successfully at " + baseDir);

		// this thread waits for Tomcat to exit and then prints the exit code to the log.
		Thread tomcatThread = new Thread("Tomcat thread") {
			// Waits for Tomcat to exit, then under clientLock clears runningTomcat and closes the
			// output stream.
			@Override
			public void run() {
				try {
				int exitCode = tomcatProcess.waitFor();
				synchronized(clientLock) {
					runningTomcat = null;
						in.close();
					log.info("Tomcat process completed with exit code " + exitCode);
				}
				} catch(InterruptedException e) {
					log.log(Level.WARNING, "Interrupted while waiting for Tomcat process", e);
				}
				catch(IOException e) {
					log.log(Level.WARNING, "Error while closing input stream from process", e);
				}
			}
		};
		tomcatThread.start();
	}

	@Override
	public void stopTomcat() throws RemoteException {
		// Remote entry point: waits for startup, logs the caller's host and stops Tomcat, clearing
		// the status afterwards whether or not the stop worked.
		waitForInitToFinish();
		String clientHost;
		try {
			// getClientHost throws when not called from an RMI thread; the host is then logged as
			// unknown.
			clientHost = getClientHost();
		} catch(Exception e) {
			clientHost = "<unknown>";
		}
		log.info("stopTomcat() called from RMI client " + clientHost);
		DebugTimer dt = new DebugTimer("Stopping tomcat from RMI client");
		try {
			stopTomcat(applicationsDir, dt);
		}
		finally {
			setStatus(null);
			dt.stop();
		}
	}

	@Override
	public void startTomcat() throws RemoteException, ApplicationException {
		// Remote entry point that starts Tomcat; the error is logged and rethrown with a new
		// message that keeps the cause's text but not the cause itself.
		waitForInitToFinish();
		String clientHost;
		try {
			clientHost = getClientHost();
		} catch(Exception e) {
			clientHost = "<unknown>";
		}
		log.info("startTomcat() called from RMI client " + clientHost);
		DebugTimer dt = new DebugTimer("Starting tomcat from RMI client");
		try {
			startTomcat(applicationsDir, dt);
		}
		catch(ApplicationException e) {
			log.log(Level.SEVERE, "Could not start Tomcat", e);
			throw new ApplicationException("Could not start Tomcat because of an error: " + e.getMessage());
		}
		finally {
			setStatus(null);
			dt.stop();
		}
	}

	/**
	 * Stops Tomcat: first with the catalina stop command, then by destroying the process we started,
	 * and finally by killing any remaining Tomcat processes.
	 *
	 * @param baseDir  Tomcat working directory (CATALINA_BASE)
	 * @return boolean  indicating success or failure of attempt to stop Tomcat
	 */
	private boolean stopTomcat(File baseDir, DebugTimer dt) {
		// Stops Tomcat in three steps while holding clientLock: the catalina stop command,
		// destroying the process this daemon started, then repeated hard kills of java processes
		// whose command line contains the base path for up to 15 seconds. Returns false only if
		// such processes were still found on the last lookup.
		log.info("Stopping Tomcat at " + baseDir);
		log.info("Wating for clientLock...");
		dt.markTime("Waiting for clientLock");
		Collection<String> pids = null;
		synchronized(clientLock) {
			setStatus("Stopping Tomcat application server");
			dt.markTime("Stopping using bin/catalina");
			final String defaultStopCommand = "stop";

			final File binDir = new File(baseDir, "bin");
			final File catalinaScript;
			if(isMac) {
				catalinaScript = new File(binDir, "catalina.sh");
			} else {
				catalinaScript = new File(binDir, "catalina.bat");
			}

			// gracefully stop the Tomcat process if possible.
			if(catalinaScript.exists()) {
				// The catalina stop command is run only when the script exists in the base bin
				// directory.
				final String[] commands;
				commands = new String[] {
						catalinaScript.getAbsolutePath(),
						defaultStopCommand};
				log.info("Using stop command");

				final ProcessBuilder builder = new ProcessBuilder();
				builder.directory(binDir);
				builder.redirectErrorStream(true);
				setTomcatEnvVars(builder.environment(), baseDir);
				builder.command(commands);

				try {
					log.info("Stopping Tomcat with commands: '" + Arrays.asList(commands) + "' and environment vars: " + builder.environment());
					final Process stopProcess = builder.start();
					// All output is read before waitFor, so the child cannot block on a full pipe.
					final String stopResult = IOUtils.inputStreamAsString(stopProcess.getInputStream());

					int exitStatus = stopProcess.waitFor();
					// Known outcomes are told apart only for logging: no output with exit 0 means
					// a normal stop, and "Connection refused" means Tomcat was not listening on
					// its shutdown port.
					if(exitStatus == 0 && stopResult.length() == 0) {
						log.info("Tomcat was stopped normally, and did not return any output");
					}
					else if(stopResult.contains("Connection refused")) {
						log.info("Received a connection refused message while trying to stop Tomcat - that means it wasn't running to start with.");
					}
					else {
						log.info("Tomcat stop result: " + stopResult);
					}
					// we don't worry here; a failed stop or an interrupt is no issue.
				} catch(InterruptedException e) {
					// An interrupt or I/O failure here only skips the stop command; the steps
					// below still run.
					log.log(Level.WARNING, "We were interrupted while waiting for Tomcat to shut down; we will do a hard kill on the process instead.", e);
				} catch(IOException e) {
					log.log(Level.WARNING, "An IOException occurred while attempting to shut Tomcat down gracefully; we will do a hard kill on the process instead.", e);
				}
			}

			// if the process we started is still running, destroy it
			if(runningTomcat != null) {
				dt.markTime("Waiting for tomcat to stop");
				try {
					// A short pause lets a gracefully stopping process exit before exitValue()
					// checks it.
					Thread.sleep(100);
					// exitValue() throws if the process has not exited yet.
					runningTomcat.exitValue();
					log.info("Tomcat process was ended gracefully");
				} catch(Exception e) {
					log.info("Tomcat process did not end gracefully; will attempt " +
							"to destroy the process that we created");
					// destroy() is followed by waitFor() so the process is gone before the pid
					// check below.
					runningTomcat.destroy();
					try {
						runningTomcat.waitFor();
					} catch(InterruptedException e1) {
						log.log(Level.WARNING, "Interrupted while waiting for Tomcat to shut down", e1);
					}
				}
			}

			// Tomcat processes may still remain after the above, so we look them up by
			// process ID and kill them.
			dt.markTime("Checking process ID to make sure that Tomcat is really stopped");
			final short secondsToTry = 15;
			// Deadline for the hard-kill loop: 15 seconds from now.
			final long tryUntil = System.currentTimeMillis() + secondsToTry * 1000;
			// Clears a pending interrupt, for example one left from the waits above, so the sleep
			// in the loop is not interrupted at once.
			Thread.interrupted(); // clear the status
			try {
				while(true) {
					// Repeated lookup of java processes whose command line contains the base
					// directory path; an empty result ends the loop as a success.
					pids = ProcessUtils.findPids("java", baseDir.getAbsolutePath());
					if(pids.size() == 0) {
						break;
					}
					log.info("Tomcat process is still running with pid " + pids + "; executing a hard kill command to end the process.");
					// The deadline is checked only when processes remain, so a timeout leaves pids
					// non-empty and the method returns false.
					if(System.currentTimeMillis() > tryUntil) {
						log.warning("Not able to stop Tomcat " + secondsToTry + " seconds after hard-kill request.");
						break;
					}
					dt.markTime("Tomcat is still running; using a kill command to try to stop it");
					for(String pid : pids) {
						try {
							final String killResult;
							if(isMac) {
								// kill -9 on Mac and taskkill /f elsewhere; a failed kill for one
								// pid is logged and the others are still tried.
								killResult = new String(ProcessUtils.doShellCommand(new String[]{"kill", "-9", pid}, null, null), "utf-8");
							}
							else {
								killResult = new String(ProcessUtils.doShellCommand(new String[]{"taskkill", "/pid", pid, "/f"}, null, null), "utf-8");
							}
							if(killResult.length() > 0) {
								log.info("Kill result for pid " + pid + ": " + killResult);
							}
							else {
								log.log(Level.WARNING, "Result of attempting to kill pid " + pid + ": " + killResult);
							}
						} catch(ProcessExecutionException e) {
							log.log(Level.WARNING, "Could not kill tomcat pid " + pid, e);
						}
					}
					// Gives the killed processes a second to exit before the next lookup.
					Thread.sleep(1000);
				}
			} catch(Exception e) {
				// Any failure ends the loop early; pids keeps the last lookup, which decides the
				// return value.
				log.log(Level.WARNING, "Attempt for hard-stop Tomcat on Windows failed", e);
			}
		}
		if(pids != null && pids.size() > 0) {
			log.info("Unable to stop; Tomcat processes " + pids + " are still running. Returning.");
			return false;
		}
		else {
			log.info("Stopped successfully; returning");
			return true;
		}
	}

	/**
	 * CATALINA_HOME is the downloaded Tomcat and CATALINA_BASE the given base directory, so
	 * apacheTomcatDir must be set first. When the Java path contains "jdk" it is passed as
	 * JAVA_HOME; otherwise an inherited JAVA_HOME is removed and JRE_HOME is set. For example
	 * "/opt/jdk/jre" is passed as JAVA_HOME, while "/opt/java/jre" becomes JRE_HOME.
	 */
	private void setTomcatEnvVars(Map<String,String> map, File tomcatCustomBaseDir) {
		map.put("CATALINA_HOME", apacheTomcatDir.getAbsolutePath());
		map.put("CATALINA_BASE", tomcatCustomBaseDir.getAbsolutePath());

		// JAVA_HOME is passed on for a JDK; otherwise JAVA_HOME is removed and JRE_HOME is set instead.
		final boolean useJavaHome;
		javaHome = System.getenv("JAVA_HOME");
		// if javaHome is not set for the environment, set it to 'java.home', the current
		// JVM for our process
		if(javaHome == null) {
			javaHome = System.getProperty("java.home");
		}
		// Checks for 'jdk' in the path
		useJavaHome = javaHome.contains("jdk");

		if(useJavaHome) {
			log.info("Setting JAVA_HOME to " + javaHome);
			map.put("JAVA_HOME", javaHome);
		} else {
			log.info("Setting JRE_HOME to " + javaHome);
			map.remove("JAVA_HOME");
			map.put("JRE_HOME", javaHome);
		}
	}

	/**
	 * Blocks an RMI thread until run's startup block sets hasFinishedInit; the loop guards against
	 * spurious wakeups, and an interrupt becomes a RemoteException for the client.
	 */
	private void waitForInitToFinish() throws RemoteException {
		synchronized(clientLock) {
			while(!hasFinishedInit) {
				try {
					clientLock.wait();
				} catch(InterruptedException e) {
					throw new RemoteException(e.getLocalizedMessage(), e);
				}
			}
		}
	}

	@Override
	public DaemonInfo getInfo() throws RemoteException {
		synchronized(statusLock) {
			daemonInfo.currentStatus = currentStatus;
		}
		return daemonInfo;
	}

	/**
	 * Synchronized on the object itself, not on clientLock. Finds a subdirectory of the install
	 * directory whose name starts with "apache-tomcat-7" and that holds bin/catalina.sh; if there
	 * is none it downloads the Tomcat zip from the Apache archive, unpacks it into the install
	 * directory and looks again. It finally makes sure the Applications directory exists.
	 */
	public synchronized void scanTomcatDirs() throws ApplicationException {
		log.info("Received command to scan Tomcat directories");
		try {
			// Throws when the install directory is not available, before any search or download.
			IOUtils.ensureDirectoryIsReady(dir360Works);
		} catch(FileNotFoundException e) {
			throw new ApplicationException("Daemon cannot run because the directory at " + dir360Works + " is not accessible.", e);
		}
		// Reset so the loop condition reflects only this scan.
		apacheTomcatDir = null;

		// we may have gone through an iteration where we downloaded Tomcat, but the directory
		// is not locatable in the second iteration.
		boolean didDownload = false;
		do {
			log.info("Looking for existing Tomcat directory within " + dir360Works);
			log.info("All files in " + dir360Works + ": " + Arrays.toString(dir360Works.listFiles()));
			File[] candidates = dir360Works.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					log.info("File " + pathname + " starts with apache-tomcat-7 is " + pathname.getName().startsWith("apache-tomcat-7"));
					log.info("File " + pathname + " contains bin/catalina.sh is " + new File(pathname, "bin/catalina.sh").exists());
					// The check needs catalina.sh even on Windows, because the zip that is
					// unpacked holds both script kinds.
					return pathname.getName().startsWith("apache-tomcat-7") && new File(pathname, "bin/catalina.sh").exists();
				}
			});
			log.info("Filtered files in " + dir360Works + ": " + Arrays.toString(candidates));
			if(candidates != null && candidates.length > 0) { // use the last matching directory
				// When several directories match, the last one in the order listFiles returns is
				// used; that order is not specified.
				apacheTomcatDir = candidates[candidates.length-1];
			}

			if(apacheTomcatDir == null) {
				// A second pass with still no match after a download fails instead of downloading
				// again without end.
				if(didDownload) {
					throw new ApplicationException("Download Apache Tomcat to " + dir360Works + " failed for an unknown reason.");
				}
				setStatus("Downloading Apache Tomcat 7.0.55...");
				try {
					final URL downloadUrl = new URL("http://archive.apache.org/dist/tomcat/tomcat-7/v7.0.55/bin/apache-tomcat-7.0.55.zip");
					final ZipInputStream stream;
					try {
						stream = new ZipInputStream(new BufferedInputStream(downloadUrl.openStream()));
					} catch(IOException e) {
						throw new CouldNotDownloadTomcatException("Could not download Apache Tomcat from " + downloadUrl + "; installation cannot proceed.", e);
					}
					try {
						// The unpacked archive must yield a directory that the filter above
						// accepts, or the next pass throws.
						IOUtils.unzipStream(stream, dir360Works);
					}
					finally {
						stream.close();
					}
					didDownload = true;
				}
				catch(IOException e) {
					throw new ApplicationException("An error occurred while trying to download and install Apache Tomcat: " + e.toString(), e);
				}
			}
		}
		while(apacheTomcatDir == null);
		// Created here so callers can rely on the base directory existing after a scan.
		if(!applicationsDir.exists() && !applicationsDir.mkdirs()) {
			throw new ApplicationException("Could not create Applications directory at " + applicationsDir);
		}
		log.info("Scan completed; Apache tomcat directory is at " + apacheTomcatDir);
	}

	/**
	 * Set up the Tomcat base directory (CATALINA_BASE) from the Apache Tomcat installation: config files,
	 * startup scripts and the working directories.
	 * @param tomcatBaseDir  Target directory (CATALINA_BASE).
	 * @param tomcatHomeDir  Apache Tomcat installation (CATALINA_HOME) that the files are copied from.
	 * @throws IOException
	 */
	private void setupApplicationsDirectory(File tomcatBaseDir, File tomcatHomeDir, DebugTimer dt) throws IOException, ApplicationException {
		// Copies conf from CATALINA_HOME, creates the working directories, writes server.xml and
		// the context and users files from class resources with placeholders replaced, and copies
		// the catalina, startup, shutdown and setclasspath scripts. It ends by reading the new
		// manager password. A run may generate a new password, since tomcat-users.xml is always
		// rewritten.
		log.info("setupApplicationsDirectory was called with tomcatBaseDir " + tomcatBaseDir + " and tomcatHomeDir " + tomcatHomeDir);
		setStatus("Copying Tomcat config files to Applications directory");
		File confSrcDir = new File(tomcatHomeDir, "conf");
		File binSrc = new File(tomcatHomeDir, "bin");
		File confDestDir = new File(tomcatBaseDir, "conf");
		File webappsDestDir = new File(tomcatBaseDir, "webapps");
		File binDest = new File(tomcatBaseDir, "bin");
		File logs = new File(tomcatBaseDir, "logs");
		File temp = new File(tomcatBaseDir, "temp");
		File work = new File(tomcatBaseDir, "work");

		// A failed mkdir is only logged; the copies into bin below then throw.
		if(!binDest.exists() && !binDest.mkdir()) {
			log.warning("Could not create bin directory at " + binDest);
		}
		IOUtils.copyDirectory(confSrcDir, confDestDir);

		// run Tomcat headless
		File catalinaProperties = new File(confDestDir, "catalina.properties");
		// Opened in append mode, so the headless setting is added after the copied
		// catalina.properties content.
		FileWriter fw = new FileWriter(catalinaProperties, true);
		fw.append("java.awt.headless=true");
		fw.close();

		if(!logs.exists() && !logs.mkdir()) {
			log.warning("Could not create logs directory at " + logs);
		}
		if(!temp.exists() && !temp.mkdir()) {
			log.warning("Could not create temp directory at " + temp);
		}
		if(!webappsDestDir.exists() && !webappsDestDir.mkdir()) {
			log.warning("Could not create webapps directory at " + webappsDestDir);
		}
		if(!work.exists() && !work.mkdir()) {
			log.warning("Could not create work directory at " + work);
		}

		final File catalinaConf = new File(confDestDir, "Catalina");
		final File localhostConf = new File(catalinaConf, "localhost");
		if(!localhostConf.exists() && !localhostConf.mkdirs()) {
			log.warning("Could not create conf/Catalina/localhost directory at " + localhostConf);
		}

		// make the directories that Tomcat writes to writable
		try {
			// chmod does nothing on non-Mac systems, so these calls matter only there.
			chmod(webappsDestDir, "g+w", true);
			chmod(localhostConf, "g+w", false);
			chmod(logs, "g+w", true);
			chmod(temp, "a+rw", true);
			chmod(work, "a+rw", true);
		}
		catch(ProcessExecutionException e) {
			log.log(Level.WARNING, "Could not set permissions on catalina directories. This usually only occurs during development", e);
		}

		// server.xml installs into the conf folder
		copyTextResourceNamed("server.xml", confDestDir, "[TOMCAT_HTTP_PORT]", String.valueOf(TOMCAT_HTTP_PORT),
				"[TOMCAT_AJP_PORT]", String.valueOf(TOMCAT_AJP_PORT),
				"[TOMCAT_STOP_PORT]", String.valueOf(TOMCAT_STOP_PORT));
		// these are .bat and .sh files, they install into the /bin directory...
		File[] confFiles = {new File(binDest, "setenv.sh"), new File(binDest, "setenv.bat")};
		for(File confFile : confFiles) {
			// A setenv script is copied only when it is missing or isConfFileObsolete says so, so
			// a current script is kept.
			if(!confFile.exists() || isConfFileObsolete(confFile)) {
				copyResourceNamed(confFile.getName(), binDest);
			}
		}
		// The manager context files point at the manager applications inside CATALINA_HOME, so
		// they are not copied into webapps.
		copyTextResourceNamed("manager.xml", localhostConf, "[path]", new File(tomcatHomeDir, "webapps/manager").getAbsolutePath());
		copyTextResourceNamed("host-manager.xml", localhostConf, "[path]", new File(tomcatHomeDir, "webapps/host-manager").getAbsolutePath());
		// Each call writes a fresh random UUID as the manager password.
		copyTextResourceNamed("tomcat-users.xml", confDestDir, "[password]", UUID.randomUUID().toString());

		// copy the startup scripts into the base bin directory
		IOUtils.copyFile(new File(binSrc, "catalina.sh"), new File(binDest, "catalina.sh"));
		IOUtils.copyFile(new File(binSrc, "catalina.bat"), new File(binDest, "catalina.bat"));
		IOUtils.copyFile(new File(binSrc, "startup.sh"), new File(binDest, "startup.sh"));
		IOUtils.copyFile(new File(binSrc, "startup.bat"), new File(binDest, "startup.bat"));
		IOUtils.copyFile(new File(binSrc, "shutdown.sh"), new File(binDest, "shutdown.sh"));
		IOUtils.copyFile(new File(binSrc, "shutdown.bat"), new File(binDest, "shutdown.bat"));
		IOUtils.copyFile(new File(binSrc, "setclasspath.sh"), new File(binDest, "setclasspath.sh"));
		IOUtils.copyFile(new File(binSrc, "setclasspath.bat"), new File(binDest, "setclasspath.bat"));

		try{
			// Makes the shell scripts runnable, which catalina needs on Mac.
			chmod(binSrc, "a+x", true);
			chmod(binDest, "a+x", true);
		}
		catch(ProcessExecutionException e){
			log.log(Level.WARNING, "Could not set permissions on catalina bin directories. This usually only occurs during development", e);
		}
		try{
			// Installs the Authenticator unless didReadPassword is already set; a failure here is
			// reported with a fixed message that drops the cause.
			readPassword(dt);
		} catch (ApplicationException e){
			throw new ApplicationException("Unable to read password from tomcat-users.xml file, even though we just wrote it");
		}
	}

	/**
	 * Looks for the first line containing the version marker and compares the number after it with
	 * confVersion. For example a line ending in "nortetix daemon version 1" gives 1, which is not
	 * below confVersion 1, so the file is current. No marker, or an unreadable file, counts as
	 * obsolete.
	 */
	private boolean isConfFileObsolete(File confFile) {
		boolean result = true;
		try {
			final String searchString = "nortetix daemon version ";
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(confFile) , "utf-8"));
			try {
				String eachLine;
				while((eachLine = reader.readLine()) != null) {
					// this line marks the version of the config file; an older version is replaced.
					final int mark = eachLine.indexOf(searchString);
					if(mark >= 0) {
						// The version is the rest of the line after the marker, trimmed.
						final String versionString = eachLine.substring(mark + searchString.length()).trim();
						if(Integer.valueOf(versionString) >= confVersion) {
							result = false;
						}
						// Only the first marker line counts.
						break;
					}
				}
			}
			finally {
				reader.close();
			}
		}
		catch(IOException e) {
			log.log(Level.WARNING, "Could not determine whether config file is obsolete; will assume it is.", e);
		}
		return result;
	}

	/**
	 * Every status change is logged; null clears the status and is logged as cleared.
	 */
	private void setStatus(@Nullable String newStatus) {
		log.info(newStatus == null ? " Status was cleared" : newStatus);
		synchronized(statusLock) {
			currentStatus = newStatus;
		}
	}

	/**
	 * On Mac runs /bin/chmod with the mode, adding -R when recursive; on other platforms does
	 * nothing. A failed command is rethrown as ProcessExecutionException and any other exception
	 * is wrapped in a RuntimeException.
	 */
	private void chmod(File whichFile, String mode, boolean recursive) throws ProcessExecutionException {
		// permissions are only changed on Mac
		if(isMac) {
			try {
				final String[] args;
				if(recursive) {
					args = new String[]{"/bin/chmod", "-R", mode, whichFile.getAbsolutePath()};
				}
				else {
					args = new String[]{"/bin/chmod", mode, whichFile.getAbsolutePath()};
				}
				ProcessUtils.doShellCommand(args, null, null);
			}
			catch(ProcessExecutionException e) {
				throw e;
			}
			catch(Exception e) {
				throw new RuntimeException(e); // shouldn't happen
			}
		}
	}

	/**
	 * Copies a class resource byte for byte; a relative name is looked up next to this class. When
	 * the destination is a directory the file takes the resource's base name, and an existing file
	 * is overwritten.
	 */
	private File copyResourceNamed(String resource, File destination) throws IOException {
		final InputStream input = getClass().getResourceAsStream(resource);
		if(input == null) {
			throw new FileNotFoundException("Could not locate resource " + resource);
		}
		if(destination.isDirectory()) {
			String filename = new File(resource).getName();
			destination = new File(destination, filename);
		}

		FileOutputStream output = new FileOutputStream(destination);
		try {
			IOUtils.writeInputToOutput(input, output, 8192);
		}
		finally {
			input.close();
			output.close();
		}

		return destination;
	}

	/**
	 * Reads a class resource as UTF-8 text, replaces each placeholder given in substitutions with
	 * the value after it, and writes the result as UTF-8. For example ("[password]", a UUID)
	 * replaces every "[password]" in the template.
	 */
	private File copyTextResourceNamed(String resource, File destination, String... substitutions) throws IOException {
		// A directory destination gets a file named after the resource.
		if(destination.isDirectory()) {
			String filename = new File(resource).getName();
			destination = new File(destination, filename);
		}
		InputStream input = getClass().getResourceAsStream(resource);
		if(input == null) {
			throw new FileNotFoundException("Could not locate resource " + resource);
		}
		FileOutputStream output = new FileOutputStream(destination);
		try {
			String resourceContents = IOUtils.inputStreamAsString(input, "utf-8");
			// substitutions holds pairs, so the loop steps by two: even entries are search texts
			// and odd entries their replacements.
			for(int n = 0 ; n < substitutions.length ; n+=2) {
				resourceContents = resourceContents.replace(substitutions[n], substitutions[n+1]);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(resourceContents.getBytes("utf-8"));
			IOUtils.writeInputToOutput(bais, output, 8192);
			bais.close();
		}
		finally {
			input.close();
			output.close();
		}

		return destination;
	}

	/**
	 * Finds the fixed manager user in tomcat-users.xml and installs a JVM-wide default
	 * Authenticator that answers with that user and password. A missing file leads to rebuilding
	 * the base directory, and a missing user to one rebuild with Tomcat stopped and restarted. Any
	 * failure becomes ApplicationException.
	 */
	private void readPassword(DebugTimer dt) throws ApplicationException {
		if(!didReadPassword) {
			try {
				boolean didWritePassword = false;
				String managerPassword;
				do {
					File usersFile = new File(applicationsDir, "conf/tomcat-users.xml");
					if(!usersFile.exists()) {
						// setupApplicationsDirectory itself ends with readPassword, so that nested
						// call already parses the new file and installs the Authenticator before
						// this loop goes on.
						setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
						if(!usersFile.exists()) {
							throw new ApplicationException("There is no file at " + usersFile.getAbsolutePath() + "; this indicates that the application has not been installed yet.");
						}
					}
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					// External entities are not resolved, so parsing reads only the users file
					// itself.
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setExpandEntityReferences(false);
					Document doc = factory.newDocumentBuilder().parse(usersFile);
					NodeList users = doc.getElementsByTagName("user");
					managerPassword = null;
					for(int n = 0 ; n < users.getLength() ; n++) {
						Element userElement = (Element) users.item(n);
						// The user name is matched without regard to case; the first matching user
						// element wins.
						if("360works".equalsIgnoreCase(userElement.getAttribute("username"))) {
							managerPassword = userElement.getAttribute("password");
							break;
						}
					}
					if(managerPassword == null) {
						// A second pass without a password means the rewrite did not help, so the
						// loop throws instead of restarting Tomcat again.
						if(didWritePassword) {
							throw new IOException("Could not locate password for 360works username");
						}
						log.info("There is no password set in the tomcat-users.xml file; stopping Tomcat to write one and then starting back up.");
						// Tomcat is stopped while the users file is rewritten and started again so
						// it loads the new password.
						stopTomcat(applicationsDir, dt);
						setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
						startTomcat(applicationsDir, dt);
						didWritePassword = true;
					}
				}
				while(managerPassword == null);
				final char[] pwChars = managerPassword.toCharArray();

				// the manager password is supplied to all URL connections that request authentication
				Authenticator.setDefault(new Authenticator() {
					// Answers every server authentication request in this JVM, which includes all
					// manager URL connections, with the fixed user and the password just read.
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication("360works", pwChars);
					}

					protected URL getRequestingURL() {
						return null;
					}

					protected RequestorType getRequestorType() {
						return RequestorType.SERVER;
					}
				});
				// Set only after the Authenticator is installed, so a failure leaves the next call
				// to try again.
				didReadPassword = true;
			}
			catch(Exception e) {
				throw new ApplicationException("Unable to read tomcat-users.xml file: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public Map<String,AppInfo> getApplications(boolean testRunning) throws ApplicationException, RemoteException, TomcatStoppedException {
		// Waits for startup, then rescans with testing of every running application when
		// testRunning is true; the returned map is the daemon's own map, which RMI serializes for
		// the client.
		log.info("List of Tomcat names was requested");
		waitForInitToFinish();
		DebugTimer dt = new DebugTimer("getApplications called from RMI client");
		try {
			scanApplications(testRunning, null, dt);
			log.info("Finished getApplications");
			return applications;
		}
		catch(ApplicationException e) {
			log.log(Level.SEVERE, "Could not get list of applications", e);
			throw new ApplicationException("Could not get list of applications because of an error: " + e.toString(), e);
		}
		finally {
			log.info("Finished getting application list");
			dt.stop();
		}

	}

	@Override
	public void shutdown() throws RemoteException {
		// Waits for startup first so a shutdown cannot begin while run still holds clientLock for
		// startup; then asks run to stop Tomcat and exit the JVM.
		log.info("Received command to shutdown; waiting for init to finish");
		waitForInitToFinish();
		log.info("Proceeding with shutdown");
		String clientHost;
		try {
			clientHost = getClientHost();
		} catch(Exception e) {
			clientHost = "<unknown>";
		}
		log.info("Shutdown called from RMI client " + clientHost);
		this.doShutdown(true);
	}

	/**
	 * Only sets the flags and wakes run; Tomcat is stopped and the JVM exited on run's thread, not
	 * on the caller's.
	 */
	void doShutdown(boolean exitJvm) {
		synchronized(loopLock) {
			this.exitJvm = exitJvm;
			keepLooping = false;
			loopLock.notifyAll();
		}
	}

	/**
	 * Returns true when an uncommented line of the server's older proxy file contains the
	 * application name as a substring, so "crm" also matches a line naming "crm2". A missing file
	 * or a missing server install returns false.
	 */
	private boolean isURLMappedInWPE(String appName) {
		try {
			File oldProxyDir = new File(FMDirectoryUtils.getFmsHome(), "Admin/admin-helper/WEB-INF/conf");
			final File oldProxyFile;
			if(isMac) {
				oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
			}
			else {
				oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
			}
			BufferedReader reader = new BufferedReader(new FileReader(oldProxyFile));
			try {
				String eachLine;
				while((eachLine = reader.readLine()) != null) {
					if(eachLine.contains(appName) && !eachLine.startsWith("#")) {
						return true;
					}
				}
			}
			finally {
				reader.close();
			}
		}
		catch(IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Per-file mapping state: parseWebServerConfig fills the flags and writeModProxy reads them to
	 * decide how to write the mapping. configFile is null for IIS.
	 */
	private class WebConfig {
		final File configFile;
		boolean isAppMapped = false;
		// mod_proxy is required for regular mapping to an AJP connector; mod_proxy_http is required for the other option
		// (can't have one without either mod_proxy + mod_proxy_ajp or mod_proxy_http
		boolean isModProxySupported = false, isModProxyAJPSupported = false, isModProxyHTTPSupported = false;

		WebConfig(File configFile) {
			this.configFile = configFile;
		}

		@Override
		public String toString() {
			return "WebConfig{" +
					"configFile=" + configFile +
					", isAppMapped=" + isAppMapped +
					'}';
		}
	}

	// If isApache is true, then this searches the Apache config file for the application's mod_proxy section
	// and for the loaded proxy modules. Otherwise it looks for the application's section in uriworkermap.properties.
	private void parseWebServerConfig(WebConfig webConfig, String appName) {
		// On Apache, sets isAppMapped when the three lines start token, plain ProxyPass line and
		// end token follow each other, and sets each module flag when an uncommented line names
		// that module's .so file. Flags are only ever set, never cleared, by this method.
		if(isApache) {
			final String startToken = "#" + appName + " begin";
			final String endToken = "#" + appName + " end";
			final String modProxyLine =
					"ProxyPass /" + appName
							+ " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1";

			log.info("Found config file at " + webConfig + "; scanning to see if mod_proxy / mod_proxy_ajp / mod_proxy_http are supported");

			try {
				BufferedReader reader = new BufferedReader(new FileReader(webConfig.configFile));
				try {
					String eachLine;
					while((eachLine = reader.readLine()) != null) {
						// The extra readLine calls move past the lines they compare, so a matching
						// block is checked line by line in order.
						if(startToken.equals(eachLine) && modProxyLine.equals(reader.readLine()) && endToken.equals(reader.readLine())) {
							webConfig.isAppMapped = true;
						}
						if(!eachLine.startsWith("#") && eachLine.contains("mod_proxy.so")) {
							// "mod_proxy.so" does not occur inside "mod_proxy_ajp.so" or
							// "mod_proxy_http.so", since a "_" follows "mod_proxy" there, so each
							// flag reflects only its own module.
							webConfig.isModProxySupported = true;
						}
						if(!eachLine.startsWith("#") && eachLine.contains("mod_proxy_ajp.so")) {
							webConfig.isModProxyAJPSupported = true;
						}
						if(!eachLine.startsWith("#") && eachLine.contains("mod_proxy_http.so")) {
							webConfig.isModProxyHTTPSupported = true;
						}
					}
				} finally {
					reader.close();
				}
			}
			catch(Exception e) {
				// if the file can't be read, the flags keep their current values.
				log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
			}
		}
		else {
			// On IIS the mapping file is checked only when the ISAPI filter is already registered;
			// without the filter the application is treated as unmapped.
			if(doesIsapiFilterExist(VDIR_NAME)) {
				// Sets the shared internalDir field, which do_ISAPI_stuff and the IIS helpers also
				// use.
				internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
				File uriWorkerMapProperties = new File(internalDir,"uriworkermap.properties");
				final String startToken = "#BeginConfig " + appName;
				final String endToken = "#EndConfig " + appName;
				final String uriWorkerLine1 = "/" + appName +"=360works";
				final String uriWorkerLine2 = "/" + appName + "/*=360works";
				final String uriWorkerLine3 = ""; // extra linebreak at end

				if(uriWorkerMapProperties.exists()){
					try {
						BufferedReader reader = new BufferedReader(new FileReader(uriWorkerMapProperties));
						try {
							String eachLine;
							while((eachLine = reader.readLine()) != null) {
								// Matches exactly the five-line block do_ISAPI_stuff writes: start
								// token, the two mount lines, an empty line and the end token.
								if(startToken.equals(eachLine)
										&& uriWorkerLine1.equals(reader.readLine())
										&& uriWorkerLine2.equals(reader.readLine())
										&& "".equals(reader.readLine())
										&& endToken.equals(reader.readLine())) {
									webConfig.isAppMapped = true;
								}
							}
						} finally {
							reader.close();
						}
					}
					catch(Exception e) {
						// if the file can't be read, the application is treated as not mapped.
						log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
					}
				}
			} else {
				webConfig.isAppMapped = false;
			}
		}
	}

	/**
	 * Lists the ISAPI filters with appcmd for the active site on IIS7, or with adsutil enum on
	 * IIS6, and checks whether the output contains the name. An interrupt returns true; command
	 * and I/O failures become RuntimeException.
	 */
	private boolean doesIsapiFilterExist(String filterName) {
		try {
			byte[] isapiListing;
			if (isWin7Kernel) {
				isapiListing = ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","list",
						"config",IIS_site_name,"-section:system.webServer/isapiFilters"},null,null);
			} else {
				isapiListing = ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe",
						"//NOLOGO",ADSUTIL_PATH,"enum","W3SVC/1/Filters/"},null,null);
			}
			// A plain substring test, so any filter whose listing contains the name counts as
			// present.
			return new String(isapiListing).contains(filterName);
		} catch (ProcessExecutionException e) {
			final String message="Problem listing isapi filters";
			log.log(Level.SEVERE, message, e);
			throw new RuntimeException(message + ": "+ e,e);
		} catch (IOException e) {
			log.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new RuntimeException(e); // shouldn't happen.
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "Problem listing isapi filters");
			return true; // assume true, so we don't attempt a duplicate add or a really bad removal
		}
	}

	/**
	 * Adds or removes one application's forwarding. On Apache it edits the httpd file's section,
	 * choosing AJP, then HTTP proxying, then mod_jk, and on add it comments out older mappings for
	 * the same application in the server's old proxy file. On IIS7 it uses URL Rewrite rules when
	 * that module is reported installed, otherwise ISAPI, with an appcmd backup taken before and
	 * after the change; IIS6 always uses ISAPI.
	 */
	private void writeModProxy(boolean add,
                                              String appName,
                                              WebConfig webConfig,
                                              boolean doOtherAppsExist)
        throws IOException, ApplicationException, TomcatForwardingException {
		log.info("WriteModProxy - add: " + add + "; appName: " + appName + "; doOtherAppsExist: " + doOtherAppsExist);
		if(add) {
			log.info("Adding URL mapping for application " + appName + " for config " + webConfig);
		}
		else {
			log.info("Removing URL mapping for application " + appName + " for config " + webConfig);
		}
		if(isApache) {
			final String startToken = "#" + appName + " begin";
			final String endToken = "#" + appName + " end";

			if(webConfig.configFile.exists()) {
				log.info("Customizing Apache config file at " + webConfig.configFile);

				final File dir = webConfig.configFile.getParentFile();
				final boolean modProxyAJPSupported = webConfig.isModProxyAJPSupported;
				boolean modProxyHTTPSupported = webConfig.isModProxyHTTPSupported;
				// Neither proxy module is loaded, so mod_jk is used through workers.properties
				// next to the httpd file, if that file exists.
				if(!modProxyAJPSupported && !modProxyHTTPSupported) {
					final File apacheWorkersFile = new File(dir, "workers.properties");
					if(apacheWorkersFile.exists()) {
						log.info("Writing JkMount settings to " + apacheWorkersFile);
						String linesToAdd = "JkMount /" + appName + "* 360Works";
						List<String> lineToReplace = Arrays.asList("#LoadModule jk_module libexec/apache2/mod_jk.so");
						List<String> replaceWith = Arrays.asList("LoadModule jk_module libexec/apache2/mod_jk.so");
						backupFile(webConfig.configFile);
						// Adds a JkMount section and uncomments the mod_jk LoadModule line in the
						// httpd file.
						addSection(add, webConfig.configFile, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);

						File customizedWorkersFile = new File(dir, "workers_360works.properties");
						// A leftover customized workers file is removed first; if it cannot be
						// deleted, the whole change fails.
						if(customizedWorkersFile.exists() && !customizedWorkersFile.delete()) {
							throw new IOException("An existing file already exists at " + customizedWorkersFile + " and could not be removed. Installation cannot proceed.");
						}
						linesToAdd = "worker.360Works.port=" + TOMCAT_AJP_PORT + "\n" +
								"worker.360Works.host=127.0.0.1\n" +
								"worker.360Works.type=ajp13\n" +
								"worker.360Works.lbfactor=100";
						backupFile(apacheWorkersFile);
						// The worker section is written into workers.properties, and the last
						// argument appends the worker name to any worker.list line.
						addSection(add, apacheWorkersFile, startToken, endToken, Collections.singletonList(linesToAdd), null, null, true);
					}
					else {
						log.warning("Could not enable proxying because modProxyAJP, modProxyHTTP are not enabled and workers.properties file does not exist.");
					}
				}
				else {
					final List<String> linesToAdd;
					// the proxy timeout is set high so that slow requests are not cut off
					if(modProxyAJPSupported) {
						// AJP is preferred when loaded. For the application "crm" the line reads
						// ProxyPass /crm followed by the AJP address with /crm, retry=1 and
						// timeout=7200.
						linesToAdd = Collections.singletonList(
								"ProxyPass /" + appName
										+ " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1 timeout=7200"
						);
					}
					else {
						// HTTP proxying needs ProxyPassReverse as well, so redirects from Tomcat
						// point back through the web server.
						linesToAdd = new LinkedList<String>();
						linesToAdd.add(
								"ProxyPass /" + appName
										+ " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1 timeout=7200");
						linesToAdd.add(
								"ProxyPassReverse /" + appName
										+ " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1 timeout=7200");
					}
					// Each edit is preceded by a uniquely named copy of the file.
					backupFile(webConfig.configFile);
					// With add false, addSection only removes the application's existing section.
					addSection(add, webConfig.configFile, startToken, endToken, linesToAdd, null, null, false);
				}
			}

			if(add) {
				// Remove the old FileMaker mod_proxy file stuff.
				File fmsHome = null;
				try {
					// Throws when the server is not installed, which skips the cleanup of old
					// mappings.
					fmsHome = FMDirectoryUtils.getFmsHome();
				}
				catch(FileNotFoundException e) {
					log.log(Level.INFO, "FileMaker Server is not installed on this computer; will not try to remove old mappings.");
				}
				if (fmsHome != null) {
					File oldProxyDir = new File(fmsHome, "Admin/admin-helper/WEB-INF/conf");
					if(isMac) {
						File oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
						if(oldProxyFile.exists()) {
							// Comment out old FileMaker mappings if we see them.
							String[] findLines = {
								"ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
								"ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName
							};
							// Each old mapping line is replaced by the same line with "#" in
							// front, which comments it out.
							String[] replaceLines = {
								"#ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
								"#ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName
							};
							backupFile(oldProxyFile);
							// Null tokens make addSection copy every line, applying only the line
							// replacements.
							addSection(false, oldProxyFile, null, null, null, Arrays.asList(findLines), Arrays.asList(replaceLines), false);
						}
						else {
							log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
						}
					}
					else {
						File oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
						if(oldProxyFile.exists()) {
							// Comment out old FileMaker mappings if we see them.
							String[] findLines = {
								"/" + appName + "=jwpc",
								"/" + appName + "/*=jwpc",
								"/" + appName + "=cwpe",
								"/" + appName + "/*=cwpe"
							};
							String[] replaceLines = {
								"#/" + appName + "=jwpc",
								"#/" + appName + "/*=jwpc",
								"#/" + appName + "=cwpe",
								"#/" + appName + "/*=cwpe"
							};
							backupFile(oldProxyFile);
							addSection(false, oldProxyFile,  null, null, null, Arrays.asList(findLines), Arrays.asList(replaceLines), false);
						}
						else {
							log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
						}
					}
				}
			}
			// make sure that the config directory's files are owned by fmserver
			String confDir = webConfig.configFile.getParentFile().getAbsolutePath();
			// Gives ownership of the whole config directory to the account named in the command
			// after each change; a failure is only logged.
			try {
				ProcessUtils.doShellCommand(new String[]{"/usr/sbin/chown", "-R", "fmserver", confDir}, null, null);
			} catch(Exception e) {
				log.log(Level.WARNING, "Could not change ownership of directory at " + confDir +" to fmserver", e);
			}
		} else if (isWin7Kernel){ //IIS7
			// appcmd backups are taken only when adding; on removal addIIS7backup does nothing.
			addIIS7backup(add, "ExampleSoft pre-install backup");
			if (isURL_RewriteEnabled()) {
				// if the URL_Rewrite module is installed we use rewrite rules instead of ISAPI filters
				if (add)  {
					// Rewrite rules are added or removed per application, with no ISAPI files
					// involved.
					addIssUrl_RewriteRule(appName);
				} else {
					removeIssUrl_RewriteRule(appName, doOtherAppsExist);
				}
			} else { 
				log.info("Assuming ISAPI Filters are enabled");
				do_ISAPI_stuff(add, doOtherAppsExist, appName,webConfig);
			}
			addIIS7backup(add, "ExampleSoft post-install backup");
		} else {
			do_ISAPI_stuff(add,doOtherAppsExist,appName,webConfig);
		}
	}
	/**
	 * Copies the file to a new name from IOUtils.ensureUniqueFilename, so earlier backups are not
	 * overwritten, and returns that copy.
	 */
	private File backupFile(File sourceFile) throws IOException{
		File backupFile;
		log.info("Backing up file at "+ sourceFile);
		backupFile = IOUtils.ensureUniqueFilename(sourceFile);
		IOUtils.copyFile(sourceFile, backupFile); 
		log.info("Successfully backed up file at " + sourceFile + " to " + backupFile);
		return backupFile;
	}
	/**
	 * Only when adding: runs "appcmd add backup" with the given name plus a timestamp in the form
	 * year.month.day-hour.minute.second, quoted as one argument. A command failure becomes
	 * ApplicationException and an interrupt is only logged.
	 */
	private void addIIS7backup(boolean add, String name) throws ApplicationException {
		if (add) {
			try {
				SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy.MM.dd'-'HH.mm.ss");
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","add","backup",'"'+name+" "
						+ dateFormat.format(new Date())+'"'},null,null);
			} catch (ProcessExecutionException e) {
				final String message="Problem adding IIS7 backup";
				log.log(Level.SEVERE, message, e);
				throw new ApplicationException(message + ": "+ e,e);
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(), e);
				throw new RuntimeException(e); // shouldn't happen.
			} catch (InterruptedException e) {
				log.log(Level.WARNING, "Interrupted while adding IIS7 backup");
			}
		} 
	}
		/**
	 *
	 * @param add  True to add the proxy settings for the web application, false to remove them.
	 * @param onlyModifyMappings If true, then the uriworkermap.properties file will be modified only; and no changes will be made the isapi_redirector .properties or .dll files.
	 *                           True if another application is mapped on the web server.
	 * @param appName  Name of application on Tomcat
	 */
	private void do_ISAPI_stuff(boolean add, boolean onlyModifyMappings, String appName,WebConfig webConfig) throws IOException, TomcatForwardingException, ApplicationException{
		// Writes the ISAPI redirector files into the Internal directory and the per-application
		// mounts into uriworkermap.properties. When onlyModifyMappings is false it also copies or
		// deletes the redirector's shared settings and registers or removes the filter in IIS.
		// internalDir and logDir are set here because the IIS helpers and the properties lines use
		// them.
		internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
		logDir=new File(dir360Works, "Logs");
		final File isapiRedirectProperties= new File(internalDir, "isapi_redirect.properties");
		final File iisWorkersProperties = new File(internalDir, "workers.properties");
		final File uriWorkerMapProperties = new File(internalDir,"uriworkermap.properties");
		final String startToken = "#BeginConfig 360Works";
		final String endToken = "#EndConfig 360Works";
		if(add) {
			// The redirector DLL is copied only when no other application is mapped, since it is
			// shared by all of them.
			if(!onlyModifyMappings) {
				setStatus("Writing isapi_redirect.dll file");
				copyResourceNamed("isapi_redirect.dll", internalDir);
			}
			// When this application is already mapped, the shared redirector and worker properties
			// files are left as they are.
			if (webConfig.isAppMapped) {
				log.info("webConfig.isAppMapped is true; not making any modifications");
			} else {
				setStatus("Adding IIS settings files");
				// Points the redirector at its URI, its log file in the Logs directory, and the
				// worker and mount files in the Internal directory.
				String[] linesToAdd = {
					"extension_uri=/"+ VDIR_NAME +"/isapi_redirect.dll",
					"log_file=" + logDir.getAbsolutePath() + "\\isapi_redirect.log",
					"log_level=info",
					"worker_file=" + iisWorkersProperties.getAbsolutePath(),
					"worker_mount_file=" + uriWorkerMapProperties.getAbsolutePath()
				};
				// Deleted first so addSection writes a file holding only the new section.
				isapiRedirectProperties.delete(); // force replacing the file 
				addSection(true, isapiRedirectProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);

				linesToAdd = new String[] {
					"worker.list=360works",
					"worker.360works.port=" + TOMCAT_AJP_PORT,
					"worker.360works.host=127.0.0.1",
					"worker.360works.type=ajp13",
					"worker.360works.lbfactor=100"
				};
				// The worker definition sends requests to Tomcat's AJP port on the loopback
				// address.
				iisWorkersProperties.delete();
				addSection(true, iisWorkersProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);
			}
			// map the application's URLs to the Tomcat worker
			String[] linesToAdd = {
				"/" + appName + "=360works",
				"/" + appName + "/*=360works",
				""
			};
			// addSection removes any existing block for the application before adding the new one,
			// so repeated installs do not repeat it.
			backupFile(uriWorkerMapProperties);
			// The block gets a trailing empty line, which parseWebServerConfig expects when it
			// checks for the mapping.
			addSection(true, uriWorkerMapProperties, "#BeginConfig " + appName,
					"#EndConfig " + appName,
					Arrays.asList(linesToAdd),
					null, null, false);
		} else {
			setStatus("removing URL mapping");
			if(!onlyModifyMappings) {
				setStatus("removing IIS settings files");
				// After the deletes, addSection with add false finds no file and writes empty
				// content, so both files are left empty.
				isapiRedirectProperties.delete();
				iisWorkersProperties.delete();
				addSection(false, isapiRedirectProperties, startToken, endToken, null, null, null, false);
				addSection(false, iisWorkersProperties, startToken, endToken, null, null, null, false);
			}
			backupFile(uriWorkerMapProperties);
			addSection(false, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, null, null, null, false);
		}
		log.log(Level.INFO, "onlyModifyMappings is " + onlyModifyMappings);
		// Redirector registration is changed only when no other application relies on it.
		if(!onlyModifyMappings) {
			// the ISAPI redirector itself is only added or removed when no other application uses it
			setStatus((add ? "Adding" : "Removing old") + " ISAPI redirector settings");
			try {
				if (isWin7Kernel) {
					addIIS7_ISAPI_rules(add, VDIR_NAME);
				} else {
					addIIS6_ISAPI_rules(add,VDIR_NAME);
				}
			} catch (ProcessExecutionException e) {
				// A failed IIS command stops the change and is reported as ApplicationException.
				final String message="Problem " + (add ? "adding" : "removing") + " ISAPI redirector";
				log.log(Level.SEVERE, message, e);
				throw new ApplicationException(message + ": "+ e,e);
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(), e);
				throw new RuntimeException(e); // shouldn't happen.
			} catch (InterruptedException e) {
				// An interrupt is only logged and the method returns normally.
				log.log(Level.WARNING, "Interrupted while waiting to " + (add ? "add" : "remove") +"ISAPI redirector.");
			}
		}
	}
	/**
	 * Registers or removes the redirector on IIS6: the Default Web Site must appear in the iisweb
	 * listing, then the filter, the web service extension and the virtual directory are created or
	 * deleted, and on add the directory gets execute access. Metabase filter errors are only
	 * logged; other command failures propagate.
	 */
	private void addIIS6_ISAPI_rules(boolean add, String vdirName) throws IOException, ProcessExecutionException, InterruptedException, TomcatForwardingException {
		// check if the default web site exists. If not, we can't forward port 80 to Tomcat.
		byte[] siteListing=ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe","//NOLOGO",WINDIR+"\\system32\\iisweb.vbs","/query"},null,null);
		// The site listing must contain the default site's name followed by " (", otherwise
		// forwarding cannot be set up.
		if(!(new String(siteListing)).contains(DEFAULT_SITE_NAME + " (")) {
			throw new TomcatForwardingException(DEFAULT_SITE_NAME + " does not exist.");
		}
		final String websiteFiltersBasePath = "W3SVC/1/Filters/";
		if(add) {
			try {
				// Sets the filter load order to the single filter name and creates the filter
				// entry.
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						ADSUTIL_PATH, "set", websiteFiltersBasePath+"FilterLoadOrder", vdirName},null,null);
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						ADSUTIL_PATH, "create", websiteFiltersBasePath+vdirName, "IIsFilter"},null,null);
			} catch (ProcessExecutionException e) {
				// errors from adsutil are probably not fatal
				log.log(Level.WARNING, "problem adding ISAPI redirector", e);
			}
			try {
				// Points the filter at the DLL in the Internal directory and sets its description
				// and flags.
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						ADSUTIL_PATH, "set", websiteFiltersBasePath+vdirName+"/FilterPath",
						internalDir+"\\isapi_redirect.dll"},null,null);
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						ADSUTIL_PATH, "set", websiteFiltersBasePath+vdirName+"/FilterDescription",
						"ExampleSoft proxy filter."},null,null);
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						ADSUTIL_PATH, "set", websiteFiltersBasePath+vdirName+"/FilterFlags",
						"0"},null,null);
			} catch (ProcessExecutionException e) {
				// errors from adsutil are probably not fatal
				log.log(Level.SEVERE, "problem setting ISAPI redirector properties", e);
			}
		}
		else {
			try {
				// On removal, the load order is set to an empty string and the filter entry is
				// deleted.
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						ADSUTIL_PATH, "set", websiteFiltersBasePath+"FilterLoadOrder", "\"\""},null,null);
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe",
						"//NOLOGO", ADSUTIL_PATH, "delete", websiteFiltersBasePath+vdirName},null,null);
			} catch (ProcessExecutionException e) {
				// errors from adsutil are probably not fatal
				log.log(Level.SEVERE, "problem removing ISAPI redirector", e);
			}
		}
		// register the isapi_redirect.dll web service extension
		ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
					WINDIR+"\\system32\\iisext.vbs", add ? "/AddFile" : "/RmFile",
					internalDir+"\\isapi_redirect.dll", "1", "360works", "1", "360works"},null,null);
		// On add, the DLL is also enabled as a web service extension after being registered.
		if(add) {
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe", "//NOLOGO",
						WINDIR+"\\System32\\iisext.vbs", "/EnFile", internalDir+"\\isapi_redirect.dll"},null,null);
		}
		try {
			if(add) {
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe","//NOLOGO",
						WINDIR+"\\System32\\iisvdir.vbs","/create",DEFAULT_SITE_NAME,vdirName,internalDir.getAbsolutePath()},null,null);
			}
			else {
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe","//NOLOGO",
						WINDIR+"\\System32\\iisvdir.vbs","/delete",DEFAULT_SITE_NAME+"/"+vdirName},null,null);
			}
		} catch (ProcessExecutionException e) {
			String message = e.getMessage();
			log.info("MESSAGE>" + message);
			// A virtual directory that already exists is only logged; any other failure is
			// rethrown.
			if(message.contains("already exists.")) {
				log.log(Level.WARNING, "could not add duplicate vdir to " + DEFAULT_SITE_NAME + " virtual host.", e);
			}
			else {
				throw e;
			}
		}
		if(add) { // allow execute access on the vdir
			// The path uses the same name as VDIR_NAME; execute access lets IIS run the redirector
			// DLL from that directory.
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\cscript.exe","//NOLOGO",ADSUTIL_PATH,
				"set","W3SVC/1/ROOT/360proxy/AccessExecute","True"},null,null);
		}
	}
	/**
	 * Registers or removes the redirector on IIS7 with appcmd: the active site must appear in the
	 * site listing, then the ISAPI filter and the CGI restriction for the DLL are added or
	 * removed, and a virtual directory pointing at the Internal directory is added or deleted.
	 */
	private void addIIS7_ISAPI_rules(boolean add, String vdirName) throws IOException, ProcessExecutionException, InterruptedException, TomcatForwardingException {

		log.info("checking for existence of the default web site");
		byte[] siteListing=ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","list","site"},null,null);
		// The listing quotes site names, so the quoted name is searched to avoid matching part of
		// a longer name.
		if(!(new String(siteListing)).contains('"'+IIS_site_name+'"')) {
			throw new TomcatForwardingException(IIS_site_name + " does not exist.");
		}
		if(add) {
			// The filter and restriction are added only when no filter with this name is listed,
			// so repeated installs do not add duplicates.
			if(!doesIsapiFilterExist(vdirName)) {
				String isapiFilter = "/+[name='"+vdirName+"',path='"+internalDir+"\\isapi_redirect.dll']";
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set","config",IIS_site_name,"/section:isapiFilters",isapiFilter,"/commit:apphost"},null,null);
				String isapiRestriction ="/+[path='"+internalDir+"\\isapi_redirect.dll',description='360proxy',allowed='True']";
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set","config","/section:isapiCgiRestriction",isapiRestriction,"/commit:apphost"},null,null);
			}
		} else {
			log.info("Removing ISAPI redirector module");
			String isapiFilter = "/-[name='"+vdirName+"']";
			// Removal runs without checking for the filter first.
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set","config",IIS_site_name,
					"/section:isapiFilters",isapiFilter,"/commit:apphost"},null,null);
			String isapiRestriction ="/-[path='"+internalDir+"\\isapi_redirect.dll',description='360proxy',allowed='True']";
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set","config",
					"/section:isapiCgiRestriction",isapiRestriction,"/commit:apphost"},null,null);
		}
		try {
			log.info((add ? "add" : "remove") +" a vdir to the default web site to match the ISAPI redirector");
			if(add) {
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd",
						"add", "vdir","/app.name:"+ IIS_site_name +"/","/path:/"+vdirName,"/physicalPath:"+internalDir},null,null);
			}
			else {
				ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd",
						"delete", "vdir","/vdir.name:"+ IIS_site_name +"/"+vdirName},null,null);
			}
		} catch (ProcessExecutionException e) {
			/* will error if the vdir already exists, so only re-throw if it is an other error*/
			if (!e.getMessage().contains("Failed to add duplicate collection element")) {
				// Only the duplicate-element error from adding an existing virtual directory is
				// tolerated.
				throw e;
			}
			log.warning("could not add duplicate vdir to "+ IIS_site_name + " virtual host.");
		}
	}
	/**
	 * Stops and then starts the web server on both platforms; either step may throw
	 * ApplicationException.
	 */
	private void restartWebServer() throws ApplicationException {
		log.info("Restarting web server");
		if(isApache) {
			stopWebServer();
			startWebServer();
		}
		else {
			stopWebServer();
			startWebServer();
		}
	}

	/**
	 * Try to start the web server.
	 * @throws com.nortetix.servlet.admin.ApplicationException  if the web server is not running after 15 seconds.
	 */
	private void startWebServer() throws ApplicationException {
		// Loops until port 80 accepts a connection. The first failed probe triggers a start
		// attempt at once; later failures wait a second and try again until 15 seconds after
		// entry, then throw. A server that already answers is left untouched.
		log.info("startWebServer. isMac " + isMac);
		final int secondsToWait = 15;
		final long tryUntil = System.currentTimeMillis() + 1000 * secondsToWait;
		boolean didTryOnce = false;

		while (true) {
			try {
				// Opening and closing a socket is the only test: whatever accepts on local port 80
				// counts as the web server.
				new Socket("127.0.0.1", 80).close();
				// no exception thrown... it worked.
				log.info("Web server is responding on port 80");
				return;
			} catch (IOException e) {
				if(didTryOnce) {
					if (System.currentTimeMillis() > tryUntil) {
						String msg = "Web server did not start after " + secondsToWait
								+ " seconds; giving up.";
						log.severe(msg);
						throw new ApplicationException(msg);
					}
					log.info("Web server is not running yet; will wait one second and try to"
							+ " start it again. Error message: " + e.toString());
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e1) {
						throw new ApplicationException(
								"Daemon was interrupted while waiting for web server to start.");
					}
				}
				else {
					didTryOnce = true;
					log.info("Web Server is not running yet on port 80; will start now.");
				}
			}

			// Mac tries the server admin command, then serveradmin, then "apachectl graceful",
			// each only after the one before fails.
			if(isMac) {
				setStatus("Starting Apache web server");
				try {
					log.info("Starting using FileMaker 13 apache");
					try {
						ProcessUtils.doShellCommand(new String[]{"/usr/bin/fmsadmin", "start", "httpserver", "--yes"}, null, null);
						log.info("Started Web Server using FileMaker configuration");
					} catch(Exception e1) {
						log.info("FileMaker 13 apache did not work; trying with OS X Server " +
								"Apache. Error message: " + e1.getMessage());
						try {
							ProcessUtils.doShellCommand(new String[]{"/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "start", "web"}, null, null);
							log.info("Started Mac OS X Server Web Server");
						} catch(Exception e2) {
							log.info("OS X Server Apache did not work; trying with regular OS X Apache. Error message: " + e2.getMessage());
							ProcessUtils.doShellCommand(new String[]{"/usr/sbin/apachectl", "graceful"}, null, null);
							log.info("Started Apache Web Server");
						}
					}
				}
				catch(InterruptedException e1) {
					log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
				}
				catch(Exception e) {
					throw new ApplicationException("Web Server could not be restarted. You will need to " +
							"do this manually, or restart the computer.", e);
				}
			}
			else {
				// Windows tries the server admin command and then "iisreset /start"; only a
				// failure of both throws.
				setStatus("Starting IIS web server");
				try {
					ProcessUtils.doShellCommand(new String[]{"fmsadmin.exe", "start", "httpserver", "--yes"}, null, null);
					log.info("Started Web Server using FileMaker configuration");
				} catch(Exception e1) {
					log.info("fmsadmin did not work to start web server; will try with iisreset. " +
							"Error message: " + e1.getMessage());
					try {
						ProcessUtils.doShellCommand(new String[]{"iisreset", "/start"}, null, null);
						log.info("Started Web Server using iisreset");
					} catch(InterruptedException e2) {
						log.log(Level.WARNING, "Interrupted while waiting for web server to start");
					} catch(Exception e2) {
						throw new ApplicationException("Web Server could not be started. You will need to do this manually, or restart the computer. Error: " + e2.getMessage(), e2);
					}
				}
			}
		}
	}

	/**
	 * Try to stop the web server.
	 * @throws com.nortetix.servlet.admin.ApplicationException  if the web server could not be stopped.
	 */
	private void stopWebServer() throws ApplicationException {
		// Issues a stop command, then probes port 80; while it still accepts connections it waits
		// a second and issues the stop again, up to 15 seconds after entry, then throws. A refused
		// connection means the server is down and returns.
		log.info("stopWebServer; isMac " + isMac);
		final int secondsToWait = 15;
		final long tryUntil = System.currentTimeMillis() + 1000 * secondsToWait;

		while(true) {
			if(isMac) {
				setStatus("Stopping Apache web server");
				try {
					try {
						// Same three-step fallback as startWebServer, with the stop commands and
						// "apachectl graceful-stop".
						ProcessUtils.doShellCommand(new String[]{"/usr/bin/fmsadmin", "stop", "httpserver", "--yes"}, null, null);
						log.info("Stopped Web Server using FileMaker configuration");
					} catch(Exception e1) {
						log.info("Could not stop web server using fmsadmin, will try OS X Web Server command. Error message: " + e1.getMessage());
						try {
							ProcessUtils.doShellCommand(new String[]{"/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "stop", "web"}, null, null);
							log.info("Stopped Mac OS X Server Web Server");
						} catch(Exception e2) {
							log.info("Could not stop web server using OS X Server serveradmin " +
									"command, will try with apachectl. Error message: " + e2.getMessage());
							ProcessUtils.doShellCommand(new String[]{"/usr/sbin/apachectl", "graceful-stop"}, null, null);
							log.info("Stopped Apache Web Server");
						}
					}
				}
				catch(InterruptedException e) {
					log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
				}
				catch(Exception e) {
					throw new ApplicationException("Web Server could not be restarted. You will need to " +
							"do this manually, or restart the computer.", e);
				}
			}
			else {
				setStatus("Stopping IIS web server");
				try {
					ProcessUtils.doShellCommand(new String[]{"fmsadmin.exe", "stop", "httpserver", "--yes"}, null, null);
					log.info("Stopped Web Server using FileMaker configuration");
				} catch(Exception e1) {
					log.info("Could not stop web server using fmsadmin, will try iisreset. Error " +
							"message: " + e1.getMessage());
					try {
						// Windows falls back to "iisreset /stop" when the server admin command
						// fails.
						ProcessUtils.doShellCommand(new String[]{"iisreset", "/stop"}, null, null);
					} catch(InterruptedException e) {
						log.log(Level.WARNING, "Interrupted while waiting for web server to stop");
					} catch(Exception e) {
						throw new ApplicationException("Web Server could not be stopped. You will need " +
								"to do this manually, or restart the computer. Error: " + e.getMessage(), e);
					}
				}
			}

			try {
				new Socket("127.0.0.1", 80).close();
				// no exception thrown... the web server is still accepting connections.
				if (System.currentTimeMillis() > tryUntil) {
					String msg = "Web server did not stop after " + secondsToWait
							+ " seconds; giving up.";
					log.severe(msg);
					throw new ApplicationException(msg);
				} else {
					log.info("Web server still running; will wait one second and try to" +
							" stop it again.");
					try {
						Thread.sleep(1000);
					}
					catch(InterruptedException e) {
						throw new ApplicationException("Daemon was interrupted while " +
								"waiting for web server to stop.");
					}
				}
			} catch (IOException e) {
				// A refused connection on port 80 is taken as proof that the web server stopped.
				log.info("Web server is no longer respond on port 80, which means it was " +
						"stopped successfully");
				return;
			}
		}
	}

	/**
	* Rewrites sourceConfig: removes the section delimited by startToken and endToken, replaces lines found in
	* replaceLines with the matching entries of replaceWith, and, when adding, appends linesToAdd inside a new section.
	*
	* @param add        True to append linesToAdd, false to only remove the section.
	* @param appendToWorkerList If true, ", 360Works" is appended to any worker.list= line.
	**/
	private void addSection(boolean add, @NotNull File sourceConfig,
		@Nullable String startToken,
		@Nullable String endToken,
		@Nullable List<String> linesToAdd,
		@Nullable List<String> replaceLines,
		@Nullable List<String> replaceWith,
		boolean appendToWorkerList) throws IOException
	{

		// A missing file is treated as empty, so removing a section creates an empty file and
		// adding one creates a file with just that section.
		BufferedReader reader = null;
		if(sourceConfig.exists()) {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceConfig), "utf-8"));
		}
		try {
			// The whole new content is built in memory before the file is overwritten; the 1.1
			// factor only sizes the initial buffer.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (sourceConfig.length() * 1.1f));
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, "utf-8"));
			try {
				boolean copyLine = true;
				// Lines between the start token and the end token are dropped, and the token lines
				// themselves too. For example "a", "#x begin", "b", "#x end", "c" keeps "a" and
				// "c". A start token with no matching end drops every line after it.
				String currentToken = startToken;
				if(reader != null) {
					String eachLine;
					while((eachLine = reader.readLine()) != null) {
						// A null token never equals a line, so with null tokens every line is
						// copied.
						if(eachLine.equals(currentToken)) {
							if(copyLine) {
								currentToken = endToken;
								copyLine = false;
							}
							else {
								currentToken = startToken;
								copyLine = true;
							}
							continue;
						}
						if (copyLine) {
							final int index;
							// Replacement needs an exact match of the whole line; the index found
							// in replaceLines picks the new line from replaceWith.
							if (replaceLines == null || (index = replaceLines.indexOf(eachLine)) == -1) {
								// For example "worker.list=ajp13" becomes that line followed by a
								// comma, a space and the added worker name; this is applied on
								// removal too.
								if (appendToWorkerList && eachLine.startsWith("worker.list=")) {
									writer.write(eachLine + ", 360Works");
								} else {
									writer.write(eachLine);
								}
							} else {
								if (replaceWith == null) {
									throw new IllegalArgumentException("Received non-null replaceLines," +
											" but a null replaceWith parameter. If replaceLines is not null, " +
											"replaceWith cannot be null.");
								}
								writer.write(replaceWith.get(index));
							}
							writer.newLine();
						}
					}
				}
				// The new section goes at the end of the file: the start token, then each line
				// after a newline, then the end token and a final newline, for example "#x begin",
				// "L", "#x end".
				if (add && linesToAdd != null) {
					if (startToken != null) {
						writer.write(startToken);
					}
					for (String eachLineToAdd : linesToAdd) {
						writer.newLine();
						writer.write(eachLineToAdd);
					}
					if (endToken != null) {
						writer.newLine();
						writer.write(endToken);
					}
					writer.newLine();
				}
			} finally {
				writer.close();
				if(reader != null) {
					reader.close();
				}
			}

			// Truncates and rewrites the file only after the whole new content is built.
			FileOutputStream outputStream = new FileOutputStream(sourceConfig);
			try {
				outputStream.write(baos.toByteArray());
			} finally {
				outputStream.close();
			}
		}
		catch (FileNotFoundException e) {
			log.log(Level.INFO, "Destination configuration was not found during addSection. " +
					"FileMaker Server must not be installed.");
		}
	}

	/**
	 * This enum is used by testWebApp to describe which phase it is currently in.
	 */
	private enum ConnectMode {
		webServer,
		ssl,
		directHttp,
		finished
	}

	/**
	 * Test to see that the web application responds on either port 42424 direct connect mode, or on
	 * port 80/443 in web server mode.
	 * @param application  AppInfo containing the application name to build a URL from, and into
	 *                     which we store a warning message - this allows us to make a recommendation
	 *                     whether to go with direct connect mode, or port 80 web server mode.
	 * @return  True to indicate any form of connect works
	 * @throws InterruptedException
	 * @throws RemoteException
	 */
	private boolean testWebApp(@Nullable AppInfo application)
		throws InterruptedException, RemoteException
	{
		// Probes the application URLs and records which way of reaching them works. With a null
		// application only the web server root on port 80 is tried, then HTTPS if that fails; with
		// an application the direct Tomcat port is tried first and its status starts as error
		// until a connection succeeds.
		boolean directModeWorks = false;
		boolean webServerWorks = false;
		boolean sslWorks = false;

		ConnectMode mode;
		if(application == null) {
			mode = ConnectMode.webServer;
		}
		else {
			mode = ConnectMode.directHttp;
			application.status = AppInfo.Status.error;
		}

		// An empty name makes every URL point at the server root.
		final String applicationName = application == null ? "" : application.name;
		URL directURL = IOUtils.toUrl("http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + applicationName);
		URL webServerURL = IOUtils.toUrl("http://127.0.0.1/" + applicationName);
		URL sslURL = IOUtils.toUrl("https://127.0.0.1/" + applicationName);

		do {
			URL testUrl = mode == ConnectMode.directHttp ? directURL : mode == ConnectMode.ssl ? sslURL : webServerURL;
			int waitTime;
			// The wait is used as connect timeout, read timeout and retry window: 2.1 seconds for
			// HTTPS and 5.1 seconds otherwise.
			if(mode == ConnectMode.ssl) {
				waitTime = 2100;
			}
			else {
				waitTime = 5100;
			}
			long tryUntil = System.currentTimeMillis() + waitTime;
			boolean didConnect = false;
			do {
				log.info("Testing mode: " + mode);
				try {
					URLConnection connection = testUrl.openConnection();
					connection.setConnectTimeout(waitTime);
					connection.setReadTimeout(waitTime);
					connection.setUseCaches(false);
					if(connection instanceof HttpsURLConnection) {
						HttpClientUtils.trustSelfSignedCertificates((HttpsURLConnection) connection);
						HttpClientUtils.trustMismatchedHostname((HttpsURLConnection) connection);
					}
					// Success means getInputStream returned; an HTTP error status makes it throw,
					// so for example a 404 counts as not reachable.
					connection.getInputStream().close();
					if(mode == ConnectMode.directHttp) {
						directModeWorks = true;
					}
					else if(mode == ConnectMode.webServer) {
						webServerWorks = true;
					}
					else {
						sslWorks = true;
					}
					didConnect = true;
					if(application != null) {
						application.status = AppInfo.Status.running;
					}
				} catch(IOException e) {
					// we log a message, but we do not allow the exception to be propagated in this case.
					log.log(Level.INFO, applicationName + " is not running yet; trying to connect " + "to URL " + testUrl + " generated an error: " + e.toString());
					// wait one second so that we don't hammer the server with constant reconnect attempts.
					Thread.sleep(1000);
				}
			} while(!didConnect && System.currentTimeMillis() <= tryUntil);

			// After direct mode, the web server is tested; SSL is only tested if the plain web server failed.
			if(mode == ConnectMode.directHttp) {
				// Order of modes: direct, then web server, then HTTPS only when the web server
				// failed. For example direct works, port 80 fails and HTTPS works gives
				// accessiblePort 443.
				mode = ConnectMode.webServer;
			} else if(mode == ConnectMode.webServer && !webServerWorks) {
				mode = ConnectMode.ssl;
			}
			else {
				mode = ConnectMode.finished;
			}
		}
		while(mode != ConnectMode.finished);

		log.info("Finished testing directURL " + directURL + " and webServerURL " + webServerURL + ". Direct connect: " + directModeWorks + "; web server connect: " + webServerWorks);
		log.info("May or may not have run the SSL test; sslWorks: " + sslWorks);

		if(application != null) {
			// accessiblePort null means port 80 works; 443 means HTTPS only; Tomcat's port means
			// direct access only; -1 means nothing answered.
			if(webServerWorks) {
				application.warningMessage = null;
				application.accessiblePort = null;
			}
			else if (sslWorks) {
				application.warningMessage = "This server is only accessible via SSL. Be sure to " +
					"use an https address when accessing it.";
				application.accessiblePort = 443;
			}
			else if(directModeWorks) {
				application.warningMessage = "Installation worked, but the Web Server forwarding " +
						"is not working. You will need to access " + applicationName +
						" at the direct connect URL: " + directURL;
				application.accessiblePort = directURL.getPort();
			}
			else {
				application.warningMessage = "Installation worked, but the web application is not " +
						"responding. Contact support@examplesoft.example for installation assistance.";
				application.accessiblePort = -1;
			}

			// The URL shown to users uses a resolvable host name with a dot in it, or "localhost".
			final String hostAddress = getLocalhostName();
			String hostPortion;
			if(application.accessiblePort == null || application.accessiblePort == -1) {
				hostPortion = "http://" + hostAddress + "/";
			}
			else if(application.accessiblePort == 443) {
				hostPortion = "https://" + hostAddress + "/";
			}
			else {
				// For host "srv.example.com" and direct access this gives the HTTP URL with
				// Tomcat's port and the application name as the path.
				hostPortion = "http://" + hostAddress + ":" + application.accessiblePort + "/";
			}
			application.url = IOUtils.toUrl(hostPortion + applicationName);
		}

		// With a null application directModeWorks stays false, so the result reflects only port 80
		// and HTTPS.
		return directModeWorks || webServerWorks || sslWorks;
	}

	/**
	 * Prefers the canonical host name, uses the plain host name when the canonical one is
	 * "localhost", and keeps the result only if it contains a dot and resolves; otherwise returns
	 * "localhost". For example "srv" has no dot and gives "localhost".
	 */
	public static String getLocalhostName() {
		String result = null;
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			result = localhost.getCanonicalHostName();
			if("localhost".equals(result)) {
				result = localhost.getHostName();
			}
			if(result.indexOf('.') == -1) {
				result = null;
			}
			if (result !=null) {
				try {
					InetAddress.getByName(result);
				}
				catch(UnknownHostException e) {
					result = null;
				}
			}
		}
		catch(UnknownHostException e) {
			log.log(Level.WARNING, "Could not get localhost address", e);
		}
		if (result == null) {
			log.warning("Could not determine real address for local machine, using 'localhost'");
			result = "localhost";
		}
		return result;
	}

	/**
	 * Runs "appcmd list site" and returns the first started site's name; command and I/O failures
	 * become ApplicationException, while an interrupt is only logged.
	 */
	private static String activeIIS7_SiteName() throws ApplicationException {
		byte[] siteListing = null;

		try {
			 siteListing = ProcessUtils.doShellCommand(new String[] {
				 WINDIR+"\\System32\\inetsrv\\appcmd", "list", "site"},null,null);
		} catch (ProcessExecutionException e) {
			final String message="Problem listing IIS7 websites";
			log.log(Level.SEVERE, message, e);
			throw new ApplicationException(message + ": " + e,e);
		} catch (IOException e) {
			log.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new ApplicationException(
					"Error getting listing of IIS7 websites: " + e.getLocalizedMessage(),e);
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "Interrupted while waiting to list IIS7 websites.");
		}
		return _parseIIS_siteListing(siteListing);
	}

	/**
	 * Returns the name of the first started site.
	 * @param input e.g. 
	 * <code>
	 * SITE "Default Web Site" (id:1,bindings:http/*:80:,state:Started)
	 * SITE "site2.example" (id:2,bindings:http/*:80:,state:Started)
	 * </code>
	 */
	static String _parseIIS_siteListing(byte[] input) throws ApplicationException {
		// Splits on the platform line separator and uses the first line containing
		// "state:Started". Tokenizing on quotes gives "SITE " and then the site name, for example
		// "Default Web Site" from the documented listing. A started line that does not begin that
		// way, or no started line at all, throws.
		String[] lines = (new String(input)).split(CR);
		for (String l : lines)
		if (l.contains("state:Started")) {
			StringTokenizer st =new StringTokenizer(l,"\"");
			if("SITE ".equals(st.nextToken())) { return st.nextToken().replaceAll("\"",""); }
			else { throw new ApplicationException("Could not parse active site name from cli output."); }
		}
		throw new ApplicationException("Could not parse active site name from cli output, empty listing");
	}
	/* Checks the registry for IIS Application Request Routing */
	private static boolean isURL_RewriteEnabled() {
		// URL Rewrite rules are used only when the registry value is exactly "0x1"; a missing key
		// means they are not used.
		try {
			String install_str= WindowsRegistry.readRegistry(
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\IIS Extensions\\Application Request Routing","Install");
			return "0x1".equals(install_str);
		} catch (NoSuchRegistryEntryException e) {
			/* This is not 'that' abnormal*/
			return false;
		} catch (IOException e) {
			log.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new RuntimeException(e); // shouldn't happen. 
		}
	}
	/**
	 * Runs a sequence of appcmd calls that add a global rewrite rule named after the application,
	 * matching "^name(.*)" and rewriting to Tomcat's HTTP port with the captured rest appended,
	 * and set proxy options: keep the Host header, a one-hour timeout, no rewriting of the host in
	 * response headers, and an HTTP_IS_SSL server variable set from {HTTPS}. For example the
	 * request path "crm/login" becomes "/crm/login" on Tomcat. An error containing "duplicate
	 * collection entry" ends the sequence at that call and is only logged.
	 */
	private static void addIssUrl_RewriteRule(String appName) throws ApplicationException {
		try {
			ProcessUtils.doShellCommand(new String[] {WINDIR + "\\System32\\inetsrv\\appcmd", "set",
					"config", "-section:system.webServer/rewrite/globalRules",
					"/+\"[name='"+ appName +"',enabled='True',stopProcessing='True']\"","/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR + "\\System32\\inetsrv\\appcmd","set",
					"config", "-section:system.webServer/rewrite/globalRules",
					"/[name='"+ appName +"',enabled='True',stopProcessing='True'].match.url:\"^"+ appName +"(.*)\"",
					"/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR + "\\System32\\inetsrv\\appcmd",
					"set", "config", "-section:system.webServer/rewrite/globalRules",
					"/[name='"+ appName +"',enabled='True',stopProcessing='True'].action.type:\"Rewrite\"",
					"/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR + "\\System32\\inetsrv\\appcmd",
					"set", "config", "-section:system.webServer/rewrite/globalRules",
					"/[name='"+ appName +"',enabled='True',stopProcessing='True'].action.url:\"http://127.0.0.1:"
					+ TOMCAT_HTTP_PORT +"/"+ appName +"{R:1}\"","/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set",
					"config", "-section:system.webServer/proxy", "/preserveHostHeader:\"True\"",
					"/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR + "\\System32\\inetsrv\\appcmd","set",
					"config", "-section:system.webServer/proxy", "/timeout:\"01:00:00\"",
					"/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set",
					"config", "-section:system.webServer/proxy","/reverseRewriteHostInResponseHeaders:\"False\"",
					"/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd","set",
			 "config", "-section:system.webServer/rewrite/allowedServerVariables",
					 "/+\"[name='HTTP_IS_SSL']\"", "/commit:apphost"},null,null);
			ProcessUtils.doShellCommand(new String[] {WINDIR+"\\System32\\inetsrv\\appcmd",
					"set","config", "-section:system.webServer/rewrite/globalRules",
					"/+\"[name='"+ appName +"',enabled='True',stopProcessing='True'].serverVariables.[name='HTTP_IS_SSL',value='{HTTPS}']\"",
					"/commit:apphost"},null,null);
		} catch (ProcessExecutionException e) {
			/* this will error on duplicate rules, and SHOULD NOT be treated as fatal */
			if (!e.getMessage().contains("duplicate collection entry")) {
				final String message="Problem adding IIS7 URL_Rewrite rule for "+ appName;
				log.log(Level.SEVERE, message, e);
				throw new ApplicationException(message + ": "+ e,e);
			} else { 
				final String message="IIS Rewrite rules already exist for " + appName + "; this is not a problem.";
				log.log(Level.INFO, message, e);
			}
		}
		catch (IOException e) {
			log.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new RuntimeException(e); // shouldn't happen.
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "Interrupted while adding IIS7 URL_Rewrite rule for " + appName);
		}
	}
	/**
	 * Removes the application's rewrite rule and the HTTP_IS_SSL allowed variable; when
	 * onlyModifyMappings is false, meaning no other application remains, the proxy timeout is also
	 * set back to two minutes. Command failures become ApplicationException and an interrupt is
	 * only logged.
	 */
	private static void removeIssUrl_RewriteRule(String appName, boolean onlyModifyMappings) throws ApplicationException {
		try {
			ProcessUtils.doShellCommand(new String[]{
				WINDIR + "\\System32\\inetsrv\\appcmd",
				"set","config","-section:system.webServer/rewrite/globalRules","/-\"[name='" + appName + "']\"",
				"/commit:apphost"}, null, null);
			ProcessUtils.doShellCommand(new String[]{
				WINDIR + "\\System32\\inetsrv\\appcmd",
				"set","config","-section:system.webServer/rewrite/allowedServerVariables","/-\"[name='HTTP_IS_SSL']\"",
				"/commit:apphost"}, null, null);
			// set the proxy timeout back to 0:02:00 when no other applications remain.
			if(!onlyModifyMappings) {
				ProcessUtils.doShellCommand(new String[]{
					WINDIR + "\\System32\\inetsrv\\appcmd",
					"set", "config", "-section:system.webServer/proxy", "/timeout:\"00:02:00\"",
					"/commit:apphost"}, null, null);
			}
		}
		catch(ProcessExecutionException e) {
			final String message = "Problem removing IIS7 URL_Rewrite rule for " + appName;
			log.log(Level.SEVERE, message, e);
			throw new ApplicationException(message + ": " + e, e);
		}
		catch(IOException e) {
			log.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new RuntimeException(e); // shouldn't happen.
		}
		catch(InterruptedException e) {
			log.log(Level.WARNING, "Interrupted while removing IIS7 URL_Rewrite rule for " + appName);
		}
	}
}
