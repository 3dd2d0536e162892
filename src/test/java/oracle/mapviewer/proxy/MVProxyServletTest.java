/*
 * Tests the proxy servlet end to end. Each test writes an allow-list under a temporary web root,
 * starts the web app in embedded Jetty with servlet init parameters, and sends requests through it
 * with the JDK HttpClient. A JDK HttpServer acts as the remote target and records in lastRequest
 * what the servlet forwarded. startRemote runs before each test, so remoteHost is known when the
 * allow-list is written, and start must run before get or send because it sets proxyUrl.
 */
package oracle.mapviewer.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job: the web app from src/main/webapp in embedded Jetty, against a remote
 * target (and, for the web proxy, a proxy) served by the JDK's HttpServer.
 */
public class MVProxyServletTest
{

  /**
   * Each test gets a fresh web root, so allow-lists and override.xml never carry over between
   * tests; newFile fails on an existing name, so start can run only once per test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer remote;
  private String remoteHost;
  private String lastRequest; //method, URI and body that the remote received
  private Server jetty;
  private String proxyUrl;

  @Before
  public void startRemote() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back from getAddress.
    remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    remote.createContext("/", exchange ->
    {
      // An empty body leaves a trailing space, which is why GET expectations end in a space.
      lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      byte[] body = "remote answer".getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      // /moved redirects to this server under a host name that is not on the allow-list
      boolean moved = exchange.getRequestURI().getPath().equals("/moved");
      if (moved) exchange.getResponseHeaders().set("Location", "http://localhost:" + remote.getAddress().getPort() + "/x");
      // The status is 302 only for /moved and 200 otherwise, and the length is always that of
      // "remote answer".
      exchange.sendResponseHeaders(moved ? 302 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    remote.start();
    remoteHost = "127.0.0.1:" + remote.getAddress().getPort();
  }

  @After
  public void stop() throws Exception
  {
    // Jetty is null when a test fails before start is called.
    if (jetty != null) jetty.stop();
    remote.stop(0);
  }

  //writes the allow-list under the temporary web root and returns that root
  private String writeAllowList(String hosts) throws Exception
  {
    // A second call overwrites the same WEB-INF/conf/mapViewerConfig.xml, which the reload test
    // relies on.
    File conf = new File(tmp.getRoot(), "WEB-INF/conf");
    conf.mkdirs();
    Files.writeString(new File(conf, "mapViewerConfig.xml").toPath(),
        "<config><proxy_enabled_hosts>" + hosts + "</proxy_enabled_hosts></config>");
    return tmp.getRoot().getPath();
  }

  //starts the web app with the servlet's init parameters (name, value, ...) set by an override descriptor
  private void start(String... initParams) throws Exception
  {
    WebAppContext app = new WebAppContext("src/main/webapp", "/");
    app.setParentLoaderPriority(true);
    String params = "";
    // Arguments come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on initParams[i + 1].
    for (int i = 0; i < initParams.length; i += 2)
    {
      params += "<init-param><param-name>" + initParams[i] + "</param-name><param-value>"
                + initParams[i + 1] + "</param-value></init-param>";
    }
    File override = tmp.newFile("override.xml");
    Files.writeString(override.toPath(), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
        + "<servlet><servlet-name>mvproxy</servlet-name>" + params + "</servlet></web-app>");
    // The override adds these init-params to the servlet named mvproxy without replacing the rest
    // of the web app's descriptor.
    app.addOverrideDescriptor(override.getPath());
    jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    jetty.setHandler(app);
    jetty.start();
    // The connector was bound to port 0, so the real port is known only after jetty.start.
    proxyUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/mvproxy";
  }

  private HttpResponse<String> send(HttpRequest.Builder request) throws Exception
  {
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private String get(String query) throws Exception
  {
    return send(HttpRequest.newBuilder(URI.create(proxyUrl + query))).body();
  }

  @Test
  public void forwardsGetParametersAndReturnsRemoteAnswer() throws Exception
  {
    start("web_root_path", writeAllowList(remoteHost + ", 127.0.0.1:1"));
    HttpResponse<String> response = send(HttpRequest.newBuilder(
        URI.create(proxyUrl + "?rtarget=http://" + remoteHost + "/maps&a=1&b=x%20y")));
    // b=x%20y arrives as x+y, so the servlet re-encodes the decoded parameters form-style in their
    // original order.
    assertEquals("GET /maps?a=1&b=x+y ", lastRequest);
    assertEquals("remote answer", response.body());
    assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    // a remote that cannot be reached gives an error document
    assertTrue(get("?rtarget=http://127.0.0.1:1/").contains("<oms_error> Request to the remote target URL"));
  }

  @Test
  public void forwardsPostFormAsBody() throws Exception
  {
    start("web_root_path", writeAllowList(remoteHost));
    HttpResponse<String> response = send(HttpRequest.newBuilder(
        URI.create(proxyUrl + "?rtarget=http://" + remoteHost + "/maps"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("a=1&b=x+y")));
    assertEquals("POST /maps a=1&b=x+y", lastRequest);
    assertEquals("remote answer", response.body());
  }

  @Test
  public void refusesTargetOffAllowListWithEscapedName() throws Exception
  {
    start("web_root_path", writeAllowList(remoteHost));
    // Port 1 is not listed, and the %3Cb%3E in the path comes back as &lt;b&gt; in the error text.
    String body = get("?rtarget=http://127.0.0.1:1/%3Cb%3E");
    assertTrue(body, body.endsWith("<oms_error> Requests are not allowed to be sent to this remote target URL"
        + " via proxy servlet. (http://127.0.0.1:1/&lt;b&gt;)</oms_error>"));
    assertNull(lastRequest);
    // a redirect is not followed
    get("?rtarget=http://" + remoteHost + "/moved");
    // Only /moved reaches the remote, never /x, and a "?" is appended even without parameters.
    assertEquals("GET /moved? ", lastRequest);
  }

  @Test
  public void rejectsMissingOrNonHttpTarget() throws Exception
  {
    start();
    String error = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?> <oms_error> Parameter rtarget is empty or not valid.</oms_error>";
    // A missing rtarget and an ftp scheme give the same error document.
    assertEquals(error, get(""));
    assertEquals(error, get("?rtarget=ftp://" + remoteHost + "/"));
  }

  @Test
  public void readsAllowListUnderWebRootAgainOnLoadConfig() throws Exception
  {
    start("web_root_path", writeAllowList("127.0.0.1:1"));
    String query = "?rtarget=http://" + remoteHost + "/maps";
    assertTrue(get(query).contains("not allowed"));
    writeAllowList("127.0.0.1:1, " + remoteHost);
    // The static loadConfig rereads the allow-list from the web root, so the new entry takes
    // effect without restarting Jetty.
    MVProxyServlet.loadConfig();
    assertEquals("remote answer", get(query));
  }

  @Test
  public void readsShippedAllowListUnderRealPathWithoutWebRoot() throws Exception
  {
    start();
    // Without web_root_path the allow-list shipped under src/main/webapp is read, which lists
    // localhost:8000 but not port 8001.
    assertFalse(get("?rtarget=http://localhost:8000/").contains("not allowed"));
    assertTrue(get("?rtarget=http://localhost:8001/").contains("not allowed"));
  }

  @Test
  public void sendsRequestsThroughWebProxy() throws Exception
  {
    Properties saved = System.getProperties();
    try
    {
      // the remote server plays the web proxy and sees the absolute URL it is asked for
      start("web_root_path", writeAllowList("remote.example"),
            "web_proxy_host", "127.0.0.1", "web_proxy_port", "" + remote.getAddress().getPort());
      assertEquals("remote answer", get("?rtarget=http://remote.example/maps&a=1"));
      // The request line carries the absolute URL, so it went through the web proxy rather than to
      // remote.example directly.
      assertEquals("GET http://remote.example/maps?a=1 ", lastRequest);
    }
    finally
    {
      System.setProperties(saved);
    }
  }

}
