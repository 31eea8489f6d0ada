/*
 * Manual command-line check of the process helpers. main runs one test chosen by its single
 * argument, "processList" or "pid". Any other argument count or value prints the usage line and
 * exits with status -1.
 */
package com.nortetix.servlet.admin;

import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.IOException;
import java.util.Collection;

public class TestProcesses {

    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            if ("processList".equals(args[0])) {
                testWindowsProcessList();
                return;
            }
            if ("pid".equals(args[0])) {
                testFindPid();
                return;
            }
        }
        System.err.println("Usage: processList or pid");
        System.exit(-1);
    }

    static void testWindowsProcessList() throws IOException, ProcessExecutionException, InterruptedException {
        System.out.println(1);
        //lists all processes whose name contains java (case insensitive)
        String[] cmd = new String[] {"wmic", "PROCESS", "where", "name like '%java%'", "GET", "Processid,Caption,Commandline"};

        // Runs wmic to list processes whose name contains java, then prints the returned bytes
        // decoded as UTF-8.
        byte[] bytes = ProcessUtils.doShellCommand(cmd, null, null);

        System.out.println(new String(bytes, "utf-8"));
    }

    static void testFindPid() throws Exception {
        // Prints the collection findPids returns for java.exe and the vendor folder.
        Collection pids = ProcessUtils.findPids("java.exe", "C:\\Program Files\\ExampleVendor");
        System.out.println("Running with pid " + pids);
    }

}
