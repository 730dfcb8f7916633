package com.talrorel.util;

/**
 * The log of a session, written through log4j by Log4jLogger.
 */
public interface Loggable {

    /**
     * Each method writes at the level it is named after.
     */
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void fatal(String message);

    void trace(String message);

    /**
     * The is...Enabled checks let a caller skip building a costly message.
     */
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isTraceEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();
}
