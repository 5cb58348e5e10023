package com.syderix.encoder;

import render.RowSink;

/**
 * Shared base for barcode encoders. Holds the data, scale and bar height
 * and the grid-painting primitives used by subclasses.
 */
public class BarcodeBase {

    /** Element values painted into the grid. */
    protected static int SPACE = 0;
    protected static int BAR = 1;
    protected static int STATE_TWO = 2;
    protected static int STATE_THREE = 3;
    // default fill value for the single-row grid
    protected static int DEFAULT_FILL = -1;

    protected int mode = 8; // encoder kind, checked by subclasses before encoding
    protected String data = ""; //the data of the barcode
    protected String extra = ""; //an extra data field in some barcodes
    protected int startIndex = 0;
    protected int endIndex = 0;
    protected int barHeight = 30;//the height of the tall bars
    protected int scale = 1; //the multiplier applied to bar heights


    public void setData(String value) {
        data = value;
    }

    /**
     * Encodes the data into the given output. No-op by default;
     * subclasses override it.
     */
    protected void encode(RowSink out) throws Exception {
    }

    /**
     * Paint a single run into a grid row, left to right.
     *
     * @param grid the pixel grid being painted
     * @param col column to start painting at
     * @param row grid row to paint
     * @param width number of pixels wide
     * @param reverse paint BAR if true, SPACE if false
     * @return pixels painted (== width)
     */
    protected static int fillRun(int[][] grid, int col, int row, int width, boolean reverse) {
        // Delegates left to right; BAR is painted only when reverse is true. Callers add the
        // returned width to their column to chain runs.
        return paintRun(grid, col, row, width, reverse, false, BAR);
    }

    /** Create a grid of rows x cols filled with a default value. */
    protected static int[][] newGrid(int cols, int rows, int defaultValue) {
        // Arrays are indexed [row][col], so the argument order (cols, rows) is the reverse of the
        // array layout.
        int[][] grid = new int[rows][cols];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                grid[y][x] = defaultValue;
            }
        }
        return grid;
    }

    /**
     * Paint a contiguous run of pixels into a grid row.
     *
     * @param grid the pixel grid being painted
     * @param col column to start painting at
     * @param row grid row to paint
     * @param width number of pixels wide
     * @param value paint val if true, SPACE if false
     * @param wrap write right-to-left if true
     * @param val value for painted pixels
     * @return pixels painted (== width)
     */
    protected static int paintRun(int[][] grid, int col, int row, int width, boolean value, boolean wrap, int val)
    {
        // A false value forces SPACE, so the passed val only matters for painted pixels.
        if (!value) val = SPACE;

        if (wrap) {
            // Right to left covers col down to col - width + 1; e.g. col 5, width 3 paints 5, 4,
            // 3, so col must be at least width - 1.
            for (int x = col; x > (col - width); x--)
                grid[row][x] = val;
            return width;
        }

        // A run past the row end throws ArrayIndexOutOfBoundsException after painting the pixels
        // that fit.
        for (int x = col; x < (col + width); x++)
            grid[row][x] = val;

        return width;
    }
}
