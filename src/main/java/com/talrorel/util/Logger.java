package com.talrorel.util;

import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Creates the log of a session through log4j.
 */
public class Logger {

    /** The line separator put between the rows of a screen dump. */
    public static final String NL = System.getProperty("line.separator");

    /**
     * LogManager makes loggers through this factory, so they are Log4jLogger and the cast to
     * Loggable holds.
     */
    private static final LoggerFactory FACTORY = new LoggerFactory() {
        public org.apache.log4j.Logger makeNewLoggerInstance(String name) {
            return new Log4jLogger(name);
        }
    };

    static {
        // log4j reads its configuration when first asked for a logger: through Configurator, so
        // the loggers it names (a session's own, log4j.logger.com.talrorel.<name>) are ours too.
        if (System.getProperty("log4j.configuratorClass") == null) {
            // Set only when unset, so a configurator given on the command line takes precedence.
            System.setProperty("log4j.configuratorClass", Configurator.class.getName());
        }
    }

    /** Reads a log4j configuration file, making its loggers with FACTORY. */
    public static class Configurator extends PropertyConfigurator {

        public Configurator() {
            // loggerFactory is PropertyConfigurator's field. Setting it makes loggers named in a
            // properties file Log4jLogger too.
            loggerFactory = FACTORY;
        }

        public void doConfigure(URL url, LoggerRepository repository) {
            // The parser is chosen by the file name ending alone.
            if (url.getFile().endsWith(".xml")) {
                new DOMConfigurator().doConfigure(url, repository);
            } else {
                super.doConfigure(url, repository);
            }
        }
    }

    /**
     * Returns the log4j logger of the given name as a Loggable.
     *
     * @param name the logger name
     * @return the log
     */
    public static Loggable getLogger(String name) {
        // LogManager returns an existing logger of this name as is, so the cast holds only for
        // loggers made through FACTORY.
        return (Loggable) LogManager.getLogger(name, FACTORY);
    }
}
