package oracle.mapviewer.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of proxyIsAllowed that the refusals and the allow-list rest on.
 */
public class ProxyConfigTest
{

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ProxyConfig config(String configText) throws Exception
  {
    File conf = new File(tmp.getRoot(), "WEB-INF/conf");
    conf.mkdirs();
    Files.writeString(new File(conf, "mapViewerConfig.xml").toPath(), configText);
    return new ProxyConfig(tmp.getRoot().getPath());
  }

  @Test
  public void allowsOnlyListedHostsPortsSchemesAndPaths() throws Exception
  {
    ProxyConfig config = config("<config>\n  <proxy_enabled_hosts>\n    a.example, b.example:7001,\n"
        + "    https://c.example/maps\n  </proxy_enabled_hosts>\n</config>");
    // a host alone allows any port
    assertTrue(config.proxyIsAllowed("http://a.example/x"));
    assertTrue(config.proxyIsAllowed("http://a.example:9999/x"));
    // host:port allows that port only
    assertTrue(config.proxyIsAllowed("http://b.example:7001/x"));
    assertFalse(config.proxyIsAllowed("http://b.example:7002/x"));
    assertFalse(config.proxyIsAllowed("http://b.example/x"));
    assertFalse(config.proxyIsAllowed("http://d.example/x"));
    // the scheme must match
    assertFalse(config.proxyIsAllowed("https://a.example/x"));
    // a listed path allows URLs under it, without an explicit port
    assertTrue(config.proxyIsAllowed("https://c.example/maps/tile"));
    assertFalse(config.proxyIsAllowed("https://c.example/other"));
    assertFalse(config.proxyIsAllowed("https://c.example/mapsx"));
    assertFalse(config.proxyIsAllowed("https://c.example:443/maps/tile"));
    // parent segments, plain, percent-encoded or with backslashes
    assertFalse(config.proxyIsAllowed("http://a.example/x/../y"));
    assertFalse(config.proxyIsAllowed("https://c.example/maps/%2E%2e/secret"));
    assertFalse(config.proxyIsAllowed("https://c.example/maps/..%5Csecret"));
    assertFalse(config.proxyIsAllowed("https://c.example/maps\\..\\secret"));
    assertThrows(MalformedURLException.class, () -> config.proxyIsAllowed("http://a.example:port/"));
  }

  @Test
  public void missingOrMalformedConfigAllowsNothing() throws Exception
  {
    assertFalse(new ProxyConfig(tmp.getRoot().getPath()).proxyIsAllowed("http://a.example/"));
    // no web root, as when the web app is not deployed from a folder
    assertFalse(new ProxyConfig(null).proxyIsAllowed("http://a.example/"));
    assertFalse(config("<config><proxy_enabled_hosts>a.example</config>").proxyIsAllowed("http://a.example/"));
  }

}
