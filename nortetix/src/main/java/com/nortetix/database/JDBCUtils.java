/*
 * Static helpers for plain JDBC work. They close statements, connections and result sets while
 * logging close errors instead of propagating them, bind positional arguments, dump a result set
 * as tab-separated text, and coerce Java values to the Java type that matches a java.sql.Types
 * code. convertObjectToDataType dispatches on the type code to one convertObjectToX method per
 * target type. Each of those checks in the same order: null, then already the target type, then a
 * broader family such as Number or Date, then String parsing, and finally an
 * IllegalArgumentException. The nullable flag decides whether null input comes back as null or as
 * a zero, empty or epoch default.
 */
package com.nortetix.database;

import com.nortetix.format.FlexibleDateFormat;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class JDBCUtils {
    private static final Logger log = Logger.getLogger(JDBCUtils.class.getName());

    /**
     * Unlike the other overloads, this one catches Throwable rather than SQLException, so a
     * runtime error raised by the close call is also logged and swallowed.
     */
    public static void closeQuietly(PreparedStatement ps) {
        try {
            ps.close();
        }
        catch (Throwable e) {
            log.log(Level.WARNING, "Unable to close " + ps, e);
        }
    }

    /**
     * A null connection is ignored. Only an SQLException from close is caught; other exceptions
     * still propagate.
     */
    public static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException e) {
                log.log(Level.WARNING, "Unable to close " + connection, e);
            }
        }
    }

    public static void closeQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (SQLException e) {
                log.log(Level.WARNING, "Unable to close " + rs, e);
            }
        }
    }

    /**
     * JDBC parameter indexes are 1-based, so args[0] binds to the first placeholder and args[i] to
     * placeholder i + 1. setObject leaves the SQL type mapping to the driver.
     */
    public static void populateArgs(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    /**
     *
     * @param rs should never be null
     *
     * @param output defaults to logging as info if not passed in
     *
     * @param rewindOneRow should be set to false typically, but true if processing an existing result set
     *
     * @throws java.sql.SQLException
     */
    public static void dumpResultSet(ResultSet rs, @Nullable Appendable output, boolean rewindOneRow) throws SQLException {
        // Writes the column names as a header, then one tab-separated line per row. With no output
        // given, the text is collected in a StringBuilder and logged at INFO only after the last
        // row.
        try {
            ResultSetMetaData meta = rs.getMetaData();
            Appendable _output;
            if (output == null) {
                _output = new StringBuilder();
            }
            else {
                _output = output;
            }
            // ResultSetMetaData columns are 1-based, hence n + 1 for both names and values.
            for (int n = 0; n < meta.getColumnCount(); n++) {
                _output.append(meta.getColumnName(n + 1) + '\t');
            }

            // When rewindOneRow is true, the cursor is assumed to already sit on a row the caller
            // has read. The first pass therefore prints that current row without calling next(),
            // and later passes advance normally.
            boolean skipRow = rewindOneRow;
            while (skipRow || rs.next()) {
                skipRow = false;
                _output.append("\n");
                for (int n = 0; n < meta.getColumnCount(); n++) {
                    // Values are rendered by string concatenation, so an SQL NULL prints as
                    // "null".
                    _output.append(rs.getObject(n + 1) + "\t");
                }
            }
            if (output == null) {
                log.info(_output.toString());
            }
        }
        catch (IOException e) {
            // A StringBuilder does not throw IOException, so this path comes from a
            // caller-supplied Appendable, and the exception is rethrown unchecked.
            throw new RuntimeException(e);
        }

    }

    /**
     * Uses getColumnLabel, which reflects SQL AS aliases, rather than getColumnName. The list
     * keeps the result set's column order.
     */
    public static Collection<? extends String> columnLabelsFor(ResultSet currentRow) throws SQLException {
        ResultSetMetaData metaData = currentRow.getMetaData();
        int columnCount = metaData.getColumnCount();
        ArrayList<String> result = new ArrayList<String>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            result.add(metaData.getColumnLabel(i + 1));
        }
        return result;
    }

    /**
     * Passes nullable as true, so null text yields null rather than a zero or empty default.
     */
    public static Object convertStringToDataType(String text, int dataType) {
        return convertObjectToDataType(text, dataType, true);
    }

    /**
     * Picks the Java value type for a column's Types code: text codes give String, BIT/BOOLEAN
     * give Boolean, BIGINT gives Long, DECIMAL/NUMERIC give BigDecimal, BINARY gives an
     * InputStream, and so on. Codes without a case, such as NCHAR or BLOB, throw
     * IllegalArgumentException. Unparsable numeric strings surface as NumberFormatException from
     * the target method.
     */
    public static Object convertObjectToDataType(Object input, int dataType, boolean nullable) {
        try {
            switch (dataType) {
                case Types.CLOB:
                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.VARCHAR:
                    return convertObjectToString(input, nullable);
                case Types.BOOLEAN:
                case Types.BIT:
                    return convertObjectToBoolean(input, nullable);
                case Types.BIGINT:
                    return convertObjectToLong(input, nullable);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return convertObjectToBigDecimal(input, nullable);
                case Types.DOUBLE:
                    return convertObjectToDouble(input, nullable);
                case Types.INTEGER:
                    return convertObjectToInteger(input, nullable);
                case Types.TINYINT:
                    return convertObjectToByte(input, nullable);
                case Types.SMALLINT:
                    return convertObjectToShort(input, nullable);
                // FLOAT and REAL both map to Float.
                case Types.FLOAT:
                case Types.REAL:
                    return convertObjectToFloat(input, nullable);
                case Types.DATE:
                    return convertObjectToDate(input, nullable);
                case Types.TIME:
                    return convertObjectToTime(input, nullable);
                case Types.TIMESTAMP:
                    return convertObjectToTimestamp(input, nullable);
                case Types.BINARY:
                    return convertObjectToBinaryStream(input, nullable);
                default:
                    throw new IllegalArgumentException("Unsupported conversion to SQL type " + dataType +
                            "; will return null for input " + input);
            }
        }
        catch (NumberFormatException e) {
            throw e;
        }
    }

    /**
     * A membership test on the Types code alone. ARRAY counts as text here.
     */
    public static boolean isText(int dataType) {
        return dataType == Types.CHAR || dataType == Types.LONGVARCHAR || dataType == Types.VARCHAR ||
                dataType == Types.CLOB || dataType == Types.NCHAR || dataType == Types.ARRAY ||
                dataType == Types.NVARCHAR;
    }

    /**
     * BIT and BOOLEAN count as numbers here, in line with convertObjectToBoolean treating any
     * non-zero Number as true.
     */
    public static boolean isNumber(int dataType) {
        return dataType == Types.DECIMAL || dataType == Types.DOUBLE || dataType == Types.INTEGER ||
                dataType == Types.FLOAT || dataType == Types.REAL || dataType == Types.BIGINT ||
                dataType == Types.BIT || dataType == Types.TINYINT || dataType == Types.SMALLINT ||
                dataType == Types.NUMERIC || dataType == Types.BOOLEAN;
    }

    /**
     * Strings are returned as they are and a Clob is read in full; anything else goes through
     * String.valueOf.
     */
    public static String convertObjectToString(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : "";
        }
        else if (input instanceof String) {
            return (String) input;
        }
        else if (input instanceof Clob) {
            Clob clob = (Clob) input;
            try {
                int length = (int) clob.length();
                // Clob positions are 1-based, so starting at 1 with the full length reads the
                // whole content.
                return clob.getSubString(1, length);
            }
            catch (Exception e) {
                // Try to get away without an exception, if possible
                log.log(Level.SEVERE, "Could not get contents of CLOB " + input, e);
            }
            // If reading the Clob fails, the error is logged and the Clob's own toString is
            // returned instead of throwing.
            return String.valueOf(input);
        }
        else {
            return String.valueOf(input);
        }
    }

    public static Integer convertObjectToInteger(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : 0;
        }
        else if (input instanceof Integer) {
            return (Integer) input;
        }
        else if (input instanceof Number) {
            // Other Number types are narrowed with intValue, so 3.9 becomes 3 and a long beyond
            // the int range keeps only its low 32 bits.
            return ((Number) input).intValue();
        }
        else if (input instanceof String) {
            // Strings are trimmed before parsing, so " 42 " gives 42, while "4.2" throws
            // NumberFormatException.
            return Integer.valueOf(((String) input).trim());
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to an integer.");
        }
    }

    public static Float convertObjectToFloat(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : 0.0f;
        }
        else if (input instanceof Float) {
            return (Float) input;
        }
        else if (input instanceof Number) {
            return ((Number) input).floatValue();
        }
        else if (input instanceof String) {
            // Trimmed before parsing, and exponent notation is accepted, so "1e3" gives 1000.0.
            return Float.valueOf(((String) input).trim());
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a float.");
        }
    }

    public static Long convertObjectToLong(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : (long) 0;
        }
        else if (input instanceof Long) {
            return (Long) input;
        }
        else if (input instanceof Number) {
            return ((Number) input).longValue();
        }
        else if (input instanceof String) {
            return Long.valueOf(((String) input).trim());
        }
        else if (input instanceof Date) {
            // A Date converts to its getTime() value in epoch milliseconds.
            return ((Date) input).getTime();
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a long.");
        }
    }

    public static Double convertObjectToDouble(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : 0.0;
        }
        else if (input instanceof Double) {
            return (Double) input;
        }
        else if (input instanceof Number) {
            return ((Number) input).doubleValue();
        }
        else if (input instanceof String) {
            return Double.valueOf(((String) input).trim());
        }
        else if (input instanceof Date) {
            // A Date converts to its epoch milliseconds widened to double.
            return (double) ((Date) input).getTime();
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a double.");
        }
    }

    public static BigDecimal convertObjectToBigDecimal(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : BigDecimal.valueOf(0);
        }
        else if (input instanceof BigDecimal) {
            return (BigDecimal) input;
        }
        else if (input instanceof String) {
            return new BigDecimal(((String) input).trim());
        }
        else if (input instanceof Double) {
            // Double and Long go through BigDecimal.valueOf, so 0.1d becomes exactly 0.1 via its
            // shortest decimal string.
            return BigDecimal.valueOf((Double) input);
        }
        else if (input instanceof Long) {
            return BigDecimal.valueOf((Long) input);
        }
        else if (input instanceof Number) {
            // Other Numbers such as Integer or Float pass through doubleValue, so 0.1f becomes
            // 0.10000000149011612.
            return BigDecimal.valueOf(((Number) input).doubleValue());
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a BigDecimal.");
        }
    }

    public static Boolean convertObjectToBoolean(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : false;
        }
        else if (input instanceof Boolean) {
            return (Boolean) input;
        }
        else if (input instanceof Number) {
            // A Number is true when its intValue is non-zero, so 0.5 truncates to 0 and gives
            // false.
            return ((Number) input).intValue() != 0;
        }
        else if (input instanceof String) {
            // Boolean.valueOf gives true only for a case-insensitive "true", so "yes" or "1" give
            // false.
            return Boolean.valueOf(((String) input).trim());
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a boolean.");
        }
    }

    public static Byte convertObjectToByte(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : (byte) 0;
        }
        else if (input instanceof Byte) {
            return (Byte) input;
        }
        else if (input instanceof Number) {
            // byteValue keeps the low 8 bits, so 200 becomes -56.
            return ((Number) input).byteValue();
        }
        else if (input instanceof String) {
            // String input must fit -128..127, or Byte.valueOf throws NumberFormatException.
            return Byte.valueOf(((String) input).trim());
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a byte.");
        }
    }

    public static Short convertObjectToShort(Object input, boolean nullable) {
        if (input == null) {
            return nullable ? null : (short) 0;
        }
        else if (input instanceof Short) {
            return (Short) input;
        }
        else if (input instanceof Number) {
            // shortValue keeps the low 16 bits, so 40000 becomes -25536.
            return ((Number) input).shortValue();
        }
        else if (input instanceof String) {
            return Short.valueOf(((String) input).trim());
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a short.");
        }
    }

    /**
    * Attempts to convert a string to a time, supporting times of format HH:MM or HH:MM:SS. If no values
    * correspond to ":", then the hour will be parsed. If one value corresponds to ":", then hours and minutes will
    * be parsed. If two values correspond to ":", then hours, minutes, and seconds will be parsed.
    */
    public static Time convertObjectToTime(Object input, Boolean nullable) {
        if (input == null) {
            return nullable ? null : new Time(0);
        }
        else if (input instanceof Time) {
            return (Time) input;
        }
        else if (input instanceof Number) {
            // A Number is taken as epoch milliseconds.
            return new Time(((Number) input).longValue());
        }
        else if (input instanceof String) {
            try {
                // The pattern is chosen by colon count, and three or more colons also use
                // HH:mm:ss. SimpleDateFormat is lenient by default, so "25:00" rolls over to 01:00
                // on the following day, in the JVM's default time zone.
                int count = StringUtils.patternCount((String) input, ":");
                Date date;
                if (count == 0) {
                    date = new SimpleDateFormat("HH").parse((String) input);
                }
                else if (count == 1) {
                    date = new SimpleDateFormat("HH:mm").parse((String) input);
                }
                else {
                    date = new SimpleDateFormat("HH:mm:ss").parse((String) input);
                }
                return new Time(date.getTime());
            }
            catch (ParseException e) {
                throw new IllegalArgumentException("Could not parse string value '" + input +
                        "' as a time value");
            }
        }
        else {
            throw new IllegalArgumentException("Could not convert " + input + " to a time.");
        }
    }

    public static java.sql.Date convertObjectToDate(Object input, Boolean nullable) {
        if (input == null) {
            return nullable ? null : new java.sql.Date(0);
        }
        else if (input instanceof java.sql.Date) {
            return (java.sql.Date) input;
        }
        else if (input instanceof Date) {
            // Any other java.util.Date, including a Timestamp, keeps its millisecond value but
            // becomes a java.sql.Date.
            return new java.sql.Date(((Date) input).getTime());
        }
        else if (input instanceof Number) {
            return new java.sql.Date(((Number) input).longValue());
        }
        else if (input instanceof String) {
            try {
                // Strings are handed to FlexibleDateFormat, and its ParseException becomes
                // IllegalArgumentException.
                return new java.sql.Date(new FlexibleDateFormat().parse((String) input).getTime());
            }
            catch (ParseException e) {
                throw new IllegalArgumentException("Could not parse string value '" + input +
                        "' as a date value");
            }
        }
        else {
            throw new IllegalArgumentException("Could not convert value '" + input + "' as a date value");
        }
    }

    public static Timestamp convertObjectToTimestamp(Object input, Boolean nullable) {
        if (input == null) {
            return nullable ? null : new Timestamp(0);
        }
        else if (input instanceof Timestamp) {
            return (Timestamp) input;
        }
        else if (input instanceof java.util.Date) {
            // A java.sql.Date also lands here, since it is a java.util.Date, and keeps its
            // millisecond value.
            return new Timestamp(((java.util.Date) input).getTime());
        }
        else if (input instanceof Number) {
            return new Timestamp(((Number) input).longValue());
        }
        else if (input instanceof String) {
            try {
                // Assume ISO format date value
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) input).getTime());
            }
            catch (ParseException e) {
                try {
                    return new Timestamp(new FlexibleDateFormat().parse((String) input).getTime());
                }
                catch (ParseException e1) {
                    throw new IllegalArgumentException("Could not parse string value '" + input +
                            "' as a timestamp value");
                }
            }
        }
        else {
            throw new IllegalArgumentException("Could not convert value '" + input +
                    "' as a timestamp value");
        }
    }

    /**
     * Returns a stream the caller must close. An InputStream input is returned as it is, not
     * copied.
     */
    public static InputStream convertObjectToBinaryStream(Object input, boolean nullable) {
        try {
            if (input == null) {
                return nullable ? null : new ByteArrayInputStream(new byte[0]);
            }
            else if (input instanceof InputStream) {
                return (InputStream) input;
            }
            else if (input instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) input);
            }
            else if (input instanceof Blob) {
                return ((Blob) input).getBinaryStream();
            }
            else if (input instanceof BlobAndMetaData) {
                // getBlob may first read the whole blob to compute its MD5 before this opens a
                // fresh stream for the caller.
                return ((BlobAndMetaData) input).getBlob().getBinaryStream();
            }
            else {
                throw new IllegalArgumentException("Could not convert " + input + " to an InputStream.");
            }
        }
        catch (SQLException e) {
            // An SQLException from opening a blob stream is wrapped as an
            // IllegalArgumentException, matching how the other conversion failures are reported.
            throw new IllegalArgumentException("Error occurred while attemting to convert " + input +
                    " to an InputStream.", e);
        }
    }
}
