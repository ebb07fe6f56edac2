package nnp;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens an HTTPS connection to one URL. Proxy and trust store come from the JDK's standard
 * settings.
 */
public class HttpsClient {

  private String urlString;

  public HttpsClient(String urlString) {
    this.urlString = urlString;
  }

  public HttpsURLConnection getConnection() throws IOException {
    return (HttpsURLConnection) new URL(urlString).openConnection();
  }
}
