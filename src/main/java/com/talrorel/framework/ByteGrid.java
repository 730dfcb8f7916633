/*
 * Keeps one byte per grid position in an array sized for the layout's maximum rows times columns,
 * while getCapacity reports only the current rows times columns. Character reads and writes go
 * through codec_, so codec_ must be assigned before getChar, setChar or getAlphabetSize is called.
 */
package com.talrorel.framework;

import com.talrorel.CharsetCodec;
import com.talrorel.util.TalrorelException;

import java.util.Arrays;

/**
 * Abstract byte store.
 *
 */
public abstract class ByteGrid {
  
  protected byte[] data_;
  
  protected GridLayout layout_;
  
  protected CharsetCodec codec_;
  
  protected ByteGrid(final GridLayout layout) {
    super();
    layout_ = layout;
    data_ = new byte[(layout_.getMaxRows() * layout_.getMaxColumns())];
  }
  
  protected ByteGrid() {}
  
  public void setByte(final int index, final byte byte_) throws TalrorelException {
    // No range check here, unlike clearByte, so an out-of-range index throws
    // ArrayIndexOutOfBoundsException.
    data_[index] = byte_;
  }
  
  public void fillBytes(final int from, final int to, final byte byte_) {
    Arrays.fill(data_, from, to, byte_);
  }
  
  public byte getByte(final int index) {
    return data_[index];
  }
  
  public char getChar(final int index) throws TalrorelException {
    return codec_.decode(data_[index]);
  }
  
  public void clearByte(final int index) {
    // Out-of-range indexes, negative or past the array, are silently ignored.
    if (index < 0 || index >= data_.length) {
      return;
    }
    data_[index] = 0;
  }
  
  public void clearAll() {
    Arrays.fill(data_, 0, data_.length, (byte) 0);
  }
  
  public int setChar(final int index, final char char_) throws TalrorelException {
    int size = 1;
    // Only the first encoded byte is stored, and 1 is always returned as the count of positions
    // written.
    final byte[] bytes = codec_.encode(String.valueOf(char_));
    data_[index] = bytes[0];
    return size;
  }
  
  public int getCapacity() {
    return (layout_.getRows() * layout_.getColumns());
  }
  
  public int getAlphabetSize() {
    return codec_.getAlphabetSize();
  }
}
