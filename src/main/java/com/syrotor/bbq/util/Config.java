package com.syrotor.bbq.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties are read once, on first lookup, from a path relative to the working directory.
 */
public class Config {

  private static SLogger log = SLogger.getInstance(Config.class);

  private static Properties config;
  
  /**
   * Get an easy value from the configuration.  When not found,
   * use the provided default.
   * 
   * @param key Configuration key
   * @param defaultValue Value to use if key is not found/available
   * 
   * @return String
   */
  public static String getValue(String key, String defaultValue) {
    String val = getValue(key);
    return (val != null) ? val : defaultValue;
  }
  
  /**
   * Get integer value from configuration.  For use when
   * settings are expected to be numeric.
   * 
   * @param key Configuration key to lookup
   * @param defaultValue Value obtained when cannot find key.
   * 
   * @return int
   */
  public static int getValue(String key, int defaultValue) {
    String val = getValue(key);
    // A non-numeric value throws NumberFormatException instead of falling back to the default.
    return (val != null) ? Integer.parseInt(val) : defaultValue;
  }
  
  /**
   * Easy access to configuration properties.
   * 
   * @param key The configuration key to lookup.
   * 
   * @return Value contained for key
   */
  public static synchronized String getValue(String key) {
    // A missing or unreadable file still leaves an empty Properties object, so later lookups
    // return null without retrying the load.
    if(config == null) {
      config = new Properties();
      
      try (FileInputStream in = new FileInputStream("etc/bbq.properties")) {
	config.load(in);
      } catch (FileNotFoundException e) {
	log.info("Unable to find configuration file: " + e.getMessage());
      } catch (IOException e) {
	log.error("Unable to read configuration file: " + e.getMessage(), e);
      } 
    }
    
    return config.getProperty(key);
  }
  
  /**
   * Get the whole configuration.
   * 
   * @return Properties contains configuration
   */
  public static Properties getAllValues() {
    return config;
  }
}
