package com.eltanix.vcgclient.service.send;

import com.eltanix.vcgclient.service.RetrieveResult;
import com.eltanix.vcgclient.utils.Configures;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writes the rest of the chunked multipart body that StreamSocket.sendheader began: the file in
 * blocks of one chunk each, the closing boundary as one more chunk, then the last chunk "0". On
 * success dos stays open for StreamSocket to close. On an IOException "-1" goes to retrieve and
 * dos is closed, which closes the socket, so that the reader of the response returns.
 */
public class SendStreamData implements Runnable {

  private Logger           logger = Logger.getLogger(getClass());
  private File             file;
  private DataOutputStream dos;
  private RetrieveResult   retrieve;

  public SendStreamData(File file, DataOutputStream dos, RetrieveResult retrieve) {
    this.file = file;
    this.dos = dos;
    this.retrieve = retrieve;
  }

  // 发送一块数据：十六进制长度行、数据、CRLF
  private void writeChunk(byte[] data, int length) throws IOException {
    dos.writeBytes(Integer.toHexString(length) + Configures.LINEEND);
    dos.write(data, 0, length);
    dos.writeBytes(Configures.LINEEND);
  }

  @Override
  public void run() {
    try (FileInputStream fis = new FileInputStream(file)) {
      byte[] block = new byte[4096];
      int num;
      while ((num = fis.read(block)) != -1) {
        writeChunk(block, num);
      }
      byte[] end = (Configures.LINEEND + Configures.TWOHYPHENS + Configures.BOUNDARY
          + Configures.TWOHYPHENS + Configures.LINEEND).getBytes("utf-8");
      writeChunk(end, end.length);
      dos.writeBytes("0" + Configures.LINEEND + Configures.LINEEND);
      dos.flush();
    } catch (IOException e) {
      logger.error("Error Send Stream .", e);
      retrieve.retrieveResult("-1");
      try {
        dos.close();
      } catch (IOException e1) {}
    }
  }
}
