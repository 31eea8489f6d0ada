/*
 * Finds the FileMaker Server install directory by trying candidate paths in a fixed order until
 * one holds the server binary. getFmsHome tries the FMS_HOME variable first, then
 * platform-specific places: on mac a fixed folder, the fmserver user's home read from a shell, and
 * an older fixed folder; elsewhere the Program Files folders and then registry InstallLocation
 * values. Every candidate goes through checkResult, which accepts a path only if it exists and
 * contains the platform's server executable.
 */
package com.nortetix.fm;

import com.nortetix.Platform;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.WindowsRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * A mix of utility methods for querying information about an install of FileMaker Server
 *
 */
public class FMDirectoryUtils
{
   private static final Logger log = Logger.getLogger(FMDirectoryUtils.class.getName());
   /**
    * Set once at class load; it chooses both the candidate paths in getFmsHome and the binary path
    * that checkResult looks for.
    */
   private static boolean isMac = Platform.current == Platform.mac;

   /**
    * Returns the directory in which FM Server is installed, as a File object.
    *
    * @return the directory in which FM Server is installed
    * @see #getFMSVersion(File)
    */
   @NotNull
   public static File getFmsHome() throws FileNotFoundException {
      File result;
      result = checkResult(System.getenv("FMS_HOME"));
      if(result != null) return result;

      if(isMac) {
         result = checkResult("/Library/FileMaker Server/");
         if(result == null) {
            try {
               //Ask the shell for the home directory of the fmserver user (echo -n prints no trailing newline)
               String fmserverHomePath = new String(ProcessUtils.doShellCommand(new String[] {"/bin/bash", "-c", "/bin/echo -n ~fmserver"}, null, null), "utf-8");//call the shell command

               result = checkResult(fmserverHomePath);
            } catch(Exception e) {
               // A failed shell command is only logged, so the search falls through to the older
               // fixed folder.
               log.log(Level.WARNING, "Couldn't use echo ~fmserver to get home directory", e);
            }
         }
         if (result == null) result = checkResult("/Library/FileMaker Server 7");
      } else {

         // An unset variable is concatenated as the text null, and the resulting path is tested by
         // checkResult like any other.
         result = checkResult(System.getenv("ProgramFiles") + "\\FileMaker\\FileMaker Server");

         if (result == null)result = checkResult(System.getenv("ProgramFiles(x86)") + "\\FileMaker\\FileMaker Server");
         if (result == null) {
            // Versions are tried in this array order, and the first key whose InstallLocation
            // passes checkResult ends the loop.
            String[] versions = {"12.0", "11.0", "10.0", "9.0", "8.0", "7.0", "15.0", "14.0", "13.0"};
            for(String version : versions) {
               String registryKey = "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\" + version + "\\Services";
               try {
                  String registryHome = WindowsRegistry.readRegistry(registryKey, "InstallLocation");
                  result = checkResult(registryHome);
                  if(result != null) break;
               } catch(Exception e) {
                  // A missing key is recognised by its message text, and the next version is
                  // tried. Any other failure stops the registry search.
                  if(e.getMessage().contains("unable to find the specified registry key") || e.getMessage().contains("not find registry entry")) {
                     //expected exception; try next version
                     log.fine("Could not query registry for location of FileMaker Server using registry key " + registryKey);
                  } else {
                     //unexpected error - break
                     log.log(Level.WARNING, "Unexpected error while querying registry", e);
                     break;
                  }
               }
            }
         }
      }
      // Reached when every candidate failed checkResult, so a caller never receives null.
      if(result == null) throw new FileNotFoundException("Could not locate FileMaker Server directory; it may not be installed on this computer");
      return result;
   }

   public static String getFMSVersion(File fmsHome) {
      throw new UnsupportedOperationException("not implemented");
   }

   /**
    * Returns the directory only if it exists and contains Database Server/bin/fmserverd on mac or
    * Database Server\fmserver.exe elsewhere. A null input or any failed check gives null.
    */
   private static File checkResult(String home) {
      if(home == null) return null;
      File result = new File(home);
      if(result.exists()) {
         File fmsBinary;
         if(isMac) fmsBinary = new File(result, "Database Server/bin/fmserverd");
         else fmsBinary = new File(result, "Database Server\\fmserver.exe");
         if(fmsBinary.exists()) return result;
      }
      return null;
   }
}
