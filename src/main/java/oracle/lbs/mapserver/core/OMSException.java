package oracle.lbs.mapserver.core;

/**
 * The <code>OMSException</code> class is the exception raised by the map server
 * for a failure that it wraps.
 */
public class OMSException extends Exception
{

  public OMSException(Throwable cause)
  {
    super(cause);
  }

}
