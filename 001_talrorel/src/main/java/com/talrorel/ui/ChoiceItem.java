package com.talrorel.ui;

import com.talrorel.SelectableItem;

/**
 * A choice item with a label, optionally based on a SelectableItem.
 * 
 */
public class ChoiceItem
{

  /**
   * The SelectableItem this ChoiceItem is based on.
   */
  private SelectableItem source;
  
  /**
   * The text to display in the list.
   */
  private String label;
  
  /**
   * The text to output.
   */
  private String text;
  
  /**
   * The kind of item.
   */
  private int kind;
  
  /**
   * If true, the item is checked.
   */
  private boolean flagged;
  
  /**
   * Construct a ChoiceItem based on a SelectableItem.
   * 
   * @param source the source
   */
  public ChoiceItem(SelectableItem source)
  {
    // The label is taken once, so later changes to the source's text are not seen.
    this.source = source;
    label = source.toString();
    flagged = source.isChecked();
  }
  
  /**
   * Construct a ChoiceItem based on a SelectableItem.
   * 
   * @param source the source
   * @param flagged initial check value
   */
  public ChoiceItem(SelectableItem source, boolean flagged)
  {
    // The explicit flag overrides the source's checked state set by the delegated constructor.
    this(source);
    this.flagged = flagged;
  }
  
  /**
   * Construct a ChoiceItem based on a SelectableItem.
   * 
   * @param source the source
   * @param kind the kind 
   */
  public ChoiceItem(SelectableItem source, int kind)
  {
    this(source);
    this.kind = kind;
  }
  
  /**
   * Construct a ChoiceItem for a regular item.
   * 
   * @param kind the kind 
   * @param label the label 
   */
  public ChoiceItem(int kind, String label)
  {
    // Items built from a label have no source, so getSource returns null for them.
    this.kind = kind;
    this.label = label;
  }
  
  /**
   * Construct a ChoiceItem for an arbitrary item.
   * 
   * @param text the output text
   * @param label the label 
   */
  public ChoiceItem(String text, String label)
  {
    // Arbitrary items always have kind 3 and carry their own output text.
    this.kind = 3;
    this.text = text;
    this.label = label;
  }
    
  /**
   * Returns the SelectableItem.
   * 
   * @return the source
   */
  SelectableItem getSource()
  {
    return source;
  }
  
  /**
   * Returns the kind of item.
   * 
   * @return the kind
   */
  int getKind()
  {
    return kind;
  }
  
  /**
   * Returns the text.
   * 
   * @return the text
   */
  String getText()
  {
    return text;
  }
  
  /**
   * Whether the item is checked.
   * 
   * @return true if it is
   */
  boolean isFlagged()
  {
    return flagged;
  }
  
  /**
   * Returns the label.
   * 
   * @return the label
   */
  public String toString()
  {
    return label;
  }

}
