package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.Nullable;

import static com.nortetix.shared.StringUtils.CR;

/**
 * Helpers for adding temporary file logging, finding the current log files and reporting the
 * runtime environment.
 */
public class LogUtils
{
   private static final Logger log = Logger.getLogger(LogUtils.class.getName());
   /**
    * The map is keyed by the requested filename, so a repeated call returns the earlier file
    * instead of adding a second handler.
    */
   private static Map<String, File> tempLogFiles = new HashMap<>(1);

   public static boolean isFileLoggingEnabled()
   {
      Logger rootLogger = LogManager.getLogManager().getLogger("");
      for (Handler handler : rootLogger.getHandlers())
      {
         if (handler instanceof FileHandler) return true;
      }
      return false;
   }

   /*
      Replaces any SimpleFormatter on the handlers of all currently registered loggers with a SimpleFormatterThreadsafe.
   */
   public static void enableThreadsafeLogging()
   {
      LogManager manager = LogManager.getLogManager();
      // The names are copied first. Only loggers registered at this moment are changed, and
      // loggers added later keep their own formatter.
      ArrayList<String>loggerNames = Collections.list(manager.getLoggerNames());
      for (String loggerName : loggerNames)
      {
         Logger logger = manager.getLogger(loggerName);
         for (Handler handler: logger.getHandlers())
         {
            if(handler.getFormatter() instanceof SimpleFormatter) handler.setFormatter(new SimpleFormatterThreadsafe());
         }
      }
   }


   /**
    * Adds a root log handler writing to a file with the specified (relative) filename in a temporary directory.
    * Returns the log file; calling again with the same filename returns the file created before.
    * Throws an IOException if the file handler could not be created.
    */
   public static File enableTempLogging(String filename) throws IOException
   {
      if(tempLogFiles.containsKey(filename)) return tempLogFiles.get(filename);

      File logFolder = (Platform.current.unixLike ? new File("/tmp") : new File("C:\\Windows\\Temp"));
      if (!logFolder.exists() || !logFolder.canWrite()) //either temp folder doesn't exist or we cannot write to it, so let's try to find one
         logFolder = IOUtils.findWriteableTempDirectory();
      File logDest = new File(logFolder, filename);

      //Avoid appending to or overwriting other people's results
      if (logDest.exists() && (logDest.isDirectory() || !logDest.canWrite())) logDest = IOUtils.ensureUniqueFilename(logDest);
      try
      {
         FileHandler handler = new FileHandler(logDest.getAbsolutePath());
         handler.setFormatter(new SimpleFormatter());
         Logger.getLogger("").addHandler(handler);
         // The file is recorded only after the handler is attached, so a failed attempt can be
         // retried with the same name.
         tempLogFiles.put(filename, logDest);
         log.info("Temporary logging enabled to file " + logDest.getAbsolutePath());
         return logDest;
      } catch (IOException e)
      {
         IOException ioe = new IOException("Could not enable temp logging because a new FileHandler could not be created");
         ioe.initCause(e);
         throw ioe;
      }
   }

   /**
    * Returns the most recently modified log file of the root logger's handlers, preferring catalina logs, or null
    * if there is none.
    */
   @Nullable
   public static File locateLogFile() {
      return locateLogFile(null, null);
   }

   /**
    * Looks in the log files associated with the root logger's handlers and returns the oldest one modified
    * after the requested date, or the most recent one if there is none or no date is given; null if there are no
    * log files. If prefixToMatch != null, only files starting with that prefix are considered; otherwise catalina logs are preferred.
    */
   @Nullable
   public static File locateLogFile(@Nullable String prefixToMatch, @Nullable Date requestedDate) {
      List<File> matchingLogFiles = locateLogFiles(prefixToMatch);
      // An explicit prefix turns off the catalina preference.
      boolean prioritizeCatalina = prefixToMatch == null;

      return getFile(requestedDate, matchingLogFiles, prioritizeCatalina);
   }

