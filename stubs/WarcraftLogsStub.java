// A stand-in for the statistics site www.warcraftlogs.com, which these machines cannot reach.
// Run: java stubs/WarcraftLogsStub.java PORT KEYSTORE DATA
// It listens on the loopback PORT as the HTTPS proxy of the JDK's https.proxyHost/https.proxyPort
// settings, answers the CONNECT, speaks TLS with the key in KEYSTORE (password changeit) and serves
// statistics table pages computed from DATA: one parse a line, tab-separated, as
// role, boss id, difficulty id, class, spec, item level, amount.

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WarcraftLogsStub {

  private static final Pattern PATH = Pattern.compile("/en/statistics/table/(dps|hps)/\\d+/(\\d+)/(\\d+)"
      + "/25/1/(\\d+)/1/14/0/(DPS|Healers|Tanks)/Any/All/normalized/scaled/0/-1/\\?keystone=15");

  private static final String HEAD = """
      <html>
      <body>
      <table class="summary-table dataTable">
      <thead>
      <tr>
      <th>Rank</th>
      <th>Class and spec</th>
      <th>Item level</th>
      <th>
      %s percentile
      </th>
      <th>
      Parses
      </th>
      <th>
      Median
      </th>
      </tr>
      </thead>
      <tbody>
      """;

  private static final String ROW = """
      <tr>
      <td class="rank">%d</td>
      <td><span class="%s">%s</span> <span>%s</span></td>
      <td class="ilvl">%s</td>
      <td class="amount">
      %s
      </td>
      <td class="parses">
      %d
      </td><td class="median">
      %s
      </td>
      </tr>
      """;

  private static final String TAIL = """
      </tbody>
      </table>
      <script>
      </script>
      </body>
      </html>
      """;

  private static List<String[]> parses;

  public static void main(String[] args) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[1])) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    SSLSocketFactory factory = tls.getSocketFactory();

    parses = new ArrayList<>();
    for (String line : Files.readAllLines(Path.of(args[2]))) {
      if (!line.isBlank()) {
        parses.add(line.split("\t"));
      }
    }

    int port = Integer.parseInt(args[0]);
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("Listening on " + port);
      while (true) {
        try (Socket plain = server.accept()) {
          // The CONNECT target is read and discarded. A real proxy opens a tunnel to the host the
          // request names, but here every host name reaches this server's own TLS endpoint.
          readHead(plain.getInputStream());
          plain.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes());
          SSLSocket socket = (SSLSocket) factory.createSocket(plain, null, port, false);
          socket.setUseClientMode(false);
          String[] request = readHead(socket.getInputStream()).split(" ");
          Matcher m = PATH.matcher(request.length > 1 ? request[1] : "");
          boolean found = m.matches() && m.group(1).equals(m.group(5).equals("Healers") ? "hps" : "dps");
          byte[] body = (found ? page(m.group(5), m.group(2), m.group(3), Integer.parseInt(m.group(4)))
              : "Not found\n").getBytes(StandardCharsets.UTF_8);
          OutputStream out = socket.getOutputStream();
          out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/html"
              + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
          out.write(body);
          out.flush();
          // Only one request is answered per connection, and the response always says Connection:
          // close, so a client cannot reuse the tunnel the way it can with a server that keeps
          // connections alive.
          socket.close();
        } catch (IOException e) {
          System.err.println("Connection failed: " + e);
        }
      }
    }
  }

  /**
   * Reads a request's head up to the blank line and returns its first line.
   */
  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1) {
      head.write(b);
      if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
        break;
      }
    }
    return head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
  }

  /**
   * One row per class, spec and item level among the parses of role, boss and difficulty.
   */
  private static String page(String role, String boss, String difficulty, int percentile) {
    Map<String, List<Double>> groups = new TreeMap<>();
    for (String[] p : parses) {
      if (p[0].equals(role) && p[1].equals(boss) && p[2].equals(difficulty)) {
        groups.computeIfAbsent(p[3] + "\t" + p[4] + "\t" + p[5], k -> new ArrayList<>())
            .add(Double.parseDouble(p[6]));
      }
    }
    StringBuilder page = new StringBuilder(HEAD.formatted(percentile));
    int rank = 0;
    for (Map.Entry<String, List<Double>> group : groups.entrySet()) {
      String[] key = group.getKey().split("\t");
      List<Double> amounts = group.getValue();
      Collections.sort(amounts);
      page.append(ROW.formatted(++rank, key[0].replace(" ", ""), key[0], key[1], key[2],
          rank(amounts, percentile), amounts.size(), rank(amounts, 50)));
    }
    return page.append(TAIL).toString();
  }

  /**
   * The nearest-rank percentile of sorted amounts, written like 12,345.6.
   */
  private static String rank(List<Double> sorted, int percentile) {
    int rank = Math.max(1, (int) Math.ceil(percentile / 100.0 * sorted.size()));
    return String.format(Locale.US, "%,.1f", sorted.get(rank - 1));
  }
}
