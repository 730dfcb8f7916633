package com.talrorel.util;

import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Creates the log of a session through log4j.
 */
public class Logger {

    /** The line separator put between the rows of a screen dump. */
    public static final String NL = System.getProperty("line.separator");

    private static final LoggerFactory FACTORY = new LoggerFactory() {
        public org.apache.log4j.Logger makeNewLoggerInstance(String name) {
            return new Log4jLogger(name);
        }
    };

    /**
     * Returns the log4j logger of the given name as a Loggable.
     *
     * @param name the logger name
     * @return the log
     */
    public static Loggable getLogger(String name) {
        return (Loggable) LogManager.getLogger(name, FACTORY);
    }
}
