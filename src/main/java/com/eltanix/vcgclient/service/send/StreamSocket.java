/*
 * Sends one multipart upload to a server over a plain or TLS socket and reads the HTTP reply on
 * the calling thread. send opens the socket from the ViewData host and port and writes the request
 * head by hand with chunked transfer encoding. sendheader then writes the first chunk, the
 * multipart part header. The file, the output stream and the callback go to SendStreamData on a
 * new thread while recieveData parses the response. Each decoded body piece goes to the
 * RetrieveResult callback, followed by "0" at the end or "-1" when reading throws. The socket and
 * streams are closed after one response, so each send call opens a new connection.
 */
package com.eltanix.vcgclient.service.send;

import com.eltanix.vcgclient.bean.ViewData;
import com.eltanix.vcgclient.service.RetrieveResult;
import com.eltanix.vcgclient.utils.ConfigurationUtils;
import com.eltanix.vcgclient.utils.SSLKeyLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.log4j.Logger;

public class StreamSocket {

  private Logger     logger          = Logger.getLogger(getClass());
  /**
   * Supplies host, port, SSL flag, file name and every form field that sendheader writes.
   */
  private ViewData   dataView;
  private String     serverUrl       = "";
  private Socket     socket;
  /**
   * Defaults only; the constructor replaces ip and port with the values from dataView.
   */
  private String     ip              = "127.0.0.1";                   // IP地址
  private int        port            = 8080;                         // 端口号
  /**
   * Set by send and closed and nulled in recieveData's finally block, so they only ever hold one
   * connection's streams.
   */
  private DataOutputStream dos;
  private DataInputStream dis;
  /**
   * The raw socket stream: dis wraps it for line reading, and readChunk reads body bytes from it
   * directly.
   */
  private InputStream in;
  /**
   * Once set to true by setSSL or by dataView, send uses TLS; send never resets it to false.
   */
  private boolean    isSSL=false;
  public void setSSL(boolean isSSL){
    this.isSSL=isSSL;
  }

  private String     lineEnd         = "\r\n";
  private String     twoHyphens      = "--";
  /**
   * Written after two hyphens as the opening boundary line of the multipart part.
   */
  private String     boundary        = "----------V2ymHFg03ehbqgZCaKO6jy"; // 数据分隔线

  /**
   * Sent as the opcode parameter in the part header.
   */
  private String     opcodeStr       = "transcribe_audio";
  private String     Tag             = "sendStream";

  private String     filePath;
  private RetrieveResult retrieve;

  public StreamSocket(ViewData dataView, RetrieveResult retrieve) {

    this.dataView = dataView;
    this.retrieve = retrieve;

    this.ip = dataView.getIp();
    this.port = dataView.getPort();
  }

  /**
   * Returns the response body, "Error Response." when recieveData yields "-1", or "Error Connnet
   * ." when opening the socket or writing the head throws.
   */
  public String send() {
    try {
      // Either flag enables TLS, so setSSL(false) cannot turn it off when dataView asks for SSL.
      if(dataView.isSSL()){
        isSSL=true;
      }
      if(isSSL){
        socket=SSLKeyLoader.getSSLSocket(ip,port);
      }
      else
        socket = new Socket(ip, port);

      in =socket.getInputStream();
      dos = new DataOutputStream(socket.getOutputStream());
      dis = new DataInputStream(in); 

      StringBuffer sb = new StringBuffer();
      // Chunked transfer encoding lets the body go out before its length is known; from here on
      // every body byte must be framed as a hex size line, the data and a CRLF, as sendheader does
      // for the first part.
      sb.append("POST /QianYuSrv/uploader?aaa=1 HTTP/1.1\r\n").append("Connection: keep-alive\r\n").append("Content-Type:multipart/form-data;boundary=" + boundary + "\r\n").append("Transfer-Encoding:chunked\r\n")
          .append("Cache-Control:no-cache\r\n").append("Pragma:no-cache\r\n").append("User-Agent: Java/1.x\r\n").append("Host:" + ip + ":" + port + "\r\n").append("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n")
          .append("apikey:YOUR_API_KEY\r\n").append("\r\n");

      dos.writeBytes(sb.toString());
      dos.flush();

      sendheader(dos);

      // The same file name also goes into the name field of the part header.
      filePath = dataView.getfName();

      // Writing runs on its own thread so this thread can block in recieveData and get partial
      // results while dos is still in use.
      new Thread(new SendStreamData(new File(filePath), dos, retrieve)).start();
      String result = recieveData();
      if ("-1".equals(result)) { return "Error Response."; }
      return result;

    } catch (UnknownHostException e) {

      // UnknownHostException must be caught before IOException, its superclass; this branch only
      // logs and signals "-1".
      logger.error("Error Connnet ..", e);
      retrieve.retrieveResult("-1");
    } catch (IOException e) {

      logger.error("Error Connnet ..", e);
      retrieve.retrieveResult("-1");
      // The socket is closed here because recieveData, which otherwise closes it, was not reached:
      // it catches its own exceptions.
      try {
        if (socket != null) {
          socket.close();
          socket = null;
        }
      } catch (IOException ce) {}
    }
    return "Error Connnet .";
  }

