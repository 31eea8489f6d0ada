package com.nortetix.servlet.admin;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Every method must declare RemoteException, and all arguments, results and thrown exceptions must
 * be serializable. RMI_NAME must keep matching this interface's fully qualified name.
 */
public interface RemoteDaemon extends Remote {

    /** Fully qualified interface class name of this remote interface. */
    String RMI_NAME = "com.nortetix.servlet.admin.RemoteDaemon";

    /** TCP port used when RemoteDaemon is running over RMI. */
    int RMI_PORT = 43434;

    /**
     * Returns information about the daemon running in the local or remote VM.
     */
    DaemonInfo getInfo() throws RemoteException;

    /**
     * Declares TomcatStoppedException, so callers must handle Tomcat not running; stopApplication
     * does not declare it.
     */
    Map<String, AppInfo> getApplications(boolean includeNonDeployed) throws RemoteException, ApplicationException, TomcatStoppedException;

    /**
     * Also fails with TomcatStoppedException when Tomcat is down, like the listing and start
     * calls.
     */
    AppInfo installWar(String appName, URL warUrl, int appPort) throws RemoteException, ApplicationException, TomcatStoppedException;

    /**
     * Starts the application on server
     * @throws RemoteException If a socket error occurs
     * @throws ApplicationException If an error occurs when starting the application
     * @throws TomcatStoppedException If the Tomcat server is not running
     */
    AppInfo startApplication(String appName) throws RemoteException, ApplicationException, TomcatStoppedException;

    /**
     * Stops an application on server.
     * @throws RemoteException If a socket error occurs
     * @throws ApplicationException If an error occurs when stopping the application
     */
    AppInfo stopApplication(String appName) throws RemoteException, ApplicationException;


    /**
     * Undeploys an application from server
     * @param deleteFiles if true then the application files will be removed from the
     * file system
     * @throws RemoteException If a socket error occurs
     * @throws TomcatStoppedException If the Tomcat server is not running
     */
    boolean undeployApplication(String appName, boolean deleteFiles) throws RemoteException, TomcatStoppedException;

    /** Stops the Tomcat instance. */
    void stopTomcat() throws RemoteException;

    /** Starts the Tomcat instance. */
    void startTomcat() throws RemoteException, ApplicationException;

    void shutdown() throws RemoteException;
}
