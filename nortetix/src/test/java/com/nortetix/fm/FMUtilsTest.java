package com.nortetix.fm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static com.nortetix.fm.FMDateUtils.*;
import static org.junit.jupiter.api.Assertions.*;

class FMUtilsTest {

    @Test
    void fmDateRoundTrips() throws Exception {
        // noon in New York in summer (UTC-4; at the epoch it was UTC-5)
        final TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        final long noon = 1120233600000L;
        assertEquals(63255816000L, millisecondsToFMTimestamp(noon, newYork));
        assertEquals(noon, fmTimestampNumberToMilliseconds(63255816000L, newYork));
        assertEquals(86400000L, fmDateNumberToSqlDate(719164).getTime());
        assertEquals(719164, sqlDateToFMDate(fmDateNumberToSqlDate(719164)));
        // Jan 2 1970 at midnight in a zone at UTC+1, as JDBC makes it there
        assertEquals(719164, sqlDateToFMDate(new java.sql.Date(86400000L - 3600000L)));
        assertEquals(32400.5, sqlTimeToFMTime(fmTimeNumberToSqlTime(32400.5)));
    }

    @Test
    void fmsHomeNeedsTheServerBinary() throws Exception {
        // the pom points FMS_HOME here; off the Mac the binary is looked for under a Windows path
        final File home = new File(System.getenv("FMS_HOME"));
        final File binary = new File(home, "Database Server\\fmserver.exe");
        home.mkdirs();
        binary.createNewFile();
        assertEquals(home, FMDirectoryUtils.getFmsHome());
        binary.delete();
        assertThrows(FileNotFoundException.class, FMDirectoryUtils::getFmsHome);
    }
}
