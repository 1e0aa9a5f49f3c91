/*
 * Loads key/value settings once from client.properties in the working directory into one lazily
 * created shared instance, and serves them as strings or ints with optional defaults. If the file
 * cannot be opened or read, the error is printed and logged, and every lookup then returns null,
 * zero or the given default.
 */
package com.eltanix.vcgclient.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigurationUtils {
  
  
  private  Properties prop = new Properties();

  private static ConfigurationUtils config;
  
  private Logger logger = Logger.getLogger(getClass());

  /**
   * Creates the instance on the first call and returns that same object afterwards, so the file is
   * read only once.
   */
  public static ConfigurationUtils getInstance() {
    if (config == null) {
      config = new ConfigurationUtils();
    }
    return config;
  }

  public String getProperty(String name, String defaultValue) {
    String value = prop.getProperty(name);

    return value == null ? defaultValue : value;

  }
  
  public String getProperty(String name){
    return prop.getProperty(name);
  }
  
  /**
   * An absent or empty value gives 0, and non-numeric text throws NumberFormatException.
   */
  public int getIntProperty(String name){
    String value = prop.getProperty(name);
    
    if(value != null && !"".equals(value)){
      return Integer.parseInt(value);
    }
    
    return 0;
  }

  

  
  private ConfigurationUtils() {
    init();
  }

  private void init() {
    try (FileInputStream in = new FileInputStream("client.properties")) {
      prop.load(in);
    } catch (IOException e) {
      System.out.println("Cannot find client.properties.");
      logger.error("Cannot find client.properties.");
    } 
  }
  
  public static void main(String[] args){
    
    System.out.println(getInstance().getProperty("URL"));
    
  }

  public int getIntProperty(String name, int defaultValue) {
    String value = prop.getProperty(name);
    
    if(value != null && !"".equals(value)){
      return Integer.parseInt(value);
    }
    
    return defaultValue;
  }

}
