package com.talrorel;

/**
 * A representation of a two dimensional location using row and column.
 */
public class Location {
	private b screen;
    private int row;
    private int column;
    
    Location(b screen) {
    	this.screen = screen;
    }
    
    Location(b screen, int row, int column) {
    	this(screen);
        this.row = row;
        this.column = column;
    }
    
    /**
     * The array must have at least two elements, row first then column, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    Location(b screen, int[] location) {
    	this(screen);
        row = location[0];
        column = location[1];
    }
    
    /**
     * Obtains the column of the location.
     * 
     * @return The column of the location
     */
    public int getColumn() {
    	return column;
    }
    
    /**
     * Obtains the row of the location.
     * 
     * @return The row of the location
     */
    public int getRow() {
    	return row;
    }
    
    /**
     * Indicates if the location is valid.
     * 
     * @return <code>true</code> if and only if the location is valid,
     *         otherwise <code>false</code>
     */
    public boolean isValid() {
        // Only the upper bounds are checked against the screen's dimensions, so a negative row or
        // column still counts as valid; bounds are exclusive, so row 24 fails on a 24-row screen.
        if (row < screen.b() && column < screen.goto_()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a string representing the location as "Row=?,Column=?".
     * 
     * @return A string representing the location
     */
    public String toString() {
        StringBuffer data = new StringBuffer();
        data.append("Row=").append(row).append(",");
        data.append("Column=").append(column);
        return data.toString();
    }

    /**
     * Indicates if two location objects are the same.
     * 
     * @param o
     *  An object reference to compare with this location object
     * 
     * @return Returns <code>true</code> if and only if <code>o</code> is 
     *         not <code>null</code> and is a <code>Location</code> object 
     *         that refers to the same location as this object.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Location) {
            Location other = (Location)o;
            // The screen reference is ignored, so locations from different screens with equal
            // coordinates compare equal; hashCode is not overridden to match.
            result = other.row == row && other.column == column;
        }
        return result;
    }

}