   /**
    * Given a string: if null, then look for any log files. If non-null, then file names must start with the provided string to be considered.
    * If no matching files are found, the files of the last handler directory without a matching prefix are returned.
    */
   public static List<File> locateLogFiles(@Nullable String prefixToMatch)
   {
      List<File> result = new ArrayList<>();
      File[] secondaryResult = null;
      Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();
      Handler whichHandler = null;

      try
      {

         for (Handler handler : handlers)
         {
            whichHandler = handler;
            try
            {
               Class<? extends Handler> handlerClass = handler.getClass();
               if (handler instanceof ConsoleHandler) continue;//console output has no log file

               if (handler instanceof FileHandler)
               {
                  // This reads FileHandler's private "files" field. A handler class without such a
                  // field is skipped by the NoSuchFieldException catch.
                  Field filesField = handlerClass.getDeclaredField("files");
                  filesField.setAccessible(true);
                  File[] files = (File[]) filesField.get(handler);
                  for (File file : files)
                  {
                     if(prefixToMatch == null || file.getName().startsWith(prefixToMatch)) result.add(file);
                  }
                  // Only the first FileHandler is examined. Handlers after it, including
                  // directory-based ones, are never looked at.
                  break;
               }
               //else, a handler with a log directory and file prefix -- list the files in that directory
               Field directoryField = handlerClass.getDeclaredField("directory");
               Field prefixField = handlerClass.getDeclaredField("prefix");
               directoryField.setAccessible(true);
               prefixField.setAccessible(true);
               final String directory = (String) directoryField.get(handler);
               final String logPrefix = (String) prefixField.get(handler);
               final boolean prefixMatches = prefixToMatch != null && prefixToMatch.equals(logPrefix);

               // Once a fallback directory is set, only handlers whose prefix matches are still
               // listed. The fallback is therefore the first non-matching directory that has
               // files.
               if(secondaryResult != null && !prefixMatches)continue;

               File logDirectory = new File(directory);
               if(!logDirectory.exists() || !logDirectory.isDirectory()) {
                  log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                  continue;
               }

               final File[] logFiles = logDirectory.listFiles(new FileFilter()
               {
                  @Override
                  public boolean accept(File pathname)
                  {
                     // A handler without a matching prefix contributes every file in its
                     // directory, whatever the name.
                     if (prefixMatches) {
                        return pathname.getName().startsWith(prefixToMatch);
                     }
                     return true;
                  }
               });
               // listFiles returns null on an I/O error.
               if(logFiles == null || logFiles.length == 0) continue;

               if(prefixMatches) result.addAll(Arrays.asList(logFiles));
               else secondaryResult = logFiles;//will be added later if no main result

            } catch (NoSuchFieldException e)
            {
               continue;
            }
         }

      } catch (IllegalAccessException e)
      {
         log.log(Level.WARNING, "Couldn't get log file", e);
      }
      finally
      {
         // Only the last handler visited is flushed.
         if (whichHandler != null)
         {
            whichHandler.flush();
         }
      }

      // The fallback is used only when nothing matched the prefix.
      if(result.size() == 0 && secondaryResult != null) result.addAll(Arrays.asList(secondaryResult));
      return result;
   }

   /**
    * Sorts the provided log files with the most recently modified first and returns the oldest one modified after
    * the requested date, or the first one if there is none or no date is given; null if logFiles is empty.
    * If prioritizeCatalina is true, files starting with "catalina." are sorted before all others.
    */
   @Nullable
   public static File getFile(Date requestedDate, List<File> logFiles, final boolean prioritizeCatalina)
   {
      //Sort in descending order based on modification date so that we can pull the most recent
      Collections.sort(logFiles, new Comparator<File>()
      {
         @Override
         public int compare(File o1, File o2)
         {
            //Make sure that catalina files are sorted first.
            if(prioritizeCatalina && o1.getName().startsWith("catalina.") && !o2.getName().startsWith("catalina."))  return -1;
            if(prioritizeCatalina && !o1.getName().startsWith("catalina.") && o2.getName().startsWith("catalina."))  return 1;

            // The longs are compared instead of subtracted, since their difference can overflow an
            // int.
            return (o1.lastModified() == o2.lastModified() ? 0 : (o1.lastModified() > o2.lastModified() ? -1 : 1));
         }
      });
      // It is sorted in place, so the caller's list is reordered; an empty list has no file.
      if (logFiles.isEmpty()) return null;
      File result = logFiles.get(0);

      //Step to older files as long as they are still newer than the requested date
      for (File logFile : logFiles)
      {
         // The result is the oldest file in the leading run of files newer than requestedDate.
         // Example: files modified at 10:00, 9:00 and 8:00 with a date of 8:30 give 9:00. With
         // catalina first, the run can end at the first non-catalina file.
         if (requestedDate == null || !(logFile.lastModified() > requestedDate.getTime())) //file is not newer than the requested date
            break;
         else
            result = logFile;
      }
      return result;
   }

   public static String getSystemInfo() {
      return getSystemInfo(false);
   }

