/*
 * Stand-in for the portal server's file.php, which this machine can't reach: a small HTTPS server
 * for portal.example on port 443 (the hosts file and certificate that build/resources.sh makes
 * point the app's URLs here). It serves the files put in its folder, as <source>/<id>.<ext>, with
 * that file's Content-Type and length; 401 without the session cookie it accepts; 404 for an unknown
 * file. A file of unknown length (a named pipe) is answered once it is opened, and streamed as it is
 * written.
 */
package com.obveren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal implements AutoCloseable {
  private static final Map<String, String> TYPES = Map.of("pdf", "application/pdf", "html", "text/html",
      "json", "application/json", "mp4", "video/mp4", "webm", "video/webm", "txt", "text/plain");
  public final File folder;
  private final String session;
  private final HttpsServer server;

  /** Serves file.php to requests that carry the cookie session ("name=value"). */
  public Portal(String session) throws Exception {
    this.session = session;
    folder = Files.createTempDirectory("portal").toFile();
    char[] password = "portal".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/portal.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("portal.example"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/app/file.php", this::file);
    server.start();
  }

  /** The file the portal serves for source and id, named with its extension (e.g. "pdf"). */
  public File file(String source, int id, String extension) {
    File dir = new File(folder, source);
    dir.mkdirs();
    return new File(dir, id + "." + extension);
  }

  private void file(HttpExchange exchange) throws IOException {
    try (exchange) {
      Map<String, String> query = new HashMap<>();
      for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
        query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
      }
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !Arrays.asList(cookie.split(";\\s*")).contains(session)) {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      String id = query.get("id");
      File[] found = new File(folder, String.valueOf(query.get("source"))).listFiles(
          (dir, name) -> id != null && !id.contains(".") && name.startsWith(id + "."));
      if (found == null || found.length == 0) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      String name = found[0].getName();
      try (InputStream in = new FileInputStream(found[0])) {
        exchange.getResponseHeaders().set("Content-Type",
            TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
        // Length 0 makes the response chunked, for a file whose length is not known yet.
        exchange.sendResponseHeaders(200, found[0].isFile() ? found[0].length() : 0);
        in.transferTo(exchange.getResponseBody());
      }
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
