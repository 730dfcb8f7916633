package com.talrorel.ui;

import com.talrorel.util.TalrorelException;

/**
 * Callbacks from the terminal back to the hosting application.
 *
 */
public interface TerminalCallbacks 
{

  /**
   * Update the terminal.
   */
  void update() throws TalrorelException;

  /**
   * Reset the connect time.
   */
  void resetTime();

  /**
   * Start measuring elapsed time.
   */
  void beginTime();

  /**
   * End measuring elapsed time.
   */
  void endTime();

  /**
   * Locks or unlocks the terminal component.
   *
   * @param locked true to lock, false to unlock
   */
  void setLocked(boolean locked);

  /**
   * Inform the user.
   *
   * @param messageType the type of message
   * @param title the title
   * @param message the message
   */
  void notify(int messageType, String title, String message);

  /**
   * Close the app.
   */
  void close();

}
