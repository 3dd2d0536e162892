package oracle.mapviewer.share.util;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the map server, one for each
 * <code>LoggerEnum</code> constant.
 */
public class LogFactory
{

  public enum LoggerEnum
  {
    MAPVIEWER("oracle.mapviewer");

    private final String loggerName;

    LoggerEnum(String loggerName)
    {
      this.loggerName = loggerName;
    }
  }

  public static Logger getLogger(LoggerEnum logger)
  {
    return Logger.getLogger(logger.loggerName);
  }

}
