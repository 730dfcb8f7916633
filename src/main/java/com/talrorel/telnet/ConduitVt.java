package com.talrorel.telnet;

import com.talrorel.Conduit;

/**
 * The telnet connection of a VtTerminal: a plain Conduit, which never agrees TN3270E.
 */
public class ConduitVt extends Conduit {

  /**
   * Sets nothing here, and the no-argument Conduit constructor runs implicitly.
   */
  public ConduitVt() {
  }

  public boolean isExtended() {
    return false;
  }
}
