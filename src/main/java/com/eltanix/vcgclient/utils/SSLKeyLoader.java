/*
 * Builds a new TLS context on each call, reading the keystore from disk again, and returns a
 * socket already connected to ip and port.
 */
package com.eltanix.vcgclient.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes SSL sockets that trust the certificates in the keystore named by the KEYSTORE and
 * KEYSTOREPASS settings of client.properties.
 */
public class SSLKeyLoader {

  public static Socket getSSLSocket(String ip, int port) throws IOException {
    ConfigurationUtils config = ConfigurationUtils.getInstance();
    // A missing KEYSTORE setting leaves an empty path, which FileInputStream rejects with
    // FileNotFoundException, an IOException.
    try (FileInputStream in = new FileInputStream(config.getProperty("KEYSTORE", ""))) {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(in, config.getProperty("KEYSTOREPASS", "").toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      SSLContext context = SSLContext.getInstance("TLS");
      // No key managers, so the client presents no certificate of its own.
      context.init(null, tmf.getTrustManagers(), null);
      return context.getSocketFactory().createSocket(ip, port);
    } catch (GeneralSecurityException e) {
      // Keystore and TLS setup failures reach the caller as IOException, the same type as
      // connection errors.
      throw new IOException("Cannot load the keystore.", e);
    }
  }
}
