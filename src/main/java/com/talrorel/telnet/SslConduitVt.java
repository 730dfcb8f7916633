package com.talrorel.telnet;

/**
 * The telnet connection of a VtTerminal over TLS. VtTerminal names this class when talrorel.ssl
 * is true, and Conduit does the TLS for that setting.
 */
public class SslConduitVt extends ConduitVt {

  /**
   * This class has no state of its own, and all of its behaviour comes from ConduitVt.
   */
  public SslConduitVt() {
  }
}
