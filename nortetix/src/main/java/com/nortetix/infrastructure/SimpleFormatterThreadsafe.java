/*
 * Serializes calls to SimpleFormatter.format, so threads sharing one formatter instance format one
 * record at a time.
 */
package com.nortetix.infrastructure;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A SimpleFormatter that threads can share.
 */
public class SimpleFormatterThreadsafe extends SimpleFormatter
{
   @Override
   public synchronized String format(LogRecord record)
   {
      return super.format(record);
   }
}
