package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Returned by RemoteDaemon calls over RMI, so every field type, including DeploymentInfo, must
 * stay serializable.
 */
public class AppInfo implements Serializable {

    private static final long serialVersionUID = 2L;

    public enum Status { running, stopped, error }

    public String name;
    public Status status;
    public int sessionCount;
    public String applicationPath; //URL path of the application
    public URL url; //URL to the app that can be opened in a browser
    public Integer accessiblePort; //not the tomcat port, it is the port that can be accessed by the given network interface
    public TomcatForwardingException forwardingException;

    /**
     * Non-fatal, "FYI" message.
     */
    public String warningMessage;

    @Nullable
    public DeploymentInfo deploymentInfo;

    @Override
    public String toString() {
        // Yields text like "myApp (running)"; a null status prints as "null".
        return name + " (" + status + ")";
    }

}
