/*
 * Formats java.util.logging records as the level name, a tab and the message, then the attached
 * throwable's stack trace if there is one, ending each record with the platform line separator.
 */
package com.syrotor.bbq.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;

public class Formatter
  extends java.util.logging.Formatter
{
  @Override
  public String format(LogRecord rec) {
    StringBuffer buf = new StringBuffer();
    
    buf.append(rec.getLevel().getName());
    buf.append("\t");
    // The raw message is used, so {0}-style parameters in it are not substituted.
    buf.append(rec.getMessage());
    
    Throwable t = rec.getThrown();
    if(t != null) {
      try {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	
	t.printStackTrace(pw);
	t.printStackTrace(); //To make sure we have it on real stderr.
	buf.append(sw);
	
	sw.close();
	pw.close();
      } catch(Throwable t2) {
	buf.append("<Exception thrown while rendering stack trace: " + t2.getMessage() + ">");
      }
    }
    
    buf.append(System.getProperty("line.separator"));
    
    return buf.toString();
  }
}