   public static String getSystemInfo(boolean lookupIpAddress)
   {

      String catalinaHome = System.getenv("CATALINA_HOME");
      String catalinaBase = System.getenv("CATALINA_BASE");

      try {
         // An unset variable makes new File(null) throw, which the catch absorbs. If catalinaHome
         // fails, catalinaBase is not canonicalized either.
         catalinaHome = new File(catalinaHome).getCanonicalPath();
         catalinaBase = new File(catalinaBase).getCanonicalPath();
      } catch(Exception e) { /* ignore; use uncanonical path */ }
      //Is the tempDirectory writeable?
      File tmpDir = new File(System.getProperty("java.io.tmpdir"));

      //Where is the class location?
      URL classUrl = LogUtils.class.getResource("LogUtils.class");

      InetAddress inetAddress = null;
      String localhostHostname = "<Unknown>";
      String localhostIp = "<Unknown>";
      try
      {
         inetAddress = InetAddress.getLocalHost();
         localhostIp = inetAddress.getHostAddress();
         // This may do a reverse DNS lookup, and it falls back to the IP text when the name cannot
         // be resolved.
         localhostHostname = inetAddress.getCanonicalHostName();
      } catch (UnknownHostException e)
      {
         log.log(Level.WARNING, "Couldn't get local host", e);
      }
      String externalIp;
      if (lookupIpAddress)
      {
         try
         {
            URLConnection connection = new URL("http://echo-service.example/EchoServer/info").openConnection();
            // Only connecting is bounded. No read timeout is set, so reading the response can
            // block indefinitely.
            connection.setConnectTimeout(10000);
            //the second line of the response holds the address
            externalIp = IOUtils.urlConnectionAsString(connection).split("\n")[1];
         } catch (IOException e)
         {
            externalIp = "<unknown>";
         }
      } else {
         externalIp = "<Lookup disabled>";
      }

      NumberFormat numberFormat = NumberFormat.getNumberInstance();
      TimeZone defaultTimeZone = TimeZone.getDefault();
      // Every value is read at call time. The offset is for the current instant and includes
      // daylight saving, and so does the display name.
      return
          "java.version: " + System.getProperty("java.version") + " / jvm version: " + System.getProperty("java.vm.version") + " / JAVA_JVM_VERSION is " + System.getenv("JAVA_JVM_VERSION") + CR
              + "java.home: " + System.getProperty("java.home") + CR
              + "JVM name: " + System.getProperty("java.vm.name") + CR
              + "Tomcat home directory: " + catalinaHome + "; Tomcat base directory: " + catalinaBase + CR

              + "LogUtils class location: " + classUrl + CR
              + "Operating system info: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " running on " + System.getProperty("os.arch") + " architecture (" + System.getProperty("sun.arch.data.model") + " bit)" + CR
              + "Temp directory: " + tmpDir.getAbsolutePath() + "; exists is " + tmpDir.exists() + "; writeable is " + tmpDir.canWrite() + CR
              + "Working directory: " + System.getProperty("user.dir") + CR
              + "System character encoding: " + System.getProperty("file.encoding") + CR
              + "Local hostname: " + localhostHostname + " / local IP address: " + localhostIp + " / external IP address: " + externalIp + CR
              + "http.nonProxyHosts: " + System.getProperty("http.nonProxyHosts") + CR
              + "socksNonProxyHosts: " + System.getProperty("socksNonProxyHosts") + CR
              + "ftp.nonProxyHosts: " + System.getProperty("ftp.nonProxyHosts") + CR
              + "Process name/ID: " + ManagementFactory.getRuntimeMXBean().getName() + CR
              + "User name is " + System.getProperty("user.name") + " and home directory is " + System.getProperty("user.home") + "; writeable is " + new File(System.getProperty("user.home")).canWrite() + CR
              + "Locale is " + Locale.getDefault().getDisplayName() + " and time zone is " + defaultTimeZone.getID() + " / " + defaultTimeZone.getDisplayName(defaultTimeZone.inDaylightTime(new Date()), TimeZone.LONG, Locale.US) + "(GMT offset " + defaultTimeZone.getOffset(System.currentTimeMillis()) + " milliseconds )" + CR
              + "Current local time is " + new Date() + CR

              + "Available processors: " + Runtime.getRuntime().availableProcessors() + CR
              + "Max heap size is " + numberFormat.format(Runtime.getRuntime().maxMemory()) + "; free memory is " + numberFormat.format(Runtime.getRuntime().freeMemory()) + "; total memory is " + numberFormat.format(Runtime.getRuntime().totalMemory());

   }

}
