// A plain stand-in for the speech-recognition server's uploader (POST /QianYuSrv/uploader), which
// can't be had here. It transcribes nothing: it checks and decodes what the client sends (the
// chunked body and its multipart part) and answers with the fields it parsed and the byte count
// and SHA-256 of the audio it received. JDK only; run it as: java stubs/UploaderStub.java PORT
// (port 0 takes a free one; the first line printed names the port). Given a keystore and its
// password after the port, it serves the same uploader over TLS.

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploaderStub {

  public static void main(String[] args) throws Exception {
    ServerSocket server = args.length > 2 ? tls(args[1], args[2].toCharArray()) : new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
    System.out.println("UploaderStub listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  private static ServerSocket tls(String keystore, char[] password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context.getServerSocketFactory().createServerSocket();
  }

  private static void serve(Socket socket) {
    try (socket) {
      socket.setSoTimeout(30000); // a chunk size larger than its data ends in a timeout and a 400
      InputStream in = new BufferedInputStream(socket.getInputStream());
      OutputStream out = socket.getOutputStream();
      String request = readLine(in);
      Map<String, String> headers = new HashMap<>();
      for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
      }
      String[] parts = request.split(" ");
      String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
      String contentType = headers.getOrDefault("content-type", "");
      int at = contentType.indexOf("boundary=");
      if (!path.equals("/QianYuSrv/uploader")) {
        error(out, request, "404 Not Found", "No such path: " + path);
      } else if (!"chunked".equalsIgnoreCase(headers.get("transfer-encoding")) || at < 0) {
        error(out, request, "400 Bad Request", "Expected a chunked multipart/form-data body.");
      } else {
        upload(in, out, request, contentType.substring(at + "boundary=".length()));
      }
    } catch (Exception e) {
      System.out.println("Connection failed: " + e);
    }
  }

  private static void upload(InputStream in, OutputStream out, String request, String boundary)
      throws Exception {
    byte[] body;
    try {
      body = dechunk(in);
    } catch (IOException | NumberFormatException e) {
      error(out, request, "400 Bad Request", "Bad chunked body: " + e.getMessage());
      return;
    }
    // The body as one char per byte, to find the multipart's delimiters.
    String raw = new String(body, StandardCharsets.ISO_8859_1);
    String open = "--" + boundary + "\r\n";
    int lineEnd = raw.indexOf("\r\n", open.length());
    int close = raw.lastIndexOf("\r\n--" + boundary + "--");
    if (!raw.startsWith(open) || lineEnd < 0 || !raw.startsWith("\r\n\r\n", lineEnd) || close < lineEnd + 4) {
      error(out, request, "400 Bad Request", "Bad multipart body.");
      return;
    }
    String disposition = new String(body, open.length(), lineEnd - open.length(), StandardCharsets.UTF_8);
    StringBuilder fields = new StringBuilder();
    Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\";").matcher(disposition);
    while (pair.find()) {
      fields.append(pair.group());
    }
    byte[] audio = Arrays.copyOfRange(body, lineEnd + 4, close);
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(audio));
    String received = "bytes=\"" + audio.length + "\";sha256=\"" + hash + "\";";
    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nTransfer-Encoding: chunked\r\n\r\n"
        .getBytes(StandardCharsets.US_ASCII));
    for (String text : new String[] { fields.toString(), received }) {
      byte[] chunk = text.getBytes(StandardCharsets.UTF_8);
      out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(chunk);
      out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
    out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    out.flush();
    System.out.println(request + " -> 200 OK, " + received);
  }

  /** Decodes a chunked body strictly: a hex size line, exactly that many bytes and CRLF, up to "0". */
  private static byte[] dechunk(InputStream in) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int size = Integer.parseInt(readLine(in), 16); size != 0; size = Integer.parseInt(readLine(in), 16)) {
      byte[] data = in.readNBytes(size);
      if (data.length != size || !Arrays.equals(in.readNBytes(2), new byte[] { '\r', '\n' })) {
        throw new IOException("chunk data does not match its size " + Integer.toHexString(size));
      }
      body.write(data);
    }
    readLine(in);
    return body.toByteArray();
  }

  /** Reads a line ending in CRLF, without it; throws at end of stream. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("unexpected end of stream");
      }
      line.write(c);
    }
    String text = line.toString(StandardCharsets.ISO_8859_1);
    return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
  }

  private static void error(OutputStream out, String request, String status, String message) throws IOException {
    byte[] text = message.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
        + text.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(text);
    out.flush();
    System.out.println(request + " -> " + status + ": " + message);
  }
}
