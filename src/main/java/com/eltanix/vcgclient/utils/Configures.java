/*
 * Holds settings read through the shared configuration when this class is first initialized, plus
 * fixed strings such as the line end, hyphens and boundary.
 */
package com.eltanix.vcgclient.utils;

public class Configures {
  
  public static String GRAMMAR = ConfigurationUtils.getInstance()
      .getProperty("GRAMMAR");
  
  public static String SESSIONID = ConfigurationUtils.getInstance()
      .getProperty("SESSIONID");
  
  /**
   * Falls back to 600 * 1000 = 600000 when the key is absent or empty.
   */
  public static int HTTPTIMEOUT = ConfigurationUtils.getInstance()
      .getIntProperty("HTTPTIMEOUT", 600 * 1000);
  
  public static String KID = ConfigurationUtils.getInstance().getProperty("KID", "1");
  
  
  public static String LINEEND = "\r\n";
  
  public static String TWOHYPHENS = "--";
  
  public static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
  
}
