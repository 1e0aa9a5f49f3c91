/*
 * Gathers what one upload needs: server address, port, SSL flag, audio path and the header fields.
 * The constructor derives the file name, the extension as type and a millisecond timestamp; some
 * fields start from Configures or SharedConstants values and the rest as empty strings, and each
 * can be replaced through its setter before the object is handed on. Extra fields go into an
 * ordered map and come back as one string.
 */
package com.eltanix.vcgclient.bean;

import com.eltanix.vcgclient.utils.Configures;
import com.eltanix.vcgclient.utils.SharedConstants;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one request to the uploader: where it goes, the audio file, and the fields that
 * StreamSocket writes into the Content-Disposition line.
 */
public class ViewData {

  private String  ip;
  private int     port;
  private String  fName;
  private String  entryID;
  private String  filename;
  private String  type;
  private String  time;
  private String  latitude    = "";
  private String  location    = "";
  private String  language    = SharedConstants.VALUE_PARAM_LANGUAGE_CHINESE;
  private String  deviceId    = "";
  private String  sessionid   = Configures.SESSIONID;
  private String  ver         = "";
  private String  kId         = Configures.KID;
  private String  appId       = SharedConstants.VALUE_PARAM_ELTANIX_APP_ID;
  private String  grammarname = Configures.GRAMMAR;
  private String  sceneId     = "";
  private String  sr          = "";
  private boolean SSL         = false;
  /**
   * Insertion-ordered, so extra fields come out in the order each key was first added.
   */
  private Map<String, String> extraInfo = new LinkedHashMap<String, String>();

  public ViewData(String ip, int port, String fName, String entryID) {
    this.ip = ip;
    this.port = port;
    this.fName = fName;
    this.entryID = entryID;
    // File.getName drops the directory part, so a dot in a folder name cannot reach the type
    // below; /tmp/a.b/voice.wav gives voice.wav.
    this.filename = new File(fName).getName();
    int dot = filename.lastIndexOf('.');
    // Text after the last dot: voice.wav gives wav, take.tar.gz gives gz, and a name with no dot,
    // or one ending in a dot such as voice., gives an empty type.
    this.type = dot < 0 ? "" : filename.substring(dot + 1);
    // Milliseconds since the epoch as a decimal string, fixed when the object is built, not when
    // it is sent.
    this.time = String.valueOf(System.currentTimeMillis());
  }

  public void addExtraInfo(String key, String value) {
    // Adding a key again replaces its value but keeps its first position in the order.
    extraInfo.put(key, value);
  }

  /**
   * Returns each extra field as key="value"; in the order added, or "" when there are none.
   */
  public String getExtraInfoString() {
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
      // Each pair ends in a semicolon, so a field speaker with value x gives speaker="x"; and
      // pairs join with no separator.
      sb.append(entry.getKey() + "=\"" + entry.getValue() + "\";");
    }
    return sb.toString();
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getfName() {
    return fName;
  }

  public void setfName(String fName) {
    // Only the path changes; filename and type keep what the constructor derived from the earlier
    // path.
    this.fName = fName;
  }

  public String getEntryID() {
    return entryID;
  }

  public void setEntryID(String entryID) {
    this.entryID = entryID;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getLatitude() {
    return latitude;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getSessionid() {
    return sessionid;
  }

  public void setSessionid(String sessionid) {
    this.sessionid = sessionid;
  }

  public String getVer() {
    return ver;
  }

  public void setVer(String ver) {
    this.ver = ver;
  }

  public String getkId() {
    return kId;
  }

  public void setkId(String kId) {
    this.kId = kId;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getGrammarname() {
    return grammarname;
  }

  public void setGrammarname(String grammarname) {
    this.grammarname = grammarname;
  }

  public String getSceneId() {
    return sceneId;
  }

  public void setSceneId(String sceneId) {
    this.sceneId = sceneId;
  }

  public String getSr() {
    return sr;
  }

  public void setSr(String sr) {
    this.sr = sr;
  }

  public boolean isSSL() {
    return SSL;
  }

  public void setSSL(boolean SSL) {
    this.SSL = SSL;
  }
}
