/*
 * Reads a chunked HTTP response from a given stream as a Runnable, so it can run on its own
 * thread. run checks the status line for 200, skips the headers, then reads hex-sized chunks,
 * passing each decoded piece to the RetrieveResult callback and then "0" at the end. A bad status,
 * a missing body or an exception gives "-1" instead. The stream, its DataInputStream wrapper and
 * the socket are closed when run ends, so one instance reads one response.
 */
package com.eltanix.vcgclient.service.send;

import com.eltanix.vcgclient.service.RetrieveResult;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

class retrieveData implements Runnable {

  private Logger     logger          = Logger.getLogger(getClass());
  private RetrieveResult retrieve;
  private InputStream in;
  private DataInputStream dis;
  private Socket     socket;

  /**
   * Takes ownership of in and socket: run closes both when it ends.
   */
  retrieveData(RetrieveResult retrieve, InputStream in, Socket socket) {
    this.retrieve = retrieve;
    this.in = in;
    this.dis =new DataInputStream(in);
    this.socket = socket;
  }
  private char[] lineBuffer;
  /**
   * Same line reading as in StreamSocket: stops at LF, CR or end of stream and returns null only
   * when nothing was read.
   */
  private String readLine()throws IOException  {
    char buf[] = lineBuffer;
    int room, offset = 0, c;

    if (buf == null) {
      buf = lineBuffer = new char[128];
    }
    room = buf.length;
  loop:
    while (true) {
      switch (c = dis.read()) {
      case -1:
      case '\n':
        break loop;
      case '\r':
        int c2 = in.read();
        if ((c2 != '\n') && (c2 != -1)) {
          if (!(in instanceof PushbackInputStream)) {
            in = new PushbackInputStream(in);
          }
          ((PushbackInputStream)in).unread(c2);
        }
        break loop;
      default:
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

    if ((c == -1) && (offset == 0)) {
      return null;
    }
    return String.copyValueOf(buf, 0, offset);
  }

  /**
   * Reads exactly length bytes, looping on short reads and throwing EOFException if the stream
   * ends first.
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

  // 接收服务器结果
  @Override
  public void run() {
    try {
      String line =   readLine();
      String[] http = line.split(" ");
      if (http.length < 3) {
        logger.info("Error : Wrong http response .");// f200就是http响应200，创建连接，否则都是要报错
        // The return still runs the finally block, so the socket is closed on failures too.
        retrieve.retrieveResult("-1");
        return;
      }

      String backcode = http[1];
      if (!"200".equals(backcode)) {
        logger.info("Error : Http Response Code Is :" + backcode);
        retrieve.retrieveResult("-1");
        return;
      }
      // 结束http代码，最后有一个空行
      while (line != null && !"".equals(line)) {
        line =  readLine();
      }

      // The first line after the headers must be a chunk size; a blank or missing line means no
      // body.
      line =   readLine();
      if ("".equals(line) || "null".equals(line) || line == null) {
        logger.info("Error : Did Not Find Http Response Header .");
        retrieve.retrieveResult("-1");
        return;
      }
      StringBuffer sb = new StringBuffer();
      while (!"0".equals(line) && !"null".equals(line) && line != null) {
        // The size is hex, so "ff" is 255 bytes; a size line of "0" ends the loop.
        int length = Integer.parseInt(line, 16);
        byte[] buff = readChunk(dis, length);
        line = new String(buff, "utf-8");
       
        
        sb.append(line);
        if (retrieve != null) {
          retrieve.retrieveResult(line);
        }

        // Skips the CRLF after the chunk data so the next readLine gets the next size line.
        in.skip(2);
        line =  readLine();
      }
      retrieve.retrieveResult("0");
    } catch (Exception e) {
      retrieve.retrieveResult("-1");
      logger.error("Get Result Error ", e);
    } finally {
      try {
        if (in != null) {
          in.close();
          in = null;
        }

        if (dis != null) {
          dis.close();
          dis = null;
        }
        
        if (socket != null) {
          socket.close();
          socket = null;

        }
      } catch (IOException e) {
       
      }
     
    }

  }
}