  /**
   * Reused by readLine across calls; it starts at 128 chars and only grows.
   */
  private char[] lineBuffer;

  /**
   * Reads bytes from dis up to LF, CR or end of stream and returns them without the terminator.
   * Each byte is widened to a char, which suits the ASCII status, header and chunk-size lines. It
   * returns null only when the stream ends before any byte; an empty string means a blank line.
   */
  private String readLine() throws IOException {
    char buf[] = lineBuffer;
    int room, offset = 0, c;

    if (buf == null) {
      buf = lineBuffer = new char[128];
    }
    room = buf.length;
    loop: while (true) {
      switch (c = dis.read()) {
      case -1:
      case '\n':
        break loop;
      // CR ends the line, and a following LF is consumed with it.
      case '\r':
        int c2 = dis.read();
        if ((c2 != '\n') && (c2 != -1)) {
          if (!(in instanceof PushbackInputStream)) {
            in = new PushbackInputStream(in);
          }
          ((PushbackInputStream) in).unread(c2);
        }
        break loop;
      default:
        // With 128 chars stored, the 129th byte makes room -1, buf grows to 256 and room becomes
        // 256 - 128 - 1 = 127, the 1 being the slot this byte takes.
        if (--room < 0) {
          buf = new char[offset + 128];
          room = buf.length - offset - 1;
          System.arraycopy(lineBuffer, 0, buf, 0, offset);
          lineBuffer = buf;
        }
        buf[offset++] = (char) c;
        break;
      }
    }

    if ((c == -1) && (offset == 0)) { return null; }
    return String.copyValueOf(buf, 0, offset);
  }

  // 接收数据
  private String recieveData() {
    // 开始读http代码，如果错误，则返回判断错误
    try {
      // Parses the status line and headers, then reads the body either as chunks or as
      // Content-Length bytes, and returns the body text or "-1". It starts in chunked mode and
      // switches only when a Content-Length header is seen.
      boolean chunked = true;
      int contentLength = 0;
      String line = readLine();
      // A status line such as "HTTP/1.1 200 OK" splits into three parts; fewer parts, or a second
      // part other than "200", return "-1" without calling the callback.
      String[] http = line.split(" ");
      if (http.length < 3) {
        logger.error("Error : Wrong http response .");// f200就是http响应200，创建连接，否则都是要报错
        return "-1";
      }

      String backcode = http[1];
      if (!"200".equals(backcode)) {
        logger.error("Error : Http Response Code Is :" + backcode);
        return "-1";
      }
      // 结束http代码，最后有一个空行
      while (!"".equals(line)) {
        line = readLine();
        if (line.startsWith("Content-Length")) {
          chunked = false;
          // The value after the first colon is trimmed, so "Content-Length: 42" gives 42.
          contentLength = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
        }
      }

      StringBuffer sb = new StringBuffer();
      if (chunked) {
        line = readLine();
        if ("".equals(line) || "null".equals(line) || line == null) {
          logger.error("Error : Did Not Find Http Response Header .");
          return "-1";
        }
        while (!"0".equals(line) && !"null".equals(line) && line != null) {
          // Each size line is hex, so "1a" gives 26 bytes; each chunk is decoded as UTF-8 on its
          // own and passed to the callback as one piece.
          int length = Integer.parseInt(line, 16);
          byte[] buff = readChunk(in, length);

          line = new String(buff, "utf-8");
          sb.append(line);
          if (retrieve != null) {
            retrieve.retrieveResult(line);
          }
          // Skips the CRLF that ends the chunk data so the next readLine sees the following size
          // line; a size of "0" ends the loop.
          in.skip(2);
          line = readLine();
        }
        logger.debug("Finished Recieve.");
        retrieve.retrieveResult("0");
        in.close();
      } else {
        // This branch reads the Content-Length bytes of the body, then passes "0" as the end signal.
        byte[] buff = readChunk(in, contentLength);
        line = new String(buff, "utf-8");
        sb.append(line);

        if (retrieve != null) {
          retrieve.retrieveResult(line);
        }
        retrieve.retrieveResult("0");
    

    
    }
    return sb.toString();
  
  } catch (Exception e) {
    retrieve.retrieveResult("-1");
    logger.error("Get Result Error", e);
  } finally {
    // Runs on every exit, so each send leaves the socket and all streams closed and their fields
    // null.
    try {
      if (in != null) {
        in.close();
        in = null;
      }
      if (dos != null) {
        dos.close();
        dos = null;
      }
      if (dis != null) {
        dis.close();
        dis = null;
      }
      if (socket != null) {
        socket.close();
        socket = null;
      }
    } catch (IOException e) {}
  }
  // Reached only after an exception, which has already sent "-1" to the callback.
  return "-1";
}

