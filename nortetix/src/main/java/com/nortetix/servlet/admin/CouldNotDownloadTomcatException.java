/*
 * Checked failure for a Tomcat download, carrying a message and cause, with a documentation URL
 * built once when the class loads.
 */
package com.nortetix.servlet.admin;

import com.nortetix.io.IOUtils;

import java.net.URL;

public class CouldNotDownloadTomcatException extends ApplicationException {

    public static final URL DOCS_URL;

    static {
        DOCS_URL = IOUtils.toUrl("http://docs.examplevendor.example/index.php/Advanced_topics#Installing_without_a_network_connection");
    }

    public CouldNotDownloadTomcatException(String s, Throwable cause) {
        super(s, cause);
    }
}
