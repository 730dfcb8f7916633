/*
 * Adapts Log4j's Logger to the Loggable interface: each String-message method passes its message
 * straight to the matching Log4j method, and the three is...Enabled checks answer true without
 * consulting Log4j's configured levels.
 */
package com.talrorel.util;

/**
 * A logger wrapper implementation for Log4j and the Loggable interface.
 */
public class Log4jLogger extends org.apache.log4j.Logger implements Loggable {

    /**
     * Log4jLogger constructor.
     *
     * @param name the Logger's name
     */
    protected Log4jLogger(String name) {

        super(name);

    }
    
    public void debug(String message) {
        
        super.debug(message);
        
    }
    
    public void error(String message) {
        
        super.error(message);
        
    }
    
    public void fatal(String message) {
        
        super.fatal(message);
        
    }
    
    public void info(String message) {
        
        super.info(message);
        
    }

    public boolean isErrorEnabled() {
        
        // Returning true makes callers that test this first always build and send the message,
        // while Log4j's own level check in error still decides whether it is written.
        return true;
        
    }
    
    public boolean isFatalEnabled() {
        
        return true;
        
    }

    public boolean isWarnEnabled() {
        
        return true;
        
    }

    public void trace(String message) {
        
        super.trace(message);
        
    }

    public void warn(String message) {
        
        super.warn(message);
        
    }

}
