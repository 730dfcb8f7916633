package com.talrorel.framework;

/**
 * Empty marker interface.
 */
public interface Marker {
}