  /**
   * Reads exactly length bytes, looping because read may return fewer than asked; a stream that
   * ends early throws EOFException. For length 20000 it reads 8192, 8192 and 3616 bytes, and
   * length 0 returns an empty array. The initial capacity is capped so a large declared size
   * allocates nothing up front.
   */
  private static byte[] readChunk(InputStream src, int length) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid chunk size: " + length);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] block = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
      int num = src.read(block, 0, Math.min(block.length, remaining));
      if (num < 0) {
        throw new EOFException("Unexpected end of chunk data.");
      }
      out.write(block, 0, num);
      remaining -= num;
    }
    return out.toByteArray();
  }

  // 发送协议头

  private void sendheader(DataOutputStream dos) throws IOException {

    // Builds the part header as one Content-Disposition line of quoted key="value" pairs ended by
    // semicolons, taken from dataView, with its extra info string appended as given.
    StringBuffer sb = new StringBuffer("Content-Disposition: form-data;");

    sb.append("name=\"" + dataView.getfName() + "STREAMING_AMR" + "\";");
    sb.append("opcode=\"" + opcodeStr + "\";");
    sb.append("tmp_entry_id=\"" + dataView.getEntryID() + "\";");
    sb.append("filename=\"" + dataView.getFilename() + "\";");
    sb.append("type=\"" + dataView.getType() + "\";");
    sb.append("time=\"" + dataView.getTime() + "\";");
    // A new request id for every call.
    sb.append("reqid=\"" + UUID.randomUUID().toString() + "\";");
    sb.append("latitude=\"" + dataView.getLatitude() + "\";");
    sb.append("location=\"" + dataView.getLocation() + "\";");
    sb.append("language=\"" + dataView.getLanguage() + "\";");
    sb.append("uId=\"" + dataView.getDeviceId() + "\";");
    sb.append("sessionid=\"" + dataView.getSessionid() + "\";");
    sb.append("ver=\"" + dataView.getVer() + "\";");
    sb.append("kId=\"" + dataView.getkId() + "\";");
    sb.append("aId=\"" + dataView.getAppId() + "\";");
    sb.append("grammarname=\"" + dataView.getGrammarname() + "\";");
    sb.append("contentId=\"" + dataView.getSessionid() + "\";");
    sb.append("sceneId=\"" + dataView.getSceneId() + "\";");
    sb.append("sr=\"" + dataView.getSr() + "\";");

    sb.append(dataView.getExtraInfoString());

    sb.append(lineEnd);

    String bound = twoHyphens + boundary + lineEnd;
    // The chunk size is the UTF-8 byte length of the boundary line, the disposition line and one
    // CRLF, written in hex. It must equal what is written below from bound to the CRLF after sb.
    // For example, 300 bytes are written as "12c". The last CRLF closes the chunk and is not counted.
    dos.writeBytes(Integer.toHexString((bound + sb.toString() + lineEnd).getBytes("utf-8").length));
    dos.writeBytes(lineEnd);

    dos.writeBytes(bound);

    // Written as UTF-8 bytes, not with writeBytes, which keeps only the low byte of each char, so
    // non-ASCII field values survive and the byte count in the size line matches.
    dos.write(sb.toString().getBytes("utf-8"));
    // sb already ends with CRLF, so this CRLF is the blank line that ends the part's headers.
    dos.writeBytes(lineEnd);

    dos.writeBytes(lineEnd);

    dos.flush();

  }

  /**
   * Runs one upload with the URL and FILE settings from ConfigurationUtils. It uses the protocol's
   * default port when the URL has none (80 for http, 443 for https) and TLS for https, and prints
   * every callback value.
   */
  public static void main(String[] args) throws MalformedURLException {
    URL url = new URL(ConfigurationUtils.getInstance().getProperty("URL", "http://asr.example:80/"));
    ViewData vData = new ViewData(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(),
        ConfigurationUtils.getInstance().getProperty("FILE", "D:\\work\\user\\90s.wav"), "23");
    vData.setSSL("https".equals(url.getProtocol()));
    StreamSocket ss = new StreamSocket(vData, new RetrieveResult() {
      @Override
      public void retrieveResult(String result) {
        System.out.println(result);
      }
    });
    ss.send();
  }
}
