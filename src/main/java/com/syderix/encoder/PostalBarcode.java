package com.syderix.encoder;

import render.RowSink;
import java.math.BigInteger;

public class PostalBarcode extends BarcodeBase{

    public static int
        MODE_A = 0, MODE_B = 1, MODE_C = 2,
        MODE_D = 3, MODE_E = 4, MODE_F = 5, MODE_G = 6;
    /**
     * Columns: [0] module sum and [1] widest element for the rank group, [2] and [3] the same for
     * the remainder group, [4] divisor, [5] highest value, [6] lowest value of the set. Each [6]
     * is the previous [5] plus 1, so bottom sets cover 0..2840 and top sets 0..1596; [0] + [2] is
     * always 16 (bottom) or 15 (top).
     */
    private static int[][]
        TABLE_TOP_SET = 
        {{10, 7, 5, 2, 4, 335, 0},
         {8, 5, 7, 4, 20, 1035, 336},
         {6, 3, 9, 6, 48, 1515, 1036},
         {4, 1, 11, 8, 81, 1596, 1516}
        },
        
        TABLE_BOTTOM_SET =
        {{12, 8, 4, 1, 1, 160, 0},
         {10, 6, 6, 3, 10, 960, 161},
         {8, 4, 8, 5, 34, 2014, 961},
         {6, 3, 10, 6, 70, 2714, 2015},
         {4, 1, 12, 8, 126, 2840, 2715}
        };
        
    /**
     * CHECK_CODES holds nine triples, each summing to 13, picked by an index times 3. WEIGHTS_A
     * weight the widths from the high part, WEIGHTS_B those from the low part.
     */
    private static int[]
        CHECK_CODES = 
        {3, 8, 2, 3, 5, 5, 3, 3, 7,
         3, 1, 9, 2, 7, 4, 2, 5, 6,
         2, 3, 8, 1, 5, 7, 1, 3, 9
        },
        WEIGHTS_A = 
        {1,3,9,27,2,6,18,54,4,12,36,29,8,24,72,58},
        WEIGHTS_B = 
        {16,48,65,37,32,17,51,74,64,34,23,69,49,68,46,59};

    // the checksum split into two indexes into CHECK_CODES
    protected int topIndex = 0;
    protected int bottomIndex = 0;    
    protected boolean hasSuffix = false;
    protected int type = MODE_A;

    private final int
        ascenderRows  = 6,
        descenderRows = 5,
        midRows       = 4,
        trackRows     = 4,
        modulus       = 79; //the number to mod the checksum by
        
    private boolean debug = false;
    
    public PostalBarcode()
    {
        // encode does nothing unless mode is 6.
        mode = 6;
    }

    public void setType(int value)
    {
        type = value;
    }

    /**
     * Paints values[0..20] on row 0 and values[21..41] on the last row, then derives the rows
     * between them.
     */
    protected void encodeTopRow(RowSink out, int[] values) throws Exception {
        int[][] rows;
        if (type == MODE_C)
        {
            // 50 columns fit either half exactly: 2 + 46 + 2, since widths 0..20 and 21..41 each
            // total 46.
            rows = newGrid(50, 3, 0);
            // Bar heights per row (not used further).
            int[] tOut = {5 * scale, 1 * scale, 7 * scale};

        }
        else
        {
            // Rows 0 and 4 carry the widths; rows 1 to 3 are derived from them.
            rows = newGrid(50, 5, 0);
            // Bar heights per row (not used further).
            int[] tOut = {barHeight, 1 * scale, 1 * scale, 1 * scale, barHeight};

        }

        int startCol = 0;
        //two single-module runs on row 0
        startCol += fillRun(rows, startCol, 0, 1, false);
        startCol += fillRun(rows, startCol, 0, 1, true);

        //the first half of the widths, alternating space and bar
        boolean flipBool = true;
        for (int i = 0; i < values.length / 2; i++) {
            startCol += fillRun(rows, startCol, 0, values[i], !flipBool);
            flipBool = !flipBool ? true : false;
        }
        //two closing single-module runs
        startCol += fillRun(rows, startCol, 0, 1, true);
        startCol += fillRun(rows, startCol, 0, 1, false);

        //the second half of the widths goes on the last row
        int rowBase = (type == MODE_C ? 2 : 4);
        startCol = 0;
        startCol += fillRun(rows, startCol, rowBase, 1, true);
        startCol += fillRun(rows, startCol, rowBase, 1, false);
        // flipBool is not reset: 21 first-half runs leave it false, so values[21] is painted as
        // BAR.
        for (int i = values.length / 2; i < values.length; i++) {
            startCol += fillRun(rows, startCol, rowBase, values[i], !flipBool);
            flipBool = !flipBool ? true : false;

        }
        startCol += fillRun(rows, startCol, rowBase, 1, false);
        startCol += fillRun(rows, startCol, rowBase, 1, true);

        //puts the middle inner bars into the grid
        if (type == MODE_C)
            fillTopLayer(rows);
        else
            fillAllLayers(rows);

        // Map the grid's top row and feed it to the sink.
        int[] topRow = new int[rows[0].length];
        // The mapping reads topIndex, so computeBars must have run first.
        mapTopBars(rows[0], topRow);
        if (type == MODE_C) {
            writeRows(out, rows, topRow, true, false, 2);
        } else {
            writeRows(out, rows, topRow, true, false, 3);

        }
    }

