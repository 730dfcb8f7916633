/*
 * Stores one int attribute word per grid position plus a parallel marked flag, both sized for the
 * layout's maximum, and gives static helpers that test or replace bit fields in such a word. The
 * per-index queries read attributes and apply those helpers. Marks apply only to cells whose
 * feature bit is set, so setMarked, clearMarks and isMarkedAt all ignore other cells. Subclasses
 * decide how cells are written through setCell.
 */
package com.talrorel.framework;

import com.talrorel.ui.FeatureHelper;
import com.talrorel.util.Util;

import java.util.Arrays;

/**
 * Abstract cell store.
 *
 */
public abstract class CellGrid extends FeatureHelper {
  
  // Replaces the top byte (bits 24-31) of a cell value.
  protected static int withForeground(final int cell_, final int color) {
    int result = cell_;
    // Example: withForeground(0x12345678, 0xAB) masks to 0x00345678, then ORs in 0xAB000000,
    // giving 0xAB345678.
    result = result & 0x00FFFFFF;
    result = result | (color << 24);
    return result;
  }
  
  // Replaces bits 16-23 of a cell value.
  protected static int withBackground(final int cell_, final int color) {
    int result = cell_;
    result = result & 0xFF00FFFF;
    // Color must fit in 0-255, since a wider value shifted by 16 spills into the foreground byte.
    result = result | (color << 16);
    return result;
  }
  
  // The int layout of a cell: 0x01 field attribute, 0x02 protected, 0x04 hidden, 0x08 numeric,
  // 0x10 intensified, 0x20 underline, 0x40 blink, 0x80 reverse, 0x100 selectable, background in
  // bits 16-23, foreground in bits 24-31.
  public static boolean isFeature(final int cell_) {
    return (cell_ & 0x01) != 0;
  }
  
  public static boolean isProtected(final int cell_) {
    return (cell_ & PROTECTED) != 0;
  }
  
  public static boolean isHidden(final int cell_) {
    return (cell_ & 0x04) != 0;
  }
  
  public static boolean isNumeric(final int cell_) {
    return (cell_ & NUMERIC_MARK) != 0;
  }
  
  public static boolean isBold(final int cell_) {
    return (cell_ & BOLD_MARK) != 0;
  }
  
  public static boolean isUnderline(final int cell_) {
    return (cell_ & UNDERLINE_MARK) != 0;
  }
  
  public static boolean isBlink(final int cell_) {
    return (cell_ & BLINK_MARK) != 0;
  }
  
  public static boolean isReverse(final int cell_) {
    return (cell_ & REVERSE_MARK) != 0;
  }
  
  public static boolean isSelectable(final int cell_) {
    return (cell_ & 0x100) != 0;
  }
  
  public static int getForeground(final int cell_) {
    // The unsigned shift and mask give 0-255 even when bit 31 is set, so 0xAB345678 yields 0xAB.
    return (cell_ >>> 24) & 0xFF;
  }
  
  public static int getBackground(final int cell_) {
    return (cell_ >>> 16) & 0xFF;
  }
  
  protected int[] attributes;
  
  protected boolean[] marked;
  
  protected GridLayout layout;
  
  protected CellGrid(final GridLayout layout) {
    super();
    this.layout = layout;
    // Both arrays follow the maximum layout, so cellCount (current rows times columns) can be
    // smaller than their length.
    attributes = new int[(layout.getMaxRows() * layout.getMaxColumns())];
    marked = new boolean[attributes.length];
  }
  
  protected CellGrid() {}
  
  protected int cellCount() {
    return (layout.getRows() * layout.getColumns());
  }
  
  public boolean hasCells() {
    return !Util.isEmpty(attributes);
  }
  
  public boolean isProtectedAt(final int index) {
    return isProtected(attributes[index]);
  }
  
  public boolean isMarkedAt(final int index) {
    // A true flag left in marked stays hidden while the cell lacks the feature bit.
    if (!isFeatureAt(index)) {
      return false;
    }
    return marked[index];
  }
  
  public boolean isNumericAt(final int index) {
    return isNumeric(attributes[index]);
  }
  
  public boolean isVisibleAt(final int index) {
    return !isHidden(attributes[index]);
  }
  
  public boolean isBoldAt(final int index) {
    return isBold(attributes[index]);
  }
  
  public boolean isSelectableAt(final int index) {
    return isSelectable(attributes[index]);
  }
  
  public boolean isFeatureAt(final int index) {
    return isFeature(attributes[index]);
  }
  
  public void clearCell(final int index) {
    // Zeroing also drops the feature bit, so this cell's mark can then be neither read nor changed
    // until the bit is set again.
    attributes[index] = 0;
  }
  
  public void clearRange(final int from, final int to) {
    // The range is half-open, so to is excluded, and Arrays.fill throws if from > to or either
    // bound lies outside the array.
    Arrays.fill(attributes, from, to, 0);
  }
  
  public void clearAll() {
    Arrays.fill(attributes, 0, attributes.length, 0);
  }
  
  public void setMarked(final int index, final boolean value) {
    if (!isFeatureAt(index)) {
      return;
    }
    marked[index] = value;
  }
  
  public void clearMarks() {
    final int length = attributes.length;
    for (int i = 0; i < length; i++) {
      // Because setMarked skips non-feature cells, only feature cells are cleared, and flags on
      // other indexes remain but stay unreadable through isMarkedAt.
      setMarked(i, false);
    }
  }
  
  /**
   * This walks every cell and skips non-feature and protected cells, so each unprotected feature
   * cell is unmarked.
   */
  public void unmarkNonProtected() {
    final int length = attributes.length;
    for (int i = 0; i < length; i++) {
      if (isFeatureAt(i)) {
        if (isProtectedAt(i)) {
          continue;
        }
        marked[i] = false;
      } else {
        continue;
      }
    }
  }
  
  public int getCell(final int index) {
    return attributes[index];
  }
  
  public abstract void setCell(final int index, final int cell_);
}
