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
  protected static int withStyleByte(final int cell_, final int color) {
    // The color is shifted without masking, so it should fit in 0-255 or its sign bits spill into
    // the whole top byte.
    int result = cell_;
    result = result & 0x00FFFFFF;
    result = result | (color << 24);
    return result;
  }
  
  // Replaces bits 16-23 of a cell value.
  protected static int withColorByte(final int cell_, final int color) {
    // Bits of color above 8 are not masked and would overwrite bits 24-31, so callers should pass
    // 0-255.
    int result = cell_;
    result = result & 0xFF00FFFF;
    result = result | (color << 16);
    return result;
  }
  
  protected int[] cells_;
  
  protected boolean[] marked_;
  
  protected GridLayout layout_;
  
  protected CellGrid(final GridLayout layout) {
    super();
    layout_ = layout;
    // Arrays are sized for the largest layout, while cellCount() uses the current rows and
    // columns, so indexes past the current size still exist.
    cells_ = new int[(layout_.getMaxRows() * layout_.getMaxColumns())];
    marked_ = new boolean[cells_.length];
  }
  
  protected CellGrid() {}
  
  protected int cellCount() {
    return (layout_.getRows() * layout_.getColumns());
  }
  
  public boolean hasCells() {
    return !Util.isEmpty(cells_);
  }
  
  public boolean isProtectedAt(final int index) {
    return isProtected(cells_[index]);
  }
  
  public boolean isMarkedAt(final int index) {
    // A mark is kept only on feature cells; any other cell reads as unmarked.
    if (!isFeatureAt(index)) {
      return false;
    }
    return marked_[index];
  }
  
  public boolean isNumericAt(final int index) {
    return isNumeric(cells_[index]);
  }
  
  public boolean isVisibleAt(final int index) {
    return !isHidden(cells_[index]);
  }
  
  public boolean isBoldAt(final int index) {
    return isBold(cells_[index]);
  }
  
  public boolean isSelectableAt(final int index) {
    return isSelectable(cells_[index]);
  }
  
  public boolean isFeatureAt(final int index) {
    return isFeature(cells_[index]);
  }
  
  public void clearCell(final int index) {
    cells_[index] = 0;
  }
  
  public void clearRange(final int from, final int to) {
    Arrays.fill(cells_, from, to, 0);
  }
  
  public void clearAll() {
    Arrays.fill(cells_, 0, cells_.length, 0);
  }
  
  public void setMarked(final int index, final boolean value) {
    if (!isFeatureAt(index)) {
      return;
    }
    marked_[index] = value;
  }
  
  public void clearMarks() {
    final int length = cells_.length;
    for (int i = 0; i < length; i++) {
      setMarked(i, false);
    }
  }
  
  /**
   * This walks from index 0 and stops at the first non-feature or protected cell, so only a
   * leading run of unprotected feature cells is unmarked.
   */
  public void unmarkNonProtected() {
    final int length = cells_.length;
    for (int i = 0; i < length; i++) {
      if (isFeatureAt(i)) {
        if (isProtectedAt(i)) {
          return;
        }
        marked_[i] = false;
      } else {
        return;
      }
    }
  }
  
  public int getCell(final int index) {
    return cells_[index];
  }
  
  public abstract void setCell(final int index, final int cell_);
}