    /**
     * Paints the widths into a single-row grid and feeds it to the sink.
     * @param values the bar widths
     */
    protected void encodeBottomRow(RowSink out, int[] values) throws Exception {
        // 96 columns = 2 + 92 + 2: the 42 widths always total 92 (16 + 13 + 2 + 15 + 15 + 2 + 13 +
        // 16), so the runs fill the row exactly.
        int[][] rows = newGrid(20 * 4 + 16, 1, DEFAULT_FILL);
        // Overwrites the height clamped in encode; it stays 13 * scale until the next encode
        // clamps it again.
        if (type == MODE_B) barHeight = 13 * scale;
        int startCol = 0;
        //two single-module runs
        startCol += fillRun(rows, startCol, 0, 1, false);
        startCol += fillRun(rows, startCol, 0, 1, true);

        //all widths, alternating space and bar
        boolean flipBool = true;
        for (int i = 0; i < values.length; i++) {
            startCol += fillRun(rows, startCol, 0, values[i], !flipBool);
            flipBool = !flipBool ? true : false;
        }
        //two closing single-module runs
        startCol += fillRun(rows, startCol, 0, 1, false);
        startCol += fillRun(rows, startCol, 0, 1, true);

        int[] topRow = new int[rows[0].length];
        mapBottomBars(rows[0], topRow);
        writeRows(out, rows, topRow, false, false, 4);
    }

    @Override
    protected void encode(RowSink out) throws Exception {
        super.encode(out);
        // Only runs when mode is 6, as set by the constructor.
        if (mode != 6) return;
        // Any type other than A, B, C or D is encoded as MODE_A.
        if (type != MODE_A && type != MODE_D && type != MODE_B && type != MODE_C) type = MODE_A;
        // Must be set before computeBars, which reads it to add the offset.
        hasSuffix = (extra.length() > 0);
        //fixes the barHeight to the minimum height
        if (barHeight < 33 * scale) barHeight = 33 * scale;
        int[] values = computeBars(data);
        // A and B paint one 96-column row; C and D paint the 50-column multi-row layout.
        if (type == MODE_A || type == MODE_B) encodeBottomRow(out, values);
        else encodeTopRow(out, values);
    }

