/*
 * Builds a DeploymentInfo from in-memory properties text. It checks three results: the parsed
 * commit date, the one-line summary, and the license cutoff date. The cutoff is majorReleaseDate,
 * but when maintenance=True is added it becomes the commit date instead.
 */
package com.nortetix.deployment;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeploymentInfoTest {

    private static DeploymentInfo load(String properties) throws Exception {
        return new DeploymentInfo(new ByteArrayInputStream(properties.getBytes()));
    }

    @Test
    void readsDeploymentProperties() throws Exception {
        final String properties = "name=Demo\nversion=2.1\nrevision=$Revision: 1234 $\n"
                + "commitDate=$Date: 2008-03-01 12:00:00 -0500 (Sat, 01 Mar 2008) $\nmajorReleaseDate=02/15/2008\n";
        final DeploymentInfo info = load(properties);
        // 1204390800000 ms is 2008-03-01 17:00 UTC, which is the keyword's 12:00 at offset -0500,
        // so the offset written in $Date$ decides the instant.
        final Date commitDate = new Date(1204390800000L);
        assertEquals(commitDate, info.getCommitDate());
        assertEquals("Demo 2.1, build 1234 (" + DateFormat.getDateInstance(DateFormat.SHORT).format(commitDate) + ")", info.getSummary());
        // GregorianCalendar counts months from zero, so 1 is February; 02/15/2008 is expected as
        // month/day/year at midnight in the JVM's default zone.
        assertEquals(new GregorianCalendar(2008, 1, 15).getTime(), info.getLicenseCutoffDate());
        assertEquals(commitDate, load(properties + "maintenance=True\n").getLicenseCutoffDate());
    }
}
