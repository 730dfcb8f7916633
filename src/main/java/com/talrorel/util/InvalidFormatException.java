package com.talrorel.util;

/**
 * Formatting IllegalArgumentException.
 */
public class InvalidFormatException extends IllegalArgumentException {
    
    /**
     * InvalidFormatException constructor.
     * 
     * @param s the String error message
     */
    InvalidFormatException(String s) {
        
        // Package-private, so only classes in com.talrorel.util can create this exception.
        super(s);
        
    }
    
}