    /**
     * Computes the bar widths from numeric data.
     * @param inputData decimal digits to encode
     * @return the 42 widths
     */
    protected int[] computeBars(String inputData) {
        // Throws NumberFormatException when the data is empty or not decimal digits.
        BigInteger x = new BigInteger(inputData, 10);
        long value1, value2, rank, remainder;
        int i, set, sum, quantity, checksum = 0;
        int[] temp;

        // Layout: rank and remainder widths at 0-7, 13-20, 21-28 and 34-41, check triples at 8-10
        // and 31-33, fixed ones at 11, 12, 29, 30.
        int[] widths = new int[42];

        // offset applied when extra data is present
        if (hasSuffix)
        {
            // Adds 10^13 when extra data is present.
            x = x.add(new BigInteger("10000000000000", 10));
        }
        
        if (debug) System.out.println("Data is " + x.toString(10));
        
        // fixed single-module elements
        widths[11] = 1;
        widths[12] = 1;
        widths[29] = 1;
        widths[30] = 1;
        
        // high part of the value
        long high = (long) Math.floor(x.divide(new BigInteger("4537077", 10)).longValue());
        x.mod(new BigInteger("4537077", 10)).longValue();
        value1 = (long) Math.floor(high / 1597L);
        value2 = high % 1597L;
        
        // Stops at the first set whose upper bound is not below value1; set < 4 keeps the index on
        // the last row. E.g. value1 = 200 picks set 1: rank = (200 - 161) / 10 = 3, remainder 9.
        for (set = 0; value1 > TABLE_BOTTOM_SET[set][5] && set < 4; set++);
        sum = TABLE_BOTTOM_SET[set][0];
        quantity = TABLE_BOTTOM_SET[set][1];
        rank = (long) Math.floor((value1 - TABLE_BOTTOM_SET[set][6]) / TABLE_BOTTOM_SET[set][4]);
        remainder = (value1 - TABLE_BOTTOM_SET[set][6]) % TABLE_BOTTOM_SET[set][4];
         
        if (debug) System.out.println("Value 1 is  " + rank);
        // shift is 1 for rank groups and 0 for remainder groups.
        temp = unrankCombination((int) rank, sum, 4, quantity, 1);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            // Rank widths take even positions and remainder widths odd ones; each width uses the
            // weight at its own position index.
            widths[2 * i] = temp[i];
            checksum = (WEIGHTS_A[2 * i] * temp[i] + checksum) % modulus; 
        }
        
