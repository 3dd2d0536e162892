package oracle.mapviewer.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.mapserver.core.OMSException;

/**
 * The <code>MVProxyServlet</code> class is a proxy
 * servlet. Requests are forwarded to the remote target
 * URL given in the <code>rtarget</code> parameter, with the
 * remaining request parameters passed on as http form
 * parameters. The output of <code>MVProxyServlet</code>
 * is the output returned by the remote target.
 */
public class MVProxyServlet extends HttpServlet 
{

  private static final String XML_CTYPE =  "text/xml;charset=UTF-8";

  String httpProxyHost;
  String httpProxyPort;

  private static ProxyConfig proxyConfig = null;
  private static String webRootPath = null;  

  public void init(ServletConfig sc) throws ServletException
  {    
    super.init(sc);    
    httpProxyHost=sc.getInitParameter("web_proxy_host");
    httpProxyPort=sc.getInitParameter("web_proxy_port");
        
    // The proxy is configured only when both init parameters are present and the host is longer
    // than 4 characters. These properties are JVM-wide, so every URL connection in the process
    // sees them.
    if (httpProxyHost!=null && httpProxyPort!=null && httpProxyHost.length()>4)
    {
      // The new Properties object holds just the three proxy entries. The previous system
      // properties stay reachable as its defaults.
      Properties systemProperties = new Properties(System.getProperties());
      systemProperties.put("proxySet", "true");
      systemProperties.put("proxyHost", httpProxyHost);
      systemProperties.put("proxyPort", httpProxyPort);
      System.setProperties(systemProperties);
    }
    
    //try to get web_root_path property from the servlet configuration,
    //otherwise use the real path of the web root
    webRootPath=  sc.getInitParameter("web_root_path");    
    // If web_root_path is missing or empty, the context's real path is used instead. That can be
    // null when the application is not deployed from an expanded directory.
    if (webRootPath == null || webRootPath.length()==0)
    {
       webRootPath = sc.getServletContext().getRealPath("/");
    }

    // This replaces the static proxyConfig, which is shared by every instance of this servlet.
    loadConfig();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
             throws ServletException, IOException
  {
    process(request, response, true);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
             throws IOException, ServletException
  {
    process(request, response, false);
  }

  public void process(HttpServletRequest request, HttpServletResponse response, boolean isGet)
             throws IOException, ServletException
  {   
    //check that proxyConfig was initialized correctly..
    if (proxyConfig == null)
    {
      // proxyConfig stays null until init has run loadConfig.
      reportError(response,"Proxy servlet is not ready. Please try again later.");
      return;  
    }
   
    //set client encoding
    request.setCharacterEncoding("UTF-8");
    
    //parse remote target URL (rtarget)
    String rtarget=request.getParameter("rtarget");

    //validate remote target URL.
    if (urlIsValid(rtarget) == false)
    {
      reportError(response,"Parameter rtarget is empty or not valid.");
      return;
    }
    
    //ensure that proxy request to rtarget URL is allowed
    if (urlAllowed(rtarget) == false)
    {
      // reportError escapes the echoed rtarget, so its text cannot break the XML error document.
      reportError(response,"Requests are not allowed to be sent to this remote target URL via proxy servlet. (" + rtarget + ")");
      return;
    }
       
    //parse rest of URL parameters (keys and values)    
    Enumeration e=request.getParameterNames();
    String params="";
    while (e.hasMoreElements())
    {
      String paramName=(String) e.nextElement();
      // The name check ignores case, so "RTARGET" is not forwarded either.
      if ("rtarget".equalsIgnoreCase(paramName)) continue;
      String value= request.getParameter(paramName);       
      if (params.length()>0)
      {
        params+="&";    
      }
      // Only the first value of each parameter is sent, and names are not encoded. For example,
      // a=1 and b="x y" become "a=1&b=x+y".
      params+=paramName+"="+URLEncoder.encode(value,"UTF-8");    
    }  

    PrintWriter pw = null;
    BufferedInputStream vbis = null;
    byte[] xml = null;
    String ctype=null;
    //call remote target servlet
    try
    {   
      //build url to be invoked at remote host
      String urlTargetString=rtarget;  
      if (isGet==true)
      {
        // For GET, "?" (or "&" when rtarget has a query already) is appended even when params is empty.
        urlTargetString+=(rtarget.indexOf('?') < 0 ? "?" : "&")+params;      
      }
      URL targetURL=new URL(urlTargetString);
      HttpURLConnection targetConn= (HttpURLConnection) targetURL.openConnection();
      // A redirect is not followed, as its target was never checked against the allow-list.
      targetConn.setInstanceFollowRedirects(false);

      if (isGet)
      {
        targetConn.connect();
      }
      else
      {
        targetConn.setDoOutput(true);    
        pw = new PrintWriter(targetConn.getOutputStream());
        //setting parameters of request (outputstream)
        pw.print(params);
        pw.flush();
        pw.close();
        pw=null;
      }      
      // The remote content type is kept so it can be passed on to the client.
      ctype = targetConn.getContentType();    
      vbis = new BufferedInputStream(targetConn.getInputStream());
      ByteArrayOutputStream vbos = null;     
      int n = 0;
      
      try 
      {
        //append buffer bytes into memory output 
        //stream until we receive everything from the inputstream (data)
        vbos = new ByteArrayOutputStream();    
        byte[] buf = new byte[2048];
        while ((n=vbis.read(buf)) > 0) 
        {   
            vbos.write(buf, 0, n);            
        } 
        vbos.close();
      } 
      catch (IOException ioe)
      {
         // Should not happen 
         throw new OMSException(ioe);
      }
      
      //store result of HTTP request in xml byte array
      xml = vbos.toByteArray();
      vbis.close();
      vbis=null;              
    }    
    catch (Exception ex)
    {      
      // A failure is reported to the client, and xml stays null, so nothing more is written below.
      ex.printStackTrace();
      reportError(response,"Request to the remote target URL via proxy servlet failed. (" + rtarget + ")");
    }
    finally
    {
      try
      {
        if (vbis!=null) vbis.close();
        if (pw!=null) pw.close();      
      }
      catch (IOException ioe)
      {
        //this will probably never happen..
        throw ioe;
      }
    }

    ServletOutputStream ost = null;
    /* Write xml bytes into output stream */
    try 
    {
      // An empty remote body produces an empty response. The charset is declared as UTF-8 unless
      // the remote type names its own.
      if (xml!=null && xml.length>0)
      {
        response.setContentType(ctype);
        if (ctype == null || ctype.toLowerCase().indexOf("charset=") < 0)
          response.setCharacterEncoding("UTF-8");
        ost = response.getOutputStream();
        ost.write(xml);   
      }
    }
    catch (IOException ioe) 
    {
      //no code here, and that is ok..
    }
    finally
    {
      try
      {
        if (ost!=null) ost.close();
      }
      catch (Exception ee)
      {
      }
    }
  }

  //rtarget will be only allowed if it doesn't attempt to
  //make requests to other hosts and ports that are not allowed
  //to be accessed via the proxy servlet.
  private boolean urlAllowed(String urlString)
  {
      try
      {
        // A target that does not parse as a URL counts as not allowed.
        return proxyConfig.proxyIsAllowed(urlString);
      }
      catch (MalformedURLException mue)
      {
        return false;
      }
  }
  
  public static void loadConfig() 
  {
    proxyConfig = new ProxyConfig(webRootPath);   
  }

  private boolean urlIsValid(String urlString)
  {
    if (urlString==null) return false;
    urlString=urlString.trim();
    // Only the trimmed copy is checked here. The caller goes on using the value as received.
    if (urlString.length()<4) return false;
    if (urlString.startsWith("http://")==false && urlString.startsWith("https://")==false) return false;
    return true;    
  }

  private static void reportError(HttpServletResponse response, String errorMessage)
  {
    PrintWriter res;    
    try
    {
      response.setContentType(XML_CTYPE);  
      res = response.getWriter();
      res.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> <oms_error> "+escapeXml(errorMessage)+"</oms_error>");
      res.close();
    }
    catch (Exception ex)
    {
       ex.printStackTrace(System.err);
    }
  }

  //escape markup characters so that request data cannot inject XML into the error response
  private static String escapeXml(String text)
  {
    if (text == null) return null;
    // "&" is replaced first so the entities added afterwards are not escaped again. For example,
    // "a<b&c" becomes "a&lt;b&amp;c".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

}
