package com.talrorel.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A simple numeric "spinner" made of a text field and up and down
 * arrow buttons, which can be "grayed out".
 * 
 */
public class NumberSpinner 
extends JPanel 
implements MouseListener
{
  /**
   * The value of the spinner.
   */
  private int value;
  
  /**
   * The minimum value allowed.
   */
  private int minimum;
  
  /**
   * The maximum value allowed.
   */
  private int maximum;
  
  /**
   * The text field to show the value.
   */
  private JTextField textField;
  
  /**
   * The panel for the buttons.
   */
  private JPanel buttonPanel;
  
  /**
   * Up and down buttons.
   */
  private ArrowButton upButton, downButton;
  
  /**
   * The initial value and the allowed limits.
   * 
   * @param initialValue The value to show in the field.
   * @param newMinimum The minimum value that can be shown.
   * @param newMaximum The maximum value that can be shown.
   */
  public NumberSpinner(int initialValue, int newMinimum, int newMaximum)
  {
    // BorderLayout lets the field take the spare width while the buttons keep their fixed size on
    // the east.
    super(new BorderLayout());
    
    value = initialValue;
    minimum = newMinimum;
    maximum = newMaximum;
    
    textField = new JTextField(Integer.toString(value));
    textField.setHorizontalAlignment(JTextField.RIGHT);
    add(textField, BorderLayout.CENTER);
    
    buttonPanel = new JPanel(new GridLayout(2, 1, 0, 0));
    
    upButton = new ArrowButton(0);
    upButton.addMouseListener(this);
    
    downButton = new ArrowButton(1);
    downButton.addMouseListener(this);
    
    buttonPanel.add(upButton);
    buttonPanel.add(downButton);
    
    add(buttonPanel, BorderLayout.EAST);
  }
  
  // ---------------------------------------------------------------------
  // "public" methods 
  // ---------------------------------------------------------------------
  
  /**
   * Sets both the buttons and the field's enabled state (true or false).
   * 
   * @param b The new state.
   */
  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    
    textField.setEnabled(b);
    upButton.setEnabled(b);
    downButton.setEnabled(b);
  }
  
  /**
   * Sets the font of the text field.
   * 
   * @param font The font to use in the text field.
   */
  public void setFont(Font font)
  {
    // The null check is needed because JPanel's constructor may call setFont before the field
    // exists.
    if (textField != null)
    {
      textField.setFont(font);
    }
  }
  
  /**
   * Utility method to allow users of this component to check
   * events intended for the text field.
   * 
   * @param l The KeyListener to notify
   */
  public void addKeyListener(KeyListener l)
  {
    textField.addKeyListener(l);
  }
  
  /**
   * Returns the numeric value represented in the text field.
   * 
   * @return The value, or 0 if the text is not a number.
   */
  public int getValue()
  {
    // Text that is not an integer reads as 0, and the result is not checked against the limits.
    int tmpValue = 0;
    
    try
    {
      tmpValue = Integer.parseInt(textField.getText());
    }
    catch (NumberFormatException e)
    {
    }
    
    return tmpValue;
  }
  
  /**
   * Sets the numeric value to show in the text field.
   * 
   * @param newValue The value to show.
   */
  public void setValue(int newValue)
  {
    // setValue does not check the limits or fire a property change.
    value = newValue;
    textField.setText(String.valueOf(value));
  }
  
  // ---------------------------------------------------------------------
  // MouseListener methods
  // ---------------------------------------------------------------------
  
  /**
   * Fired when the user clicks on either button.
   * 
   * @param evt The MouseEvent
   */
  public void mouseClicked(MouseEvent evt)
  {
    // A disabled spinner ignores clicks, although the buttons still deliver mouse events.
    if (!isEnabled())
    {
      return;
    }
    // A step starts from the number the field shows, typed or not.
    value = getValue();
    
    if (evt.getSource() == upButton)
    {
      // Clicks move one step at a time and stop at the limits; the event carries the old and new
      // value.
      if (value < maximum)
      {
        value++;
        
        textField.setText(String.valueOf(value));
        
        firePropertyChange("value", value - 1, value);
      }
    }
    else
    if (evt.getSource() == downButton)
    {
      if (value > minimum)
      {
        value--;
        
        textField.setText(String.valueOf(value));
        
        firePropertyChange("value", value +1, value);
      }
    }
  }
  
  /**
   * Empty implementation included to satisfy the interface.
   */
  public void mouseEntered(MouseEvent evt)
  {
  }
  
  /**
   * Empty implementation included to satisfy the interface.
   */
  public void mouseExited(MouseEvent evt)
  {
  }
  
  /**
   * Fired when the user presses down on either button.
   * 
   * @param evt The MouseEvent
   */
  public void mousePressed(MouseEvent evt)
  {
    if (!isEnabled())
    {
      return;
    }
    
    if (evt.getSource() == upButton)
    {
      // The lowered bevel shows the pressed state; release removes it again.
      upButton.setBorder(BorderFactory.createLoweredBevelBorder());
    }
    else
    if (evt.getSource() == downButton)
    {
      downButton.setBorder(BorderFactory.createLoweredBevelBorder());
    }
  }
  
  /**
   * Fired when the user releases the pressed button.
   * 
   * @param evt The MouseEvent
   */
  public void mouseReleased(MouseEvent evt)
  {
    if (!isEnabled())
    {
      return;
    }
    
    if (evt.getSource() == upButton)
    {
      upButton.setBorder(null);
    }
    else
    if (evt.getSource() == downButton)
    {
      downButton.setBorder(null);
    }
  }
}
