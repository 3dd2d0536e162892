package oracle.mapviewer.proxy;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.XMLDOMParser;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the allow-list from mapViewerConfig.xml, keyed by "host" or "host:port", with the parsed
 * entry URL as the value.
 */
class ProxyConfig
{

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);
  
  private Hashtable proxyEnabledHosts=new Hashtable(); //hosts/domains that are enabled in the config file.
    
  public ProxyConfig(String webRoot)
  {
    log.log(Level.FINER, "Reading proxy servlet security settings.");
    // A trailing separator is needed so the WEB-INF path below concatenates correctly.
    if (webRoot != null && !webRoot.endsWith(File.separator))
      webRoot = webRoot + File.separator;

    //read settings in /web/WEB-INF/conf/mapViewerConfig.xml; without a web root there is none to read
    String configFile = webRoot == null ? null : webRoot + "WEB-INF" + File.separator + "conf" + File.separator + "mapViewerConfig.xml";
    loadConfigFile(configFile); 
    
  }

  /**
   * Checks that urlString is a valid URL and is accessible through
   * proxy servlet (based on proxy enabled hosts defined in mapViewerConfig.xml config file)
   * @param urlString - String to be validated.
   * @return - true if it is a valid url enabled in configuration.
   * @throws MalformedURLException - if not valid url.
   **/
  protected boolean proxyIsAllowed(String urlString) throws MalformedURLException 
  {
    // A MalformedURLException propagates to the caller, which treats it as not allowed.
    URL url = new URL(urlString);

    //Get allowed url based on the incoming url's host name for checking port and scheme
    URL allowedURL = (URL)(proxyEnabledHosts.get(url.getHost()));
    // An entry for the bare host wins over one for host:port. A request without an explicit port
    // looks up "host:-1", which never matches, because keys get a port only when it is above 0.
    if(allowedURL == null)  //if there is no value stored for the provided host, try host+port
    {
      allowedURL = (URL)(proxyEnabledHosts.get(url.getHost() + ":" + url.getPort()));
    }
    
    if (allowedURL!=null)
    {
      //check that both urls have same scheme (http, https, ftp, ...)
      if (allowedURL.getProtocol().equals(url.getProtocol()))
      {
        //check that incoming url contains the allowed path as its start
        //and does not step out of it through parent directory segments
        if (containsParentSegment(url.getPath())) return false;
        // An entry with no path has the path "", so any request path passes this check.
        if (url.getPath().startsWith(allowedURL.getPath()) == false) return false;
        // The allowed path must end at a "/", so "/maps" allows "/maps/tile" but not "/mapsx".
        String rest = url.getPath().substring(allowedURL.getPath().length());
        if (!allowedURL.getPath().endsWith("/") && rest.length() > 0 && !rest.startsWith("/")) return false;

        boolean portChecking=false;
        if (allowedURL.getPath().trim().length() > 0 || allowedURL.getPort() > 0)
        {
          portChecking = true;
        }
        
        return (!portChecking || allowedURL.getPort() == url.getPort());               
      }
    }
    
    return false;
  }

  //checks whether a url path contains a ".." segment, plain or percent-encoded
  private static boolean containsParentSegment(String path)
  {
    if (path == null) return false;
    // Lowercasing lets %2E and %2e be caught alike, and encoded or back slashes count as
    // separators. For example, "/a/%2E%2E/b" becomes "/a/../b", which has a ".." segment.
    String p = path.toLowerCase().replace("%2e", ".").replace("%2f", "/")
                   .replace("%5c", "/").replace('\\', '/');
    String[] segments = p.split("/");
    for (int i = 0; i < segments.length; i++)
    {
      if ("..".equals(segments[i])) return true;
    }
    return false;
  }

  private void loadConfigFile(String configFile)
  {

    Document configDocument;
    //load configuration file
    if (configFile != null && configFile.length() > 0)
    {
      configDocument = parseConfigFile(configFile);
    }
    else
    {
      return;
    }

    try
    {
    
      // Only the first proxy_enabled_hosts element is read, and its text is a comma-separated
      // list.
      NodeList proxyEnabledHostsNode = configDocument.getElementsByTagName("proxy_enabled_hosts");
      if (proxyEnabledHostsNode!=null && proxyEnabledHostsNode.getLength()>0)
      {
        Node proxyEnabledHostsElement = proxyEnabledHostsNode.item(0);
        if (proxyEnabledHostsElement!=null)
        {
          String proxyEnabledHostsList = XMLDOMParser.getElementValue(proxyEnabledHostsElement);
          if (proxyEnabledHostsList!=null && proxyEnabledHostsList.trim().length()>0)
          {
            String proxyHosts[] = proxyEnabledHostsList.split(",");
            String proxiedHost;
            URL proxiedHostURL;
            for (int i=0; i<proxyHosts.length; i++)
            {
              //store delegated hosts/domains in Hashtable, either host alone ("host.example") or host with port ("host.example:7001")
              if (proxyHosts[i]!=null && proxyHosts[i].trim().length()>0)
              {
                proxiedHostURL = getURL(proxyHosts[i].trim());
                if(proxiedHostURL!=null)
                {
                  proxiedHost = proxiedHostURL.getHost();
                  if(proxiedHostURL.getPort() > 0)
                    proxiedHost += ":" + proxiedHostURL.getPort();
                  // A later entry with the same key replaces the earlier one.
                  proxyEnabledHosts.put(proxiedHost, proxiedHostURL);
                }
              }
            }
          } 
        }
      }
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, ex.getMessage(), ex);
      log.warning("Error parsing config file (" + configFile
                    + ") when reading proxy servlet security settings.");
    }

  }

  private Document parseConfigFile(String configFile)
  {

    Document d = null;
    DOMParser parser = new DOMParser();

    Reader configReader = null;
    try
    {
      // FileReader decodes the file with the platform default charset.
      configReader = new FileReader(configFile);
      parser.setErrorStream(System.err);
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.parse(configReader);
      d = parser.getDocument();
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "error parsing config file.", ex);
    }
    finally
    {
      try
      {
        configReader.close();
      }
      catch (Exception ex)
      {}
    }

    return d;
  }
  
  private URL getURL(String proxyEntry)
  {
    try
    { 
      if(proxyEntry.startsWith("http://") || proxyEntry.startsWith("https://"))
      {
        return new URL(proxyEntry);
      }
      else
      {
        return new URL("http://" + proxyEntry);   
      }
    }
    catch(MalformedURLException e)
    {
      log.log(Level.WARNING, "Invalid proxy enabled host:" + proxyEntry);
      return null;
    }
  }

}
