/*
 * Gathers string constants: the NAME_ entries are parameter or field names, and the VALUE_ entries
 * are fixed values.
 */
package com.eltanix.vcgclient.utils;

public class SharedConstants {
  
  public static final String NAME_APP_ID = "aId";
  
  public static final String NAME_KEYWORD_ID = "kId";
  
  public static final String NAME_USERDEVICE_ID = "uId";
  
  public static final String NAME_FILE_TYPE = "type";
  
  public static final String NAME_FILE_SIZE = "file_size";
  
  /**
   * Holds the plain key "name", which differs from NAME_FILE's "filename".
   */
  public static final String MULTIPLE_PART_NAME = "name";
  
  public static final String NAME_OPT = "opcode";
  
  public static final String NAME_LOCATION = "location";
  
  public static final String NAME_TIME = "time";
  
  public static final String NAME_FILE = "filename";
  
  public static final String NAME_USER = "userName";
  
  public static final String NAME_EMAIL = "email";
  
  public static final String NAME_PASS = "password";
  
  /**
   * Has the same string "type" as NAME_FILE_TYPE, so the two constants cannot be told apart as
   * keys.
   */
  public static final String NAME_TYPE = "type";
  
  public static final String NAME_SR = "sr";
  
  public static final String NAME_SESSION_ID = "sessionid";
  
  public static final String NAME_TMP_ENTRYID = "tmp_entry_id";
  
  public static final String NAME_VERSION = "ver";
  
  public static final String NAME_REQUESTID = "reqid";
  
  public static final String NAME_ENGINE_ID = "engineid";
  
  public static final String NAME_LATITUDE = "latitude";
  
  public static final String NAME_PARAM_LANGUAGE = "language";
  
  public static final String NAME_SCENE_ID = "sceneId";   
  
  //=======Values
  
  public static final String VALUE_TYPE_STREAMING_AMR_POST_FIX = "STREAMING_AMR";
  
  /**
   * Matches NAME_PARAM_LANGUAGE by name, whose key is "language".
   */
  public static final String VALUE_PARAM_LANGUAGE_CHINESE = "chinese";
  
  /**
   * Matches NAME_APP_ID by name, whose key is "aId".
   */
  public static final String VALUE_PARAM_ELTANIX_APP_ID = "EltanixTestApp";
  
  /**
   * This value and the next are named OPCODE, which matches NAME_OPT, whose key is "opcode".
   */
  public static final String VALUE_PARAM_OPCODE_UPLOAD_FILE = "upload_zht_data";   
  
  public static final String VALUE_PARAM_OPCODE_VOICE_REG = "transcribe_audio";    
  
}
