/*
 * Packs input text into 12-bit values and turns each value into bar and space widths for a
 * multi-group postal barcode, then paints the result to a RowSink. encode(RowSink) drives the
 * flow: encode(String, int[][], boolean) fills a 12x21 group grid, that grid is flattened into one
 * run list, and encodeBottomRows (MODE_F, one line) or encodeTopRows (MODE_G, stacked rows of
 * rowCount groups) paints it. Each encodeGroup call folds the group's widths into a running
 * mod-211 weight, and the final call writes that weight into group 0. The static tables are shared
 * read-only by every instance.
 */
package com.syderix.encoder;

import render.RowSink;

public class RowPostalBarcode extends PostalBarcode {
	/**
	 * Row (len-2)/2 gives the layout for each group; the sign of an entry picks which end carries
	 * the three-width block, and its magnitude picks the blockSizes row and the codeTable pair.
	 */
	private static int[][] codewordTable;
	/**
	 * Read in pairs at (hi-2)*2 and (hi-2)*2+1, where hi runs 2..13, so indexes span 0..23,
	 * exactly these 24 entries.
	 */
	static int[] codeTable;
    /**
     * Every triple sums to 13, which lets the painting code find the block by testing three slots
     * for 13.
     */
    private static int[][] blockSizes;
    /**
     * Groups per stacked row in MODE_G; encodeTopRows clamps it to 1..10.
     */
    protected int rowCount = 2;
    
