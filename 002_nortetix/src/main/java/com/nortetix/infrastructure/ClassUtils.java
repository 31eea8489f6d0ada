package com.nortetix.infrastructure;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Helpers for finding out where classes are loaded from.
 */
public class ClassUtils
{
   /**
    * Lists the given class loader and each of its parents, each with its class path: the URLs of a
    * URLClassLoader, the java.class.path entries for the system class loader, and no entries for
    * loaders that show none.
    */
   public static String dumpAllClassPaths(ClassLoader classLoader)
   {
      final StringBuilder result = new StringBuilder("Class paths of class loader chain:");
      final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
      for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent())
      {
         result.append("\n").append(loader.getClass().getName()).append(" ").append(loader.getName() == null ? "" : loader.getName()).append(":");
         if (loader instanceof URLClassLoader)
         {
            for (URL url : ((URLClassLoader) loader).getURLs())
            {
               result.append("\n   ").append(url);
            }
         } else if (loader == systemLoader)
         {
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            {
               if (!entry.isEmpty()) result.append("\n   ").append(entry);
            }
         }
      }
      return result.toString();
   }
}
