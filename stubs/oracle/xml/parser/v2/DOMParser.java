// Stand-in for the DOM parser of an outside vendor's XML library, which may not be fetched.
// It has only the members that ProxyConfig calls and hands the parsing on to the JDK's DOM parser.
package oracle.xml.parser.v2;

import java.io.PrintStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser
{

  private PrintStream errorStream = System.err;
  private int validationMode = 0;
  private boolean preserveWhitespace = true;
  private boolean warnings = false;
  private Document document = null;

  public void setErrorStream(PrintStream errorStream)
  {
    this.errorStream = errorStream;
  }

  //0 means no validation
  public void setValidationMode(int validationMode)
  {
    this.validationMode = validationMode;
  }

  public void setPreserveWhitespace(boolean preserveWhitespace)
  {
    this.preserveWhitespace = preserveWhitespace;
  }

  public void showWarnings(boolean warnings)
  {
    this.warnings = warnings;
  }

  public void parse(Reader reader) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validationMode != 0);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new ErrorHandler()
    {
      public void warning(SAXParseException e)
      {
        if (warnings) errorStream.println("Warning: " + e.getMessage());
      }

      public void error(SAXParseException e)
      {
        errorStream.println("Error: " + e.getMessage());
      }

      public void fatalError(SAXParseException e) throws SAXException
      {
        throw e;
      }
    });
    document = builder.parse(new InputSource(reader));
    if (!preserveWhitespace) dropWhitespace(document);
  }

  public Document getDocument()
  {
    return document;
  }

  //removes the whitespace-only text nodes below the given node
  private static void dropWhitespace(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
        node.removeChild(child);
      else
        dropWhitespace(child);
      child = next;
    }
  }

}
