/*
 * Thin wrapper over the java.util.logging Logger named after the given class, mapping error to
 * SEVERE, warn to WARNING, info to INFO and debug to FINE.
 */
package com.syrotor.bbq.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class SLogger{
  public Logger log = null;
  private Class clazz = null;

  public SLogger(Class clazz) {
    log=Logger.getLogger(clazz.getName());
    this.clazz = clazz;
  }

  public static SLogger getInstance(Class c){
    return new SLogger(c);
  }

  public void error(String message) {
    log.severe(message);
  }

  /**
   * Logs the message and then the stack trace as two separate SEVERE records, the trace captured
   * as text through a StringWriter.
   */
  public void error(String message, Throwable e) {
    log.severe(message);
    
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    
    e.printStackTrace(pw);
    log.severe(sw.toString());
    
    try {
      sw.close();
      pw.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }
  
  public void warn(String message) {
    log.warning(message);
  }

  public void info(String message){
    log.info(message);
  }

  public void debug(String message){
    log.fine(message);
  }
}
