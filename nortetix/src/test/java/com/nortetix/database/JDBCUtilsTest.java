package com.nortetix.database;

import java.sql.*;
import java.util.*;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static com.nortetix.database.JDBCUtils.convertObjectToDataType;
import static java.sql.Types.*;
import static org.junit.jupiter.api.Assertions.*;

class JDBCUtilsTest {

    @Test
    void dumpsAndLabelsRows() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            connection.createStatement().execute("create table t (id int, name varchar(9))");
            final PreparedStatement insert = connection.prepareStatement("insert into t values (?, ?)");
            for (Object[] row : new Object[][] {{1, "one"}, {2, null}}) {
                JDBCUtils.populateArgs(insert, row);
                insert.execute();
            }
            final String select = "select id as k, name from t order by id";
            final String table = "ID\tNAME\t\n1\tone\t\n2\tnull\t";
            final StringBuilder output = new StringBuilder();
            final ResultSet rs = connection.createStatement().executeQuery(select);
            JDBCUtils.dumpResultSet(rs, output, false);
            assertEquals(table, output.toString());
            assertEquals(List.of("K", "NAME"), JDBCUtils.columnLabelsFor(rs));

            // to the log, from a row that the caller has already read
            final Logger log = Logger.getLogger(JDBCUtils.class.getName());
            final List<String> logged = new ArrayList<>();
            log.setFilter(record -> !logged.add(record.getMessage()));
            try {
                for (boolean rewind : new boolean[] {true, false}) {
                    final ResultSet read = connection.createStatement().executeQuery(select);
                    read.next();
                    JDBCUtils.dumpResultSet(read, null, rewind);
                }
            } finally {
                log.setFilter(null);
            }
            assertEquals(List.of(table, "ID\tNAME\t\n2\tnull\t"), logged);
        }
    }

    @Test
    void convertObjectToDataTypeRules() {
        assertEquals(0, convertObjectToDataType(null, INTEGER, false));
        assertEquals(false, convertObjectToDataType("yes", BIT, true));
        assertEquals(Time.valueOf("09:00:00"), convertObjectToDataType("9", TIME, true));
        assertEquals(Timestamp.valueOf("2005-01-10 15:04:00"), convertObjectToDataType("1/10/2005 3:04 PM", TIMESTAMP, true));

        assertThrows(IllegalArgumentException.class, () -> convertObjectToDataType("x", NVARCHAR, true));
    }
}
