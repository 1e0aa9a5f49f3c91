/*
 * Tests StreamSocket end to end against UploaderStub run as a child process, plain and over TLS,
 * and against small in-test servers. Each send hands its callbacks to results, so a test can
 * compare the returned string with the sequence of callbacks. The stub answers with the fields it
 * parsed plus the byte count and SHA-256 of the audio it received, which lets the upload be
 * checked without any recognition.
 */
package com.eltanix.vcgclient.service.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltanix.vcgclient.bean.ViewData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamSocketTest {

  /**
   * Every stub started during the class, so stop can destroy them all, including the TLS one
   * started inside a test.
   */
  private static List<Process> stubs = new ArrayList<Process>();
  private static int           port;

  @Rule
  public TemporaryFolder       folder  = new TemporaryFolder();

  /**
   * Not static, so each test starts with an empty list; callbacks arrive here in the order they
   * were made.
   */
  private List<String>         results = new ArrayList<String>();

  /** Starts stubs/UploaderStub.java on a free port with the given arguments and returns the port. */
  static int startStub(String... tls) throws IOException {
    // Port 0 makes the stub pick a free port; the stub path is relative, so tests must run from
    // the project root.
    List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
        "stubs/UploaderStub.java", "0"));
    command.addAll(List.of(tls));
    Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
    stubs.add(stub);
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    // The stub's first line ends in the port, e.g. ...:50123 gives 50123; the remaining output is
    // drained on its own thread so the child never blocks on a full pipe.
    String first = out.readLine();
    new Thread(() -> out.lines().forEach(System.out::println)).start();
    return Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
  }

  @BeforeClass
  public static void start() throws IOException {
    port = startStub();
  }

  @AfterClass
  public static void stop() {
    stubs.forEach(Process::destroy);
  }

  private String send(ViewData data) {
    return new StreamSocket(data, results::add).send();
  }

  /** Checks that the stand-in received the fields and the whole file, in the text and the chunks. */
  private void assertUploaded(String result, File audio) throws Exception {
    // Hash of the file on disk, to match the sha256 field the stub computed from the bytes it
    // decoded.
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(audio.toPath())));
    assertTrue(result, result.contains("tmp_entry_id=\"23\";filename=\"" + audio.getName() + "\";type=\"wav\";"));
    assertTrue(result, result.contains("location=\"北京\";"));
    assertTrue(result, result.endsWith("sr=\"\";speaker=\"张三\";" + "bytes=\"" + audio.length() + "\";sha256=\"" + sha + "\";"));
    // The returned result is every callback except the last joined together, and the last callback
    // is "0".
    assertEquals(result, String.join("", results.subList(0, results.size() - 1)));
    assertEquals("0", results.get(results.size() - 1));
  }

  /** A request for a file of several blocks, with a non-ASCII field and an extra one. */
  private ViewData request(File audio, int port) throws IOException {
    // 10000 bytes from a fixed seed, which SendStreamData sends as chunks of 4096, 4096 and 1808.
    byte[] bytes = new byte[10000];
    new Random(7).nextBytes(bytes);
    Files.write(audio.toPath(), bytes);
    ViewData data = new ViewData("127.0.0.1", port, audio.getPath(), "23");
    data.setLocation("北京");
    data.addExtraInfo("speaker", "张三");
    return data;
  }

  @Test
  public void uploadsFileInChunksAndHandsOnEachResult() throws Exception {
    File audio = folder.newFile("voice.wav");
    assertUploaded(send(request(audio, port)), audio);
  }

  @Test
  public void uploadsOverSSL() throws Exception {
    File audio = folder.newFile("voice.wav");
    // Passing a keystore and password makes the stub serve TLS on a port of its own.
    ViewData data = request(audio, startStub("stubs/localhost.p12", "changeit"));
    data.setSSL(true);
    assertUploaded(send(data), audio);
  }

  // Without closing the socket on the failed send, send() would wait for the stand-in's timeout.
  @Test(timeout = 10000)
  public void missingFileGivesMinusOne() {
    String result = send(new ViewData("127.0.0.1", port, new File(folder.getRoot(), "none.wav").getPath(), "23"));
    assertEquals("Error Response.", result);
    assertEquals("-1", results.get(0));
  }

  // The body comes after the headers, so it is not yet there when they have been read.
  @Test(timeout = 10000)
  public void readsContentLengthBody() throws Exception {
    // Content-Length 6 matches the two non-ASCII characters, three UTF-8 bytes each.
    try (ServerSocket server = new ServerSocket(0)) {
      new Thread(() -> {
        try (Socket socket = server.accept()) {
          OutputStream out = socket.getOutputStream();
          out.write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n".getBytes("utf-8"));
          Thread.sleep(300);
          out.write("北京".getBytes("utf-8"));
          // Reads and discards the request until the client closes, so the connection stays open
          // while the client writes.
          socket.getInputStream().transferTo(OutputStream.nullOutputStream());
        } catch (Exception e) {}
      }).start();
      assertEquals("北京", send(new ViewData("127.0.0.1", server.getLocalPort(), "stubs/sample.wav", "23")));
    }
    assertEquals(List.of("北京", "0"), results);
  }

  @Test
  public void readerGivesMinusOneWhenNoChunkFollows() {
    // A response with headers and no chunk size line yields only "-1".
    new retrieveData(results::add, new ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".getBytes()), null).run();
    assertEquals(List.of("-1"), results);
  }

  @Test
  public void closedPortGivesConnectError() throws IOException {
    int closed;
    // The port is free once the socket closes, so the connection is refused and send returns the
    // connect error text.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    assertEquals("Error Connnet .", send(new ViewData("127.0.0.1", closed, "stubs/sample.wav", "23")));
    assertEquals(List.of("-1"), results);
  }
}
