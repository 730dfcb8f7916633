package com.talrorel.framework;

/**
 * The size of a screen grid: the current rows and columns, and the largest the grid can hold.
 */
public interface GridLayout {

    int getRows();

    int getColumns();

    /**
     * ByteGrid and CellGrid allocate max rows times max columns, so the current size should stay
     * within these.
     */
    int getMaxRows();

    int getMaxColumns();
}
