/*
 * Translates between the app's symbology strings and ZXing BarcodeFormat values, and supplies
 * display names, icon drawables and a linear or 2D classification for formats. The lookup tables
 * are filled once in the static initializer and are only read afterwards. Format detection tries
 * to encode a payload with ZXing's MultiFormatWriter in each format of a fixed, ordered list, and
 * a format counts as possible when encoding returns a matrix without throwing. normalizeSymbology
 * turns loose labels into the keys that formatForSymbology expects, and isLinearCode chains that
 * lookup into isLinear.
 */
package com.brabera.beepngo.utils;

import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.brabera.beepngo.R;
import com.brabera.beepngo.protocol.Code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BarcodeTypes {

	/**
	 * Keyed by the app's symbology strings. Both "EAN-13" and "JAN" map to EAN_13, so the reverse
	 * table cannot be an exact inverse of this one.
	 */
	private static final Map<String, BarcodeFormat> formatsBySymbology = new HashMap<>();
	/**
	 * Gives one string per format, so EAN_13 always comes back as "EAN-13" and never as "JAN".
	 * UPC_E, CODE_93 and other formats without an entry make symbologyFor return null.
	 */
	private static final Map<BarcodeFormat, String> symbologiesByFormat = new HashMap<>();
	/**
	 * Also covers UPC_E, UPC_EAN_EXTENSION and CODE_93, which the other tables lack. Any format
	 * not listed here falls back to type_none in iconFor.
	 */
	private static final Map<BarcodeFormat, Integer> iconsByFormat = new HashMap<>();
	/**
	 * CODABAR has no entry, so displayNameFor returns null for it.
	 */
	private static final Map<BarcodeFormat, String> displayNamesByFormat = new HashMap<>();
	private static final Set<BarcodeFormat> linearFormats = new HashSet<>();
	/**
	 * CODABAR and RSS_EXPANDED are not in this list, so detection never reports them even though
	 * they have symbologies.
	 */
	private static final BarcodeFormat[] scannableFormats;

	static {
		formatsBySymbology.put("UPC", BarcodeFormat.UPC_A);
		formatsBySymbology.put("Code128", BarcodeFormat.CODE_128);
		formatsBySymbology.put("Code39", BarcodeFormat.CODE_39);
		formatsBySymbology.put("EAN-13", BarcodeFormat.EAN_13);
		formatsBySymbology.put("EAN-8", BarcodeFormat.EAN_8);
		formatsBySymbology.put("JAN", BarcodeFormat.EAN_13);
		formatsBySymbology.put("I2of5", BarcodeFormat.ITF);
		formatsBySymbology.put("GS1-Databar", BarcodeFormat.RSS_EXPANDED);
		formatsBySymbology.put("PDF417", BarcodeFormat.PDF_417);
		formatsBySymbology.put("QR_CODE", BarcodeFormat.QR_CODE);
		formatsBySymbology.put("DATA_MATRIX", BarcodeFormat.DATA_MATRIX);
		formatsBySymbology.put("CODABAR", BarcodeFormat.CODABAR);
		formatsBySymbology.put("AZTEC", BarcodeFormat.AZTEC);

		symbologiesByFormat.put(BarcodeFormat.UPC_A, "UPC");
		symbologiesByFormat.put(BarcodeFormat.CODE_128, "Code128");
		symbologiesByFormat.put(BarcodeFormat.CODE_39, "Code39");
		symbologiesByFormat.put(BarcodeFormat.EAN_13, "EAN-13");
		symbologiesByFormat.put(BarcodeFormat.EAN_8, "EAN-8");
		symbologiesByFormat.put(BarcodeFormat.ITF, "I2of5");
		symbologiesByFormat.put(BarcodeFormat.RSS_EXPANDED, "GS1-Databar");
		symbologiesByFormat.put(BarcodeFormat.PDF_417, "PDF417");
		symbologiesByFormat.put(BarcodeFormat.QR_CODE, "QR_CODE");
		symbologiesByFormat.put(BarcodeFormat.DATA_MATRIX, "DATA_MATRIX");
		symbologiesByFormat.put(BarcodeFormat.CODABAR, "CODABAR");
		symbologiesByFormat.put(BarcodeFormat.AZTEC, "AZTEC");

		displayNamesByFormat.put(BarcodeFormat.UPC_A, "UPC");
		displayNamesByFormat.put(BarcodeFormat.CODE_128, "Code 128");
		displayNamesByFormat.put(BarcodeFormat.CODE_39, "Code 39");
		displayNamesByFormat.put(BarcodeFormat.EAN_13, "EAN 13");
		displayNamesByFormat.put(BarcodeFormat.EAN_8, "EAN 8");
		displayNamesByFormat.put(BarcodeFormat.ITF, "ITF");
		displayNamesByFormat.put(BarcodeFormat.RSS_EXPANDED, "GS1 Databar");
		displayNamesByFormat.put(BarcodeFormat.PDF_417, "PDF 417");
		displayNamesByFormat.put(BarcodeFormat.DATA_MATRIX, "Data Matrix");
		displayNamesByFormat.put(BarcodeFormat.QR_CODE, "QR Code");
		displayNamesByFormat.put(BarcodeFormat.AZTEC, "Aztec");

		iconsByFormat.put(BarcodeFormat.UPC_A, R.drawable.type_upc);
		iconsByFormat.put(BarcodeFormat.UPC_E, R.drawable.type_upc);
		iconsByFormat.put(BarcodeFormat.UPC_EAN_EXTENSION, R.drawable.type_upc);
		iconsByFormat.put(BarcodeFormat.EAN_13, R.drawable.type_upc);
		iconsByFormat.put(BarcodeFormat.EAN_8, R.drawable.type_upc);
		iconsByFormat.put(BarcodeFormat.CODE_128, R.drawable.type_code128);
		iconsByFormat.put(BarcodeFormat.CODE_39, R.drawable.type_code39);
		iconsByFormat.put(BarcodeFormat.CODE_93, R.drawable.type_code39);
		iconsByFormat.put(BarcodeFormat.RSS_EXPANDED, R.drawable.type_databar);
		iconsByFormat.put(BarcodeFormat.PDF_417, R.drawable.type_pdf417);
		iconsByFormat.put(BarcodeFormat.DATA_MATRIX, R.drawable.type_datamatrix);
		iconsByFormat.put(BarcodeFormat.AZTEC, R.drawable.type_aztec);
		iconsByFormat.put(BarcodeFormat.QR_CODE, R.drawable.type_qrcode);
		iconsByFormat.put(BarcodeFormat.CODABAR, R.drawable.type_others);
		iconsByFormat.put(BarcodeFormat.ITF, R.drawable.type_others);

		linearFormats.add(BarcodeFormat.CODABAR);
		linearFormats.add(BarcodeFormat.CODE_39);
		linearFormats.add(BarcodeFormat.CODE_93);
		linearFormats.add(BarcodeFormat.CODE_128);
		linearFormats.add(BarcodeFormat.EAN_8);
		linearFormats.add(BarcodeFormat.EAN_13);
		linearFormats.add(BarcodeFormat.ITF);
		linearFormats.add(BarcodeFormat.RSS_14);
		linearFormats.add(BarcodeFormat.RSS_EXPANDED);
		linearFormats.add(BarcodeFormat.UPC_A);
		linearFormats.add(BarcodeFormat.UPC_E);
		linearFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);
		linearFormats.add(BarcodeFormat.RSS_EXPANDED);

		// formats tried, in this order, when detecting the format of a payload
		scannableFormats = new BarcodeFormat[] {
				BarcodeFormat.UPC_A,
				BarcodeFormat.EAN_8,
				BarcodeFormat.EAN_13,
				BarcodeFormat.ITF,
				BarcodeFormat.CODE_39,
				BarcodeFormat.CODE_128,
				BarcodeFormat.QR_CODE,
				BarcodeFormat.PDF_417,
				BarcodeFormat.DATA_MATRIX,
				BarcodeFormat.AZTEC
		};

	}

	/**
	 * The checks run in a fixed order and the first match wins. For example, "UPC-E" becomes "UPC"
	 * and "GS1-128" becomes "Code128". "EAN-128" hits the "128" branch first and, because it
	 * starts with neither CODE nor GS1, comes back unchanged without reaching the EAN branch.
	 * Labels that match no branch are returned as given, and null returns null.
	 */
	public static String normalizeSymbology(String symbology) {
		if (symbology == null) {
			symbology = null;
		} else if (symbology.contains("UPC") || symbology.contains("upc")) {
			symbology = "UPC";
		} else if (symbology.contains("128")) {
			if (symbology.startsWith("CODE") || symbology.startsWith("GS1")) {
				symbology = "Code128";
			}
		} else if (symbology.contains("39")) {
			symbology = "Code39";
		} else if (symbology.contains("EAN")) {
			// "13" is tested before "8". An EAN label containing neither digit string is returned
			// unchanged.
			if (symbology.contains("13")) {
				symbology = "EAN-13";
			}
			else if (symbology.contains("8")) {
				symbology = "EAN-8";
			}
		}
		else if (symbology.contains("JAN")) {
			symbology = "JAN";
		}
		else if (symbology.contains("ITF") || symbology.contains("itf")) {
			symbology = "I2of5";
		}
		else if (symbology.equals("PDF_417")) {
			symbology = "PDF417";
		}
		return symbology;
	}

	/**
	 * Detect which barcode format the given string would be encoded as.
	 * Requiring a valid encoding in a non-failing format ensures that the payload is minimally well-formed. NOTE: no other validity checks here!
	 * There could be more than one format that encodes correctly...will return first in order provided.
	 * <p>
	 * Order formats so that the most restrictive ones are listed first, and
	 * the most permissive ones are last in the array.
	 *
	 * @param payload the string to be tested
	 * @return BarcodeFormat, or null if no valid format found
	 */
	public static BarcodeFormat detectFormat(String payload) {
		// An exception from one format counts as "does not fit" and the loop moves on. The first
		// success wins, so a payload accepted by both EAN_8 and CODE_128 is reported as EAN_8
		// because of the array order.
		for (BarcodeFormat format : scannableFormats) {
			try {
				if (encode(payload, format) != null) {
					return format;
				}
			} catch (Exception e) {
				continue;
			}
		}
		return null;
	}

	/**
	 * Helper method that returns all possible formats a given barcode could be encoded as.
	 *
	 * @param payload the string to be tested against all formats.
	 * @return a list of all valid encodings.
	 */
	public static List<BarcodeFormat> detectAllFormats(String payload) {
		// Uses the same loop as detectFormat but without stopping early. The list keeps the order
		// of scannableFormats and is empty, never null, when nothing encodes.
		List<BarcodeFormat> formats = new ArrayList<>();
		for (BarcodeFormat format : scannableFormats) {
			try {
				if (encode(payload, format) != null) {
					formats.add(format);
				}
			} catch (Exception e) {
				continue;
			}
		}
		return formats;
	}

	public static BitMatrix encode(String payload, BarcodeFormat format) throws Exception {
		// Width and height of zero and no hints request the symbol at its own size. The detection
		// methods only look at whether this call succeeds.
		return new MultiFormatWriter().encode(payload, format, 0, 0, null);
	}

	public static boolean isNoBarcode(String barcodeFormat) {
		// Null, empty and the "NO_BARCODE" marker that symbologyFor returns for a null format all
		// count as having no barcode.
		return TextUtils.isEmpty(barcodeFormat) || "NO_BARCODE".equals(barcodeFormat);
	}

	public static boolean is2DSymbology(String symbology) {
		// PDF417 matches as a substring, so any label containing it qualifies. The other three
		// must match exactly.
		return (!TextUtils.isEmpty(symbology) &&
				(symbology.contains("PDF417") ||
						symbology.equals("QR_CODE") ||
						symbology.equals("DATA_MATRIX") ||
						symbology.equals("AZTEC")));
	}

	public static boolean is2DFormat(BarcodeFormat format) {
		// A null format makes the enum switch throw NullPointerException. Every format not listed
		// falls through to false.
		switch (format) {
			case PDF_417:
			case DATA_MATRIX:
			case QR_CODE:
			case AZTEC:
				return true;
		}
		return false;
	}

	public static BarcodeFormat formatForSymbology(String symbology) {
		// Exact, case-sensitive lookup, so raw labels should go through normalizeSymbology first.
		// Unknown or null keys give null.
		return formatsBySymbology.get(symbology);
	}

	public static String symbologyFor(BarcodeFormat format) {
		// A null format gives the "NO_BARCODE" marker that isNoBarcode recognises. A format
		// without a table entry gives null.
		return format == null ? "NO_BARCODE" : symbologiesByFormat.get(format);
	}

	public static String displayNameFor(BarcodeFormat format) {
		return displayNamesByFormat.get(format);
	}

	public static int iconFor(BarcodeFormat format) {
		Integer iconId = iconsByFormat.get(format);
		// Unmapped formats, and null, fall back to the type_none drawable.
		return iconId == null ? R.drawable.type_none : iconId;
	}

	public static boolean isLinear(BarcodeFormat barcodeFormat) {
		return linearFormats.contains(barcodeFormat);
	}

	public static boolean isLinearCode(Code code) {
		// Text-type codes are never linear. Other codes need a symbology that formatForSymbology
		// knows: "UPC" maps to UPC_A and returns true, "QR_CODE" returns false, and an unknown
		// label returns false.
		if (!code.getType().equals(Code.Type.text)) {
			BarcodeFormat barcodeFormat = BarcodeTypes.formatForSymbology(code.getSymbology());
			if (barcodeFormat != null) {
				return BarcodeTypes.isLinear(barcodeFormat);
			}
		}
		return false;
	}

}
