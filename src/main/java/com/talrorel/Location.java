package com.talrorel;

import com.talrorel.framework.GridLayout;

/**
 * The <code>Location</code> class represents a location on a screen.
 * 
 *
 */
public final class Location {

	private int row;
	private int column;

	private GridLayout dimensions;

	Location(GridLayout dimensions) {

		this.dimensions = dimensions;
	}

	Location(GridLayout dimensions, int row, int column) {

		this(dimensions);
		this.row = row;
		this.column = column;
	}

	Location(GridLayout dimensions, int[] location) {

		this(dimensions);
		// Index 0 is the row and index 1 is the column, so the array needs at least two elements.
		this.row = location[0];
		this.column = location[1];
	}

	/**
	 * Gets the column of the <code>Location</code>.
	 * 
	 * @return column
	 */
	public int getColumn() {

		return column;
	}

	/**
	 * Gets the row of the <code>Location</code>.
	 * 
	 * @return row
	 */
	public int getRow() {

		return row;
	}

	/**
	 * Gets the position of the <code>Location</code> on the screen.
	 * 
	 * @return position
	 */
	public int getPosition() {

		// Row-major index: row 2, column 5 on an 80-column grid gives 165.
		return row * dimensions.getColumns() + column;
	}

	/**
	 * Returns whether the <code>Location</code> is valid.
	 * 
	 * @return valid
	 */
	public boolean isValid() {

		// Only the upper bounds against the grid size are checked here.
		if (row < dimensions.getRows() && column < dimensions.getColumns()) {

			return true;
		} else {

			return false;
		}
	}

	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("Row=").append(row).append(",");
		buffer.append("Column=").append(column);

		return buffer.toString();
	}

	/**
	 * Tests for equality between <code>Location</code> objects.
	 */
	@Override
	public boolean equals(Object obj) {

		boolean equals = false;

		if (obj instanceof Location) {

			Location location = (Location) obj;

			// Only row and column decide equality. The GridLayout is not compared.
			if (location.row == this.row && location.column == this.column) {

				equals = true;
			}
		}

		return equals;
	}

	/**
	 * Hashes the row and column, as equals compares them.
	 */
	@Override
	public int hashCode() {

		return 31 * row + column;
	}
}