        sum = TABLE_BOTTOM_SET[set][2];
        quantity = TABLE_BOTTOM_SET[set][3];
        if (debug) System.out.println("Value 2 is  " + remainder);
        temp = unrankCombination((int) remainder, sum, 4, quantity, 0);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            widths[2 * i + 1] = temp[i];
            checksum = (WEIGHTS_A[2 * i + 1] * temp[i] + checksum) % modulus;
        }
        
        for (set = 0; value2 > TABLE_TOP_SET[set][5] && set < 3; set++);
        sum = TABLE_TOP_SET[set][0];
        quantity = TABLE_TOP_SET[set][1];
        rank = (long) Math.floor((value2 - TABLE_TOP_SET[set][6]) / TABLE_TOP_SET[set][4]);
        remainder = (value2 - TABLE_TOP_SET[set][6]) % TABLE_TOP_SET[set][4];
        
        if (debug) System.out.println("Value 3 is  " + rank);
        temp = unrankCombination((int) rank, sum, 4, quantity, 1);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            // Written in reverse order, 19, 17, 15, 13, weighted by WEIGHTS_A[9], [11], [13],
            // [15].
            widths[19 - 2 * i] = temp[i];
            checksum = (WEIGHTS_A[2 * i + 1 + 8] * temp[i] + checksum) % modulus;
        }
        
        sum = TABLE_TOP_SET[set][2];
        quantity = TABLE_TOP_SET[set][3];
        if (debug) System.out.println("Value 4 is  " + remainder);
        temp = unrankCombination((int) remainder, sum, 4, quantity, 0);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            widths[20 - 2 * i] = temp[i];
            checksum = (WEIGHTS_A[2 * i + 8] * temp[i] + checksum) % modulus;
        }
        
        // low part of the value
        long low = x.mod(new BigInteger("4537077", 10)).longValue();
        value1 = (long) Math.floor(low / 1597L);
        value2 = low % 1597L;
        
        for (set = 0; value1 > TABLE_BOTTOM_SET[set][5] && set < 4; set++);
        sum = TABLE_BOTTOM_SET[set][0];
        quantity = TABLE_BOTTOM_SET[set][1];
        rank = (long) Math.floor((value1 - TABLE_BOTTOM_SET[set][6]) / TABLE_BOTTOM_SET[set][4]);
        remainder = (value1 - TABLE_BOTTOM_SET[set][6]) % TABLE_BOTTOM_SET[set][4];
        
        if (debug) System.out.println("Value 5 is  " + rank);
        temp = unrankCombination((int) rank, sum, 4, quantity, 1);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            // Written from the end, 41, 39, 37, 35, weighted by WEIGHTS_B[0], [2], [4], [6].
            widths[41 - 2 * i] = temp[i];
            checksum = (WEIGHTS_B[2 * i] * temp[i] + checksum) % modulus;
        }
        
        sum = TABLE_BOTTOM_SET[set][2];
        quantity = TABLE_BOTTOM_SET[set][3];
        if (debug) System.out.println("Value 6 is  " + remainder);
        temp = unrankCombination((int) remainder, sum, 4, quantity, 0);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            widths[40 - 2 * i] = temp[i];
            checksum = (WEIGHTS_B[2 * i + 1] * temp[i] + checksum) % modulus;
        }
        
        for (set = 0; value2 > TABLE_TOP_SET[set][5] && set < 3; set++);
        sum = TABLE_TOP_SET[set][0];
        quantity = TABLE_TOP_SET[set][1];
        rank = (long) Math.floor((value2 - TABLE_TOP_SET[set][6]) / TABLE_TOP_SET[set][4]);
        remainder = (value2 - TABLE_TOP_SET[set][6]) % TABLE_TOP_SET[set][4];
                 
        if (debug) System.out.println("Value 7 is  " + rank);
        temp = unrankCombination((int) rank, sum, 4, quantity, 1);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            widths[2 * i + 22] = temp[i];
            checksum = (WEIGHTS_B[2 * i + 1 + 8] * temp[i] + checksum) % modulus;
        }
        
        sum = TABLE_TOP_SET[set][2];
        quantity = TABLE_TOP_SET[set][3];
        if (debug) System.out.println("Value 8 is  " + remainder);
        temp = unrankCombination((int) remainder, sum, 4, quantity, 0);
        for (i = 0; i < 4; i++)
        {
            if (debug) System.out.println("width is " + temp[i]);
            widths[2 * i + 21] = temp[i];
            checksum = (checksum + WEIGHTS_B[2 * i + 8] * temp[i]) % modulus;
        }
        
        // Skips 8 and 72; the second test sees the already raised value, so 70 -> 71, 71 -> 73 and
        // 78 -> 80.
        if (checksum >= 8) checksum++;
        if (checksum >= 72) checksum++;
        if (debug) System.out.println("Checksum is " + checksum);
        
        // Both indexes fall in 0..8 (80 gives 8 and 8), matching the nine triples.
        topIndex = checksum / 9;
        bottomIndex = checksum % 9;
        
        //places the checksum codes into the same array as the rest of the bars        
        for (i = 0; i < 3; i++)
            widths[i + 8] = CHECK_CODES[topIndex * 3 + i];
        // The bottom triple is written reversed into 33, 32, 31.
        for (i = 0; i < 3; i++)
            widths[33 - i] = CHECK_CODES[bottomIndex * 3 + i];
        
        for (i = 0; i < widths.length; i++)
        {
            if (debug) System.out.println("Bar " + i + " = " + widths[i]);
        }
        return widths;
    }

    /**
     * Converts a rank into the element widths of a combination.
     * 
     * @param rank the rank of the combination
     * @param numOfBars total number of modules
     * @param maxNumOfBars number of elements
     * @param length widest element allowed
     * @param shift when 0, applies the additional narrow-element exclusion
     * @return the element widths
     */
    protected int[] unrankCombination(int rank, int numOfBars, int maxNumOfBars, int length, int shift) {
        // Bit i is set while element i is one module wide and cleared once it widens, so binArr is
        // 0 only when no element placed so far is one module wide.
        int binArr = 0;
        int linkLen;
        // Only the first maxNumOfBars entries are meaningful; callers read four.
        int[] binLength = new int[14];
        int eqVal = 1;
        for (int i = 0; i < maxNumOfBars - 1; i++) { 
            int x = 1;

            binArr = binArr | (eqVal << i);
            // linkLen counts the combinations left for the other elements if element i takes width
            // x; rank is walked past each width until it falls inside one.
            for (linkLen = binomial(numOfBars - x - 1, maxNumOfBars - i - 2);; linkLen = binomial(numOfBars - x - 1, maxNumOfBars - i - 2)) {

                if (shift == 0 && binArr == 0 && (numOfBars - x - (maxNumOfBars - i - 1)) >= (maxNumOfBars - i - 1)) {
                    linkLen = linkLen
                            - binomial(numOfBars - x - (maxNumOfBars - i),
                            maxNumOfBars - i - 2);
                }
                // remove combinations where an element would exceed the widest allowed
                if (maxNumOfBars - i - 1 > 1) {
                    int sum = 0;
                    for (int b = 0; (b + numOfBars - x - (maxNumOfBars - i - 2)) > length; b--) {
                        sum = sum + binomial(numOfBars - x - (b + numOfBars - x - (maxNumOfBars - i - 2)) - 1, maxNumOfBars - i - 3);
                    }
                    linkLen = linkLen - sum * (maxNumOfBars - 1 - i);
                }
                else {
                    if (numOfBars - x > length) {
                        linkLen = linkLen - 1;
                    }
                }

                // When rank would go negative, width x is kept, rank is restored and x modules are
                // consumed.
                rank = rank - linkLen;
                if (rank < 0) {
                    rank = rank + linkLen;
                    numOfBars = numOfBars - x;
                    break;
                }
                x++;
                binArr = binArr & ~(eqVal << i);

            }
            binLength[i] = x;
        }
        // The last element takes the remaining modules, so the widths always sum to numOfBars.
        binLength[maxNumOfBars - 1] = numOfBars;
        return binLength;
    }

    /*
     * Computes the binomial coefficient a choose b.
     * 
     * @Param a - the number before the "choose"
     * @Param b - the number chosen       
     */

    protected int binomial(int a, int b) {
        // Multiplies a down to end + 1 while dividing by 1..half in step to keep the product
        // small; each division is exact since k consecutive integers are divisible by k!. E.g.
        // binomial(5, 2): 5 / 1 = 5, then 20 / 2 = 10.
        int bin = 1, start = 1, end = b, half = a - b;

        if (a - b > b) {
            end = a - b;
            half = b;
        }
        while (a > end) {
            bin = bin * a;
            if (start <= half) {
                bin = bin / start;
                start++;
            }
            a = a - 1;
        }
        // divide out the remaining factors
        while (start <= half) {
            bin = bin / start;
            start++;
        }
        return bin;
    }

    /**
     * Writes the painted rows to the output. Empty here; subclasses may override it.
     */
    protected void writeRows(RowSink out, int[][] rows, int[] topRow, boolean hasDescender, boolean hasTrack, int ascenderRows) {
    }

    /**
     * Only used for MODE_C.
     * Fills row 1 of the grid from rows 0 and 2.
     * @param grid the grid that holds the rows of the barcode.
     */

    private void fillTopLayer(int[][] grid) {
        boolean tracker = false;
        int ind = 0;
        // Each step advances ind by exactly 1, so ind equals l inside the loop.
        ind = ind + fillRun(grid, 0, 1, 1, false);
        for (int l = 1; l < grid[0].length; l++)
        {
            // Where rows 0 and 2 agree, row 1 takes the opposite: SPACE under two bars, BAR under
            // two spaces.
            if (grid[0][ind] == grid[2][ind]) {
                if (grid[0][ind] == 1) {
                    tracker = false;
                    ind = ind + fillRun(grid, ind, 1, 1, tracker);
                } else {
                    tracker = true;
                    ind = ind + fillRun(grid, ind, 1, 1, tracker);
                }
            } else {
                // alternate away from the edges, otherwise no bar
                if (l > 3 && l < grid[0].length - 4)
                {
                    if (tracker) {
                        tracker = false;
                    } else {
                        tracker = true;
                    }

                } else {
                    tracker = false;
                }
                ind = ind + fillRun(grid, ind, 1, 1, tracker);
            }

        }
    }

    /**
     * Maps the top row of a multi-row grid into the output row.
     * Positions 18 - 30 follow the previous output value.
     * @param outer the top row of the grid
     * @param typeOffset the mapped row
     */

    private void mapTopBars(int[] outer, int[] typeOffset) {

        // The first and last four columns keep SPACE from array creation. Outside 18..30 the input
        // is inverted; inside, BAR gives SPACE and SPACE toggles against the previous output.
        for (int i = 4; i < outer.length - 4; i++) {
            if (i >= 18 && i <= 30) {
                // With topIndex 3, column 28 is set to BAR in advance and column 27 stays SPACE;
                // column 29 then toggles against that BAR.
                if (topIndex == 3 && i == 27) {
                    typeOffset[i + 1] = BAR;
                } else if (topIndex == 3 && i == 28) {
                    // set on the previous position
                } else {
                    if (outer[i] == BAR) {
                        typeOffset[i] = SPACE;
                    }
                    else {
                        typeOffset[i] = (typeOffset[i - 1] == BAR) ? SPACE : BAR;
                    }
                }
            }
            else {
                if (outer[i] == SPACE) {
                    typeOffset[i] = BAR;
                }
                else {
                    typeOffset[i] = SPACE;
                }
            }

        }
    }

    /**
     * Maps the single-row grid into the output row.
     * Positions 18 - 30 and 65 - 77 follow the previous output value.
     *
     * @param topRow the row of the grid
     * @param sizeInWeightArr the mapped row
     */
    private void mapBottomBars(int[] topRow, int[] sizeInWeightArr) {

        for (int i = 4; i < topRow.length - 4; i++) {
            if ((i >= 18 && i <= 30) || (i >= 65 && i <= 77)) {
                // Same rule for the bottom check window: with bottomIndex 3, column 75 is set to
                // BAR in advance and column 74 stays SPACE.
                if (bottomIndex == 3 && i == 74) {
                    sizeInWeightArr[i + 1] = BAR;
                } else if (bottomIndex == 3 && i == 75) {
                    // set on the previous position
                } else {
                    if (topIndex == 3 && i == 27) {
                        sizeInWeightArr[i + 1] = BAR;
                    } else if (topIndex == 3 && i == 28) {
                        // set on the previous position
                    } else {
                        if (topRow[i] == BAR) {
                            sizeInWeightArr[i] = SPACE;
                        }
                        else {
                            sizeInWeightArr[i] = (sizeInWeightArr[i - 1] == BAR) ? SPACE : BAR;
                        }
                    }
                }
            }
            else {
                if (topRow[i] == SPACE) {
                    sizeInWeightArr[i] = BAR;
                }
                else {
                    sizeInWeightArr[i] = SPACE;
                }
            }

        }
    }

    /**
     * Fills rows 1, 2 and 3 of a five-row grid from rows 0 and 4.
     *
     * @param rows the representation grid of the barcode
     */

    private void fillAllLayers(int[][] rows) {
        boolean tracker = false;
        int val = rows[0].length;

        // row 1 follows row 0
        for (int podpos = 4; podpos < val - 4; podpos++) {
            // Row 1 follows row 0 by the same rule mapTopBars applies.
            if (podpos >= 18 && podpos <= 30) {
                if (rows[0][podpos] == 1) {
                    fillRun(rows, podpos, 1, 1, false);
                } else {
                    fillRun(rows, podpos, 1, 1, rows[1][podpos - 1] == 0);
                }
            } else if (rows[0][podpos] == 0) {
                fillRun(rows, podpos, 1, 1, true);
            } else {
                fillRun(rows, podpos, 1, 1, false);
            }
        }

        // row 2 alternates between space and bar
        for (int podpos = 4; podpos < val - 4; podpos++) {
            // Row 2 starts with SPACE at column 4 and alternates to the last inner column.
            fillRun(rows, podpos, 2, 1, tracker);
            tracker = tracker ? false : true;
        }

        // row 3 follows row 4
        for (int podpos = 4; podpos < val - 4; podpos++) {
            // Row 3 uses the window 19..31, one column right of row 1's; with bottomIndex 3,
            // column 29 is forced to BAR and column 28 stays SPACE.
            if (podpos >= 19 && podpos <= 31) {
                if (bottomIndex == 3 && podpos == 28) {
                    fillRun(rows, podpos + 1, 3, 1, true);
                } else if (bottomIndex == 3 && podpos == 29) {
                    // set on the previous position
                } else {
                    if (rows[4][podpos] == 1) {
                        fillRun(rows, podpos, 3, 1, false);
                    } else {
                        fillRun(rows, podpos, 3, 1, rows[3][podpos - 1] == 0);
                    }
                }
            } else if (rows[4][podpos] == 0) {
                fillRun(rows, podpos, 3, 1, true);
            } else {
                fillRun(rows, podpos, 3, 1, false);
            }
        }

    }
}