	static {
    	int[] table = {
    			  0,   1,  20, 189, 193,  62, 185, 113, 150,  46,
				 76,  43,  16, 109,  70, 134, 148,   6, 120,  79,
				103, 161,  55,  45
    	};
    	codeTable = table;
    	int[][] table2 = {
    			{1,-1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    			{1,-2, 2, 0, 0, 0, 0, 0, 0, 0, 0},
    			{1,-3, 2,-4, 0, 0, 0, 0, 0, 0, 0},
    			{1,-5, 2,-4, 3, 0, 0, 0, 0, 0, 0},
    			{1,-5, 2,-4, 4,-6, 0, 0, 0, 0, 0},
    			{1,-5, 2,-4, 5,-6, 6, 0, 0, 0, 0},
    			{1,-1, 2,-2, 3,-3, 4,-4, 0, 0, 0},
    			{1,-1, 2,-2, 3,-3, 4,-5, 5, 0, 0},
    			{1,-1, 2,-2, 3,-3, 4,-5, 6,-6, 0},
                {1,-1, 2,-2, 3,-4, 4,-5, 5,-6, 6}
    	};
    	codewordTable = table2;
    	int[][] table3 = {
    			{1,8,4},
    			{3,6,4},
    			{3,4,6},
    			{3,2,8},
    			{2,6,5},
    			{2,2,9}
    	};
    	blockSizes = table3;
    }
    
    public RowPostalBarcode() {
        // Mode 8 is the only mode encode(RowSink) acts on.
        mode = 8;
        type = MODE_F;
    }

    // Packs the data into 12-bit values and spreads them over codeword groups.
    // Returns the number of values plus one, or 0 if the data can't be encoded.
    protected int encode(String data, int[][] codewords, boolean isPreData) {
    	// 36 bytes hold 288 bits, room for the 24 twelve-bit values readNibble can address.
    	byte[] dec = new byte[36];
    	BitWriter writer = new BitWriter();
    	int len;
    	writer.maxLength = 22;
    	if (type == MODE_G) writer.maxLength = 2*rowCount;
    	// indexOfCaret yields 0 both with no caret and with a caret first, so only a caret further
    	// in rejects the data.
    	if ((writer.validate(data) != 0) || (indexOfCaret(data) != 0)) return 0;
    	// The flag passed as isPreData goes into dec ahead of the text that writer.encode adds
    	// from position 1.
    	writer.writeBits(dec, 0, 1, (isPreData ? 1 : 0), 1);
    	len = writer.encode(data, dec, 1);
    	if (len < 0) return 0;
    	// At most one of these three blocks fires, since their tests on bits 6 and 5 exclude each
    	// other; each stores the parity of len+1 and a len>13 flag, e.g. dec[0]=64 with len 14
    	// becomes 64|32|16 = 112.
    	if ((dec[0] & 64) == 64) {
    		dec[0] |= ((len+1)&1) << 5;
    		if (len > 13) dec[0] |= 16;
    	}
    	if ((dec[0] & 96) == 0) {
    		dec[0] |= ((len+1)&1) << 4;
    		if (len > 13) dec[0] |= 8;
    	}
    	if ((dec[0] & 113) == 48) {
    		dec[0] |= ((len+1)&1) << 1;
    		if (len > 13) dec[0] |= 1;
    	}
    	int last = 0;
    	// Every encodeGroup result is taken mod 211, so weight stays in 0..210 and the final call
    	// can pack it with len-3, e.g. len 4 and weight 100 give 100+211 = 311.
    	int weight = 0;
    	int cw;
    	int hi;
    	int lo;
    	int cws = (len-2)/2;
    	for (int i=0; i<(len+2)/2; i++) {
    		cw = codewordTable[cws][i];
    		// Example: cw 2 gives hi 4 and factors codeTable[4] and codeTable[5]; cw -2 gives hi 5
    		// and codeTable[6], codeTable[7].
    		if (cw >= 0) hi = cw*2; else hi = -cw*2+1;
    		if (i > 0) {
    			// Value 2i-1 goes into slots 0..7 of group i and value 2i into slots 13..20,
    			// leaving slots 0..7 of group 0 free for the final length and check value.
    			last = codeTable[(hi-2)*2];
    			lo = readNibble(dec, i*2-1);
    			weight = encodeGroup(codewords[i], 0, lo, weight, last, true);
    		}
    		
    		// Slots 8..12 hold the block: a negative cw puts the triple reversed at 12..10 with
    		// two 1s before it, a positive one puts it at 8..10 with two 1s after.
    		if (cw < 0) {
    			codewords[i][12] = blockSizes[-cw-1][0];
    			codewords[i][11] = blockSizes[-cw-1][1];
    			codewords[i][10] = blockSizes[-cw-1][2];
    			codewords[i][9] = 1;
    			codewords[i][8] = 1;
    		} else {
    			codewords[i][8] = blockSizes[cw-1][0];
    			codewords[i][9] = blockSizes[cw-1][1];
    			codewords[i][10] = blockSizes[cw-1][2];
    			codewords[i][11] = 1;
    			codewords[i][12] = 1;
    		}
    		if (len > i*2) {
    			last = codeTable[(hi-2)*2+1];
    			lo = readNibble(dec, i*2);
    			weight = encodeGroup(codewords[i], 13, lo, weight, last, false);
    		}
    	}
    	// The first group carries the length and the check value.
    	encodeGroup(codewords[0], 0, weight+(len-3)*211, 0, last, true);
    	// Example: len 4 uses three groups, the last only half filled, and returns 5.
    	return len+1;
    }

	protected int toUnsignedByte(byte b) {
		// Same as b & 0xFF, e.g. -1 gives 255.
		return (b >= 0)?(int)b:256+(int)b;
	}
    
	protected void encodeTopRows(RowSink sink, int[] codewords, int rows) throws Exception {
		// The clamp keeps width and the 100-row grids large enough.
		if (rowCount < 1) rowCount = 1;
		if (rowCount > 10) rowCount = 10;
        int start = 0;
        int isp = 0;
        int rowsDone = 0;
        int y = 0;
        // Each group gets 49 columns, plus a 2-run guard at each side.
        int width = rowCount*49+2+2;
        int[][] rowsOutput = newGrid(width, 100, DEFAULT_FILL);
        int[][] rowsAddon = newGrid(width, 100, DEFAULT_FILL);
        int[] rowHeight = new int[100];
        boolean[] addEmptyRow = new boolean[100];
        // Each stacked row takes four grid rows: the bar row at isp and three separator rows after
        // it.
        while (rowsDone < rows) {
        	rowHeight[isp+1]=scale;
        	rowHeight[isp+2]=scale;
        	rowHeight[isp+3]=scale;
        	addEmptyRow[isp+1]=false;
        	addEmptyRow[isp+2]=false;
        	addEmptyRow[isp+3]=false;
        	if (rowsDone > 0) isp += 4;
        	y++;
        	addEmptyRow[isp] = false;
        	// With an even rowCount every second stacked row is flagged, then reversed once all
        	// rows are painted.
        	if ((((rowCount & 1) == 0) && (!isOddRow(y)))) {
            	addEmptyRow[isp] = true;
        	}
        	int dc = 0;
        	// When the last stacked row is short by an odd number of groups, the flag is dropped
        	// and an extra run pads the row instead.
        	if ((addEmptyRow[isp]) && (rowCount + rowsDone > rows) && (isOddRow(rows - (rowCount + rowsDone)))) {
        		addEmptyRow[isp] = false;
        		dc += paintRun(rowsOutput, mirrorIndex(dc, false, rowsOutput[0].length), isp, 1, false, false, BAR);
        	}
            dc += paintRun(rowsOutput, mirrorIndex(dc, false, rowsOutput[0].length), isp, 1, false, false, BAR);
            dc += paintRun(rowsOutput, mirrorIndex(dc, false, rowsOutput[0].length), isp, 1, true, false, BAR);
            int c = 1;
            for (int r=0; r<rowCount; r++) {
            	if (rowsDone >= rows) break;
            	int pos = start;
            	// 21 runs per group is odd, so c ends flipped and the next group starts in the
            	// other colour.
            	for (int column=0; column<21; column++) {
            		// Only the three runs forming the 13-wide block are copied into rowsAddon.
            		if ((column >= 8) && (column <  11) && (codewords[start+8] + codewords[start+9] + codewords[start+10] == 13)) {
            			paintRun(rowsAddon, mirrorIndex(dc, false, rowsOutput[0].length), isp, codewords[pos], c == 0, false, BAR);
            		}
            		if ((column >= 10) && (column <  13) && (codewords[start+10] + codewords[start+11] + codewords[start+12] == 13)) {
            			paintRun(rowsAddon, mirrorIndex(dc, false, rowsOutput[0].length), isp, codewords[pos], c == 0, false, BAR);
            		}
            		dc += paintRun(rowsOutput, mirrorIndex(dc, false, rowsOutput[0].length), isp, codewords[pos], c == 0, false, BAR);
            		pos++;
            		if (c != 0) c = 0; else c = 1;
            	}
            	rowsDone++;
            	start = pos;
            }
            dc += paintRun(rowsOutput, mirrorIndex(dc, false, rowsOutput[0].length), isp, 1, c == 0, false, BAR);
            int d = c != 0 ? 0 : 1;
            dc += paintRun(rowsOutput, mirrorIndex(dc, false, rowsOutput[0].length), isp, 1, d == 0, false, BAR);
            // Separators are filled between the previous bar row and this one, so they only start
            // once a second row exists.
            if (isp >= 4) fillRowFlags(rowsOutput, rowsAddon, isp-4);
            rowHeight[isp] = barHeight;
        }
        // y starts at 1, so row 0 is never flagged and rows i-1 and i+1 stay inside the grid.
        for (int i=0; i <=isp; i+=4) {
        	if (addEmptyRow[i]) {
        		reverseArray(rowsOutput[i]);
        		reverseArray(rowsOutput[i-1]);
        		reverseArray(rowsOutput[i+1]);
        		reverseArray(rowsAddon[i]);
        	}
        }
        int[] rowOutput = new int[rowsOutput[0].length];
        deriveRow(rowsOutput[0], rowsAddon[0], rowOutput);
        writeRows(sink, rowsOutput, rowOutput, true, true, 4);
	}
	
	protected void encodeBottomRows(RowSink sink, int[] codewords, int rows) throws Exception { 
        // One grid row holding every group side by side, 49 columns each plus 4 for the guards.
        int[][] rowsOutput = newGrid(rows * 49 + 4, 1, DEFAULT_FILL);
        int[][] rowsAddon = newGrid(rowsOutput[0].length, 1, DEFAULT_FILL);
        int isp = 0;
        // Here isp is a column position, moved by the width each fillRun returns.
        isp += fillRun(rowsOutput, isp, 0, 1, false);
        isp += fillRun(rowsOutput, isp, 0, 1, true);
        boolean c = false;
        int start = 0;
        boolean d = true;

        for (int row = 0; row < rows; row++) {
            int pos = start;
            for (int column = 0; column < 21; column++) {
                // Since each triple sums to 13 and the two 1s keep the other three-slot sum below
                // 13, exactly one block per group is marked.
                if (((column >= 8) && (column <  11) && (codewords[start+8] + codewords[start+9] + codewords[start+10] == 13)) ||
                	((column >= 10) && (column <  13) && (codewords[start+10] + codewords[start+11] + codewords[start+12] == 13))) {
                	fillRun(rowsAddon, isp, 0, codewords[pos], c);
                }
            	isp += fillRun(rowsOutput, isp, 0, codewords[pos], c);
                // d remembers the colour of the last run with nonzero width, so the end guards
                // follow the real last bar or space.
                if (codewords[pos] > 0) d = c;
                pos++;
                if (c) c = false; else c = true;
            }
            start = pos;
        }
        isp += fillRun(rowsOutput, isp, 0, 1, !d);
        isp += fillRun(rowsOutput, isp, 0, 1, d);
        int[] rowOutput = new int[rowsOutput[0].length];
        deriveRow(rowsOutput[0], rowsAddon[0], rowOutput);
        writeRows(sink, rowsOutput, rowOutput, true, true, 4);
	}

	@Override
	protected void encode(RowSink sink) throws Exception {
		super.encode(sink);
		if (mode == 8) {
	        if ((type != MODE_F) && (type != MODE_G)) type = MODE_F;
	        hasSuffix = (extra.length()>0);
	        if (barHeight < 34*scale) barHeight = 34*scale;
	        // Twelve groups suffice because encode allows at most 22 values, which need (22+2)/2 =
	        // 12 groups.
	        int[][] codewords = new int[12][21];
	        int[] codewords2 = new int[256];
	        int len = encode(data, codewords, hasSuffix);
	        int i2Length = 0;
	        int codewordValue = 0;
	        int i;
	        // Flatten the groups into one array.
	        for (i=0; i<len-1; i+=2) {
	            codewordValue++;
	        	for (int j=0; j<21; j++) {
	                codewords2[i2Length]=codewords[i/2][j];
	                i2Length ++;
	        	}
	        }
	        if (i == len-1) {
	        	// A trailing single value fills only the first 13 entries of its group.
	            codewordValue++;
	        	for (int j=0; j<13; j++) {
	                codewords2[i2Length]=codewords[i/2][j];
	                i2Length ++;
	        	}
	        }
	        // Any type other than MODE_G was already turned into MODE_F above, so it takes the
	        // single-line path.
	        if (type != MODE_G) {
	        	encodeBottomRows(sink, codewords2, codewordValue);
	        } else {
	        	encodeTopRows(sink, codewords2, codewordValue);
	        }
		}
	}

    protected boolean isOddRow(int i) {
        return ((i & 1) != 0);
    }
    
	/**
	 * Splits codeword by value range into two ranks, unranks each into four widths, stores them in
	 * slots isp2..isp2+7 and returns last plus their weighted sum, mod 211; factor weights the
	 * first four widths and factor*3 the rest, each weight multiplied by 9 mod 211 per step.
	 */
	private int encodeGroup(int[] codewords, int isp2, int codeword, int last, int factor, boolean rev) {
		int sum=last;
		int[][] codeGroup = new int[5][];
		int[] code0 = new int[7];
		code0[0]=12;
		code0[1]=7;
		code0[2]=5;
		code0[3]=2;
		code0[4]=4;
		code0[5]=0;
		code0[6]=347;

		codeGroup[0] = code0;
		codeGroup[1] = new int[] {10, 5, 7, 4, 20, 348, 1387};
		codeGroup[2] = new int[] {8, 4, 9, 5, 52, 1388, 2947};
		codeGroup[3] = new int[] {6, 3, 11, 6, 104, 2948, 3987};
		codeGroup[4] = new int[] {4, 1, 13, 8, 204, 3988, 4191};

		int last2=(factor*3) % 211;
		int j=0;
		// Find the value range the codeword falls into.
		while ((codeword > codeGroup[j][6]) && (j<4)) j ++;
		long div = (long) Math.floor((codeword - codeGroup[j][5])/codeGroup[j][4]);
		long mod = (long) Math.floor((codeword - codeGroup[j][5]) % codeGroup[j][4]);
		int[] rv = unrankCombination((int)div, codeGroup[j][0], 4, codeGroup[j][1], 0);
		int k;
		for (k=0; k<4; k++) {
			// With rev the first four widths land in even slots and the rest in odd ones; without
			// it the order is mirrored into slots 7,5,3,1 and 6,4,2,0.
			if (rev) {
				codewords[k*2+isp2]=rv[k];
			} else {
				codewords[7-k*2+isp2]=rv[k];
			}
			sum = (rv[k]*factor+sum) % 211;
			factor = factor*9 % 211;
		}
		rv = unrankCombination((int)mod, codeGroup[j][2], 4, codeGroup[j][3], 1);
		for (k=0; k<4; k++) {
			if (rev) {
				codewords[k*2+1+isp2]=rv[k];
			} else {
				codewords[6-k*2+isp2]=rv[k];
			}
			sum = (sum+rv[k]*last2) % 211;
			last2 = last2*9 % 211;
		}
		return sum;
	}

    // Return unsigned 12 bit value.
	private int readNibble(byte[] dec, int i) {
		// Value i occupies bits 12i..12i+11: i=1 takes the low nibble of dec[1] and all of dec[2],
		// i=2 takes dec[3] and the high nibble of dec[4].
		int j = i*3/2;
		int a1;
		int b;
		int r;
		if ((i&1) != 0) {
			a1=(toUnsignedByte(dec[j]) & 15) << 8;
			j++;
			b=toUnsignedByte(dec[j]);
			r=a1+b;
		} else {
			a1=toUnsignedByte(dec[j]) << 4;
			j++;
			b=toUnsignedByte(dec[j]) >> 4;
			r=a1+b;
		}
		return r;
	}

	private int indexOfCaret(String data) {
        for (int i=0; i<data.length(); i++) {
        	if (data.charAt(i)=='^') return i;
        }
		return 0;
	}

	private int mirrorIndex(int dc, boolean debugA, int length) {
    	// Every call here passes false, so dc comes back unchanged.
    	if (debugA) dc = length-(dc+1);
		return dc;
	}

	private void fillRowFlags(int[][] rowsOutput, int[][] rowsAddon, int isp) {
        int dc;
        int dc2;
        int isp1;
        isp1 = isp + 1;
        // Row isp+1 is derived from bar row isp: marked block runs follow rowsAddon, all others
        // take the opposite colour of the bar row, stopping four columns before the painted part
        // ends.
        for (dc = 4; (dc < rowsOutput[0].length - 4) && (rowsOutput[isp][dc+4] != DEFAULT_FILL); dc++) {
        	if (rowsAddon[isp][dc] != DEFAULT_FILL) {
        		if (rowsAddon[isp][dc] == BAR) {
        			fillRun(rowsOutput, dc, isp1, 1, false);
        		} else {
        			fillRun(rowsOutput, dc, isp1, 1, rowsOutput[isp1][dc-1] == 0);
        		}
        	} else {
        		 if (rowsOutput[isp][dc] == SPACE) {
        			 fillRun(rowsOutput, dc, isp1, 1, true);
        		 } else {
        			 fillRun(rowsOutput, dc, isp1, 1, false);
        		 }
        	}
        }
        // The middle separator row alternates colour on every column.
        boolean bq = false;
        isp1 ++;
        for (dc = 4; dc < rowsOutput[0].length - 4; dc++) {
        	fillRun(rowsOutput, dc, isp1, 1, bq);
            if (bq) bq = false; else bq = true;
        }
        dc2 = isp + 3;
        // Row isp+3 is derived the same way, from the next bar row at isp+4.
        for (dc=4; (dc < rowsOutput[0].length - 4) && (rowsOutput[isp+4][dc+4] != DEFAULT_FILL); dc++) {
        	if (rowsAddon[isp+4][dc] != DEFAULT_FILL) {
        		if (rowsAddon[isp+4][dc] == BAR) {
        			fillRun(rowsOutput, dc, dc2, 1, false);
        		} else {
        			fillRun(rowsOutput, dc, dc2, 1, rowsOutput[dc2][dc-1] == 0);
        		}
        	} else {
        		 if (rowsOutput[isp+4][dc] == SPACE) {
        			 fillRun(rowsOutput, dc, dc2, 1, true);
        		 } else {
        			 fillRun(rowsOutput, dc, dc2, 1, false);
        		 }
        	}
        }
	}
	private void deriveRow(int[] rowsOutput, int[] rowsAddon, int[] rowOutput) {
        int dc;
        // Same rule as fillRowFlags, but writes a single row into rowOutput instead of a grid.
        for (dc = 4; (dc < rowsOutput.length - 4) && (rowsOutput[dc+4] != DEFAULT_FILL); dc++) {
        	if (rowsAddon[dc] != DEFAULT_FILL) {
        		if (rowsAddon[dc] == BAR) {
        			rowOutput[dc] = SPACE;
        		} else {
        			rowOutput[dc] = rowOutput[dc-1]==BAR?SPACE:BAR;
        		}
        	} else {
        		 if (rowsOutput[dc] == SPACE) {
        			 rowOutput[dc] = BAR;
        		 } else {
        			 rowOutput[dc] = SPACE;
        		 }
        	}
        }
	}
	protected void reverseArray(int[] array) {
		// The copy is needed because the array is reversed in place.
		int[] tmp = new int[array.length];
        for (int j=0; j<array.length; j++) {
        	tmp[j]=array[j];
        }
        for (int j=0; j<array.length; j++) {
        	array[j]=tmp[array.length-(j+1)];
        }
	}

}
