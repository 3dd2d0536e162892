package oracle.sdovis.util;

import org.w3c.dom.Node;

/**
 * Helpers for reading values out of parsed DOM documents.
 */
public class XMLDOMParser
{

  /**
   * Returns the text of an element, or null when it has none.
   */
  public static String getElementValue(Node element)
  {
    String text = element.getTextContent();
    if (text == null || text.length() == 0) return null;
    return text;
  }

}
