package com.nortetix.infrastructure;

import java.io.File;
import java.net.URLClassLoader;

/**
 * Helpers for finding out where classes are loaded from.
 */
public class ClassUtils
{
   /** Lists the loader and its parents, each with its URLs (java.class.path for the system loader). */
   public static String dumpAllClassPaths(ClassLoader classLoader)
   {
      final StringBuilder result = new StringBuilder("Class paths of class loader chain:");
      final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
      for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent())
      {
         result.append("\n").append(loader.getClass().getName()).append(" ").append(loader.getName() == null ? "" : loader.getName()).append(":");
         final Object[] entries = loader instanceof URLClassLoader ? ((URLClassLoader) loader).getURLs()
               : loader == systemLoader ? System.getProperty("java.class.path", "").split(File.pathSeparator) : new Object[0];
         for (Object entry : entries)
         {
            result.append("\n   ").append(entry);
         }
      }
      return result.toString();
   }
}
