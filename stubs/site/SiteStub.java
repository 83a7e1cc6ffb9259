/*
 * Stand-in for the two servers the app talks to and that can't be had here: the site
 * https://www.coinprices.example and the download host https://www.app.example. The app keeps its
 * URLs; the JVM's https.proxyHost and https.proxyPort send them here. The stub answers CONNECT and
 * speaks TLS with the key in javax.net.ssl.trustStore, which the run trusts. It serves only what
 * the app calls, from the data folder it is given (404 for anything missing):
 *   GET  /coin-api/v1/coins/<id>               coins/<id>.json
 *   POST <apiBase>/v1/alerts/inbox {endpoint}  inbox/<endpoint, URL-encoded>.json
 *   GET  /app/android/<name>.apk               apk/<name>.apk
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {
  private static final Pattern ENDPOINT = Pattern.compile("\"endpoint\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  private SiteStub() {}

  /** Serves the data folder and points the JVM's HTTPS proxy setting at this stub. */
  public static void start(File data) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);

    InetAddress loopback = InetAddress.getLoopbackAddress();
    HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> answer(exchange, data));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();

    ServerSocket proxy = new ServerSocket(0, 50, loopback);
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Socket client = proxy.accept();
          new Thread(() -> tunnel(client, new InetSocketAddress(loopback, server.getAddress().getPort()))).start();
        } catch (IOException e) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
    System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
  }

  private static void answer(HttpExchange exchange, File data) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    File file = null;
    if (method.equals("GET") && path.matches("/coin-api/v1/coins/[^/]+")) {
      file = new File(data, "coins/" + path.substring(path.lastIndexOf('/') + 1) + ".json");
    } else if (method.equals("GET") && path.matches("/app/android/[^/]+\\.apk")) {
      file = new File(data, "apk/" + path.substring(path.lastIndexOf('/') + 1));
    } else if (method.equals("POST") && path.endsWith("/v1/alerts/inbox")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher endpoint = ENDPOINT.matcher(body);
      if (endpoint.find()) {
        String name = endpoint.group(1).replaceAll("\\\\(.)", "$1");
        file = new File(data, "inbox/" + URLEncoder.encode(name, StandardCharsets.UTF_8) + ".json");
      }
    }
    if (file == null || !file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    boolean apk = file.getName().endsWith(".apk");
    exchange.getResponseHeaders().set("content-type", apk ? "application/vnd.android.package-archive" : "application/json");
    // Packages are streamed without a declared length, as a download host may do.
    exchange.sendResponseHeaders(200, apk ? 0 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Answers one CONNECT and then passes the bytes both ways between the client and the server. */
  private static void tunnel(Socket client, InetSocketAddress server) {
    try (client; Socket upstream = new Socket(server.getAddress(), server.getPort())) {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) return;
        head.append((char) b);
      }
      OutputStream out = client.getOutputStream();
      if (!head.toString().startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\ncontent-length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      Thread back = new Thread(() -> {
        try {
          upstream.getInputStream().transferTo(out);
          client.shutdownOutput();
        } catch (IOException ignored) {
        }
      });
      back.start();
      in.transferTo(upstream.getOutputStream());
      upstream.shutdownOutput();
      back.join();
    } catch (IOException | InterruptedException ignored) {
    }
  }
}
