/*
 * Parses and encodes GS1 application-identifier text written like "(01)12345678901231(10)AB".
 * split cuts the text at each parenthesized AI of two to four digits. validateField checks each
 * value against the regex from the spec table and falls back to a wildcard entry for the last
 * digit. encode writes every field with an FNC1 prefix. parse returns the validated fields, while
 * parseAndEncode goes straight to the FNC1 string; the spec table is built once in the constructor
 * and only read afterwards.
 */
package com.brabera.util.barcode.ai;

import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.generators.SpecialChars;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiParser {
    /**
     * Captures only the AI digits. Text such as "(1)" or "(12345)" does not match and stays part
     * of the surrounding value.
     */
    Pattern aiPattern = Pattern.compile("\\((\\d{2,4})\\)");

    /**
     * Keyed by the AI exactly as written in the table, including wildcard keys ending in 'n' such
     * as "310n".
     */
    private Hashtable<String, AiSpec> specs = new Hashtable<String, AiSpec>();

    /**
     * Reads the table four entries at a time (AI, regex, format, description), so its length must
     * stay a multiple of four or the last read overruns the array. Equal regex and text strings
     * are shared through the two caches. A repeated AI would overwrite the earlier spec.
     */
    public AiParser() {
        Hashtable<String, Pattern> patternCache = new Hashtable<String, Pattern>();
        Hashtable<String, String> stringCache = new Hashtable<String, String>();
        String[] specTable = specTable();
        for (int i = 0; i < specTable.length; i += 4) {
            Pattern pattern = compilePattern(patternCache, specTable[i + 1]);
            String format = intern(stringCache, specTable[i + 2]);
            String description = intern(stringCache, specTable[i + 3]);
            AiSpec spec = new AiSpec(pattern, format, description);
            specs.put(specTable[i], spec);
        }
        // The pattern cache is needed only while building, because each spec keeps its own Pattern
        // reference.
        patternCache.clear();
    }

    /**
     * Compiles each distinct regex string once, so the many entries using "\\d{6}" share a single
     * Pattern.
     */
    private static Pattern compilePattern(Hashtable<String, Pattern> cache, String string) {
        Pattern pattern = cache.get(string);
        if (pattern == null) {
            pattern = Pattern.compile(string);
            cache.put(string, pattern);
        }
        return pattern;
    }

    /**
     * Called at every AI boundary and once at the end, and gives the buffered text to the AI seen
     * before it. Non-empty text before the first AI is an error, but empty leading text is
     * ignored. Clearing the buffer is harmless because Matcher tracks its own append position, not
     * the buffer length.
     */
    private static void flushField(ArrayList<ApplicationIdentifier> fields, ApplicationIdentifier currentAi,
            StringBuffer buf) throws BarCodeException {
        if (currentAi != null) {
            currentAi.value = buf.toString();
            fields.add(currentAi);
        } else if (buf.length() > 0) {
            throw new BarCodeException("Missing AI (????)");
        }
        buf.setLength(0);
    }

    // AI, value pattern, format, description
    private static final String[] specTable() {
        // Builds a fresh array on every call. Codes ending in 'n' are wildcards for the final
        // digit and are resolved by findSpec, so "3102" is looked up as "310n".
        return new String[] { "00", "\\d{18}", "18 digits", "Serial Shipping Container Code(SSCC-18)", "01",
                "\\d{14}", "14 digits", "Global Trade Item Number (GTIN), Shipping Container Code (SSCC-14)", "02",
                "\\d{14}", "14 digits", "Number of containers", "10", ".{1,20}", "1-20 alphanumeric",
                "Batch Number", "11", "\\d{6}", "6 digits: YYMMDD", "Production Date", "13", "\\d{6}",
                "6 digits: YYMMDD", "Packaging Date", "15", "\\d{6}", "6 digits: YYMMDD",
                "Sell by Date (Quality Control)", "17", "\\d{6}", "6 digits: YYMMDD", "Expiration Date", "20",
                "\\d{2}", "2 digits", "Product Variant", "21", ".{1,20}", "1-20 alphanumeric", "Serial Number", "22",
                ".{1,29}", "1-29 alphanumeric", "HIBCC Quantity, Date, Batch and Link", "23n", ".{1,19}",
                "1-19 alphanumeric", "Lot Number", "240", ".{1,30}", "1-30 alphanumeric",
                "Additional Product Identification", "250", ".{1,30}", "1-30 alphanumeric",
                "Second Serial Number", "30", "", "-", "Quantity Each", "310n", "\\d{6}", "6 digits",
                "Product Net Weight in kg", "311n", "\\d{6}", "6 digits",
                "Product Length/1st Dimension, in meters", "312n", "\\d{6}", "6 digits",
                "Product Width/Diameter/2nd Dimension, in meters", "313n", "\\d{6}", "6 digits",
                "Product Depth/Thickness/3rd Dimension, in meters", "314n", "\\d{6}", "6 digits",
                "Product Area, in square meters", "315n", "\\d{6}", "6 digits", "Product Volume, in liters",
                "316n", "\\d{6}", "6 digits", "Product Volume, in cubic meters", "320n", "\\d{6}", "6 digits",
                "Product Net Weight, in pounds", "321n", "\\d{6}", "6 digits",
                "Product Length/1st Dimension, in inches", "322n", "\\d{6}", "6 digits",
                "Product Length/1st Dimension, in feet", "323n", "\\d{6}", "6 digits",
                "Product Length/1st Dimension, in yards", "324n", "\\d{6}", "6 digits",
                "Product Width/Diameter/2nd Dimension, in inches", "325n", "\\d{6}", "6 digits",
                "Product Width/Diameter/2nd Dimension, in feet", "326n", "\\d{6}", "6 digits",
                "Product Width/Diameter/2nd Dimension, in yards", "327n", "\\d{6}", "6 digits",
                "Product Depth/Thickness/3rd Dimension, in inches", "328n", "\\d{6}", "6 digits",
                "Product Depth/Thickness/3rd Dimension, in feet", "329n", "\\d{6}", "6 digits",
                "Product Depth/Thickness/3rd Dimension, in yards", "330n", "\\d{6}", "6 digits",
                "Container Gross Weight (Kg)", "331n", "\\d{6}", "6 digits",
                "Container Length/1st Dimension (Meters)", "332n", "\\d{6}", "6 digits",
                "Container Width/Diameter/2nd Dimension (Meters)", "333n", "\\d{6}", "6 digits",
                "Container Depth/Thickness/3rd Dimension (Meters)", "334n", "\\d{6}", "6 digits",
                "Container Area (Square Meters)", "335n", "\\d{6}", "6 digits",
                "Container Gross Volume (Liters)", "336n", "\\d{6}", "6 digits",
                "Container Gross Volume (Cubic Meters)", "340n", "\\d{6}", "6 digits",
                "Container Gross Weight (Pounds)", "341n", "\\d{6}", "6 digits",
                "Container Length/1st Dimension, in inches", "342n", "\\d{6}", "6 digits",
                "Container Length/1st Dimension, in feet", "343n", "\\d{6}", "6 digits",
                "Container Length/1st Dimension in, in yards", "344n", "\\d{6}", "6 digits",
                "Container Width/Diamater/2nd Dimension, in inches", "345n", "\\d{6}", "6 digits",
                "Container Width/Diameter/2nd Dimension, in feet", "346n", "\\d{6}", "6 digits",
                "Container Width/Diameter/2nd Dimension, in yards", "347n", "\\d{6}", "6 digits",
                "Container Depth/Thickness/Height/3rd Dimension, in inches", "348n", "\\d{6}", "6 digits",
                "Container Depth/Thickness/Height/3rd Dimension, in feet", "349n", "\\d{6}", "6 digits",
                "Container Depth/Thickness/Height/3rd Dimension, in yards", "350n", "\\d{6}", "6 digits",
                "Product Area (Square Inches)", "351n", "\\d{6}", "6 digits", "Product Area (Square Feet)", "352n",
                "\\d{6}", "6 digits", "Product Area (Square Yards)", "353n", "\\d{6}", "6 digits",
                "Container Area (Square Inches)", "354n", "\\d{6}", "6 digits", "Container Area (Square Feet)",
                "355n", "\\d{6}", "6 digits", "Container Area (Suqare Yards)", "356n", "\\d{6}", "6 digits",
                "Net Weight (Troy Ounces)", "360n", "\\d{6}", "6 digits", "Product Volume (Quarts)", "361n",
                "\\d{6}", "6 digits", "Product Volume (Gallons)", "362n", "\\d{6}", "6 digits",
                "Container Gross Volume (Quarts)", "363n", "\\d{6}", "6 digits", "Container Gross Volume (Gallons)",
                "364n", "\\d{6}", "6 digits", "Product Volume (Cubic Inches)", "365n", "\\d{6}", "6 digits",
                "Product Volume (Cubic Feet)", "366n", "\\d{6}", "6 digits", "Product Volume (Cubic Yards)", "367n",
                "\\d{6}", "6 digits", "Container Gross Volume (Cubic Inches)", "368n", "\\d{6}", "6 digits",
                "Container Gross Volume (Cubic Feet)", "369n", "\\d{6}", "6 digits",
                "Container Gross Volume (Cubic Yards)", "37", "\\d{1,8}", "1-8 digits", "Number of Units Contained",
                "400", ".{1,29}", "1-29 alphanumeric", "Customer Purchase Order Number", "410", "\\d{13}", "13 digits",
                "Ship To/Deliver To Location Code (EAN13 or DUNS code) (Global Location Number)", "411", "\\d{13}",
                "13 digits", "Bill To/Invoice Location Code (EAN13 or DUNS code) (Global Location Number)", "412",
                "\\d{13}", "13 digits", "Purchase From Location Code (EAN13 or DUNS code) (Global Location Number)",
                "413", "\\d{13}", "13 digits",
                "Ship for, Deliver for, or Forward to Location Code (Global Location Number)", "414", "\\d{13}",
                "13 digits", "Identification of a physical location (Global Location Number)", "420", ".{1,9}",
                "1-9 alphanumeric", "Ship To/Deliver To Postal Code (Single Postal Authority)", "421", ".{4,12}",
                "4-12 alphanumeric", "Ship To/Deliver To Postal Code (Multiple Postal Authority)", "7001", ".{1,20}",
                "?", "NATO Stock Number (NSN)", "8001", "\\d{14}", "14 digits",
                "Roll Products - Width/Length/Core Diameter", "8002", ".{1,20}", "1-20 alphanumeric",
                "Electronic Serial Number (ESN) for Cellular Phone", "8003", "\\d{14}.{1,16}",
                "14 Digit UPC + 1-16 Alphanumeric Serial Number",
                "UPC/EAN Number and Serial Number of Returnable Asset", "8004", ".{1,30}", "1-30 Alphanumeric",
                "UPC/EAN Serial Identification", "8005", "\\d{6}", "6 digits", "Price per Unit of Measure", "8100",
                "\\d{6}", "6 digits", "Coupon Extended Code: Number System and Offer", "8101", "\\d{10}", "10 digits",
                "8101 Coupon Extended Code: Number System, Offer, End of Offer", "8102", "\\d{2}", "2 digits",
                "Coupon Extended Code: Number System preceded by 0", "8110", "\\d{21,66}", "21-66 digits", "Coupon",
                "90", ".{1,30}", "1-30 alphanumeric", "Mutually Agreed Between Trading Partners", "91", "\\d{20}",
                "2-digit service  code, 9-digit customer ID,  8-digit package ID plus 1 Mod10 check digit",
                "USPS services", "92", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes", "93", ".{1,30}",
                "1-30 alphanumeric", "Internal Company Codes", "94", ".{1,30}", "1-30 alphanumeric",
                "Internal Company Codes", "95", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes", "96",
                ".{1,30}", "1-30 alphanumeric", "Internal Company Codes", "97", ".{1,30}", "1-30 alphanumeric",
                "Internal Company Codes", "98", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes", "99",
                ".{1,30}", "1-30 alphanumeric", "Internal Company Codes" };
    }

    /**
     * Returns the first equal string seen, so identical formats and descriptions share one object.
     * This uses a local table, not the JVM string pool.
     */
    private static String intern(Hashtable<String, String> strings, String string) {
        String interned = strings.get(string);
        if (interned == null) {
            strings.put(string, string);
        } else {
            string = interned;
        }
        return string;
    }

    /**
     * Tries an exact match first. For AIs longer than two characters it then replaces the last
     * character with 'n', so "3102" falls back to "310n" and "231" to "23n". A missing
     * two-character AI gives null.
     */
    public AiSpec findSpec(String ai) {
        AiSpec spec = specs.get(ai);
        if (spec == null && ai.length() > 2) {
            // fall back to the generic entry whose last digit is a wildcard
            spec = specs.get(ai.substring(0, ai.length() - 1) + 'n');
        }
        return spec;
    }

    /**
     * Normalizes the value in place before matching, so the field keeps the cleaned value that
     * encode later writes. For example, "(17)24 01 31" passes the six-digit pattern because its
     * spaces are stripped first. Unknown AIs and values that don't match both raise
     * BarCodeException.
     */
    public void validateField(ApplicationIdentifier field) throws BarCodeException {
        AiSpec spec = findSpec(field.code);
        if (spec == null) throw new BarCodeException("Invalid AI: " + field.code);
        field.value = spec.normalize(field.value);
        if (!spec.matches(field.value)) {
            throw new BarCodeException("Invalid format for AI ("+field.code+"): expected " + spec.format);
        }
    }

    /**
     * Stops at the first invalid field, and the fields before it have already been normalized.
     */
    public void validateAll(List<ApplicationIdentifier> fields) throws BarCodeException {
        for (ApplicationIdentifier field : fields) validateField(field);
    }

    /**
     * Validates first so the values are normalized. Each field, the first included, is written as
     * FNC1, then the AI digits, then the value, with no other separator; an empty list gives an
     * empty string.
     */
    public String encode(List<ApplicationIdentifier> fields) throws BarCodeException {
        validateAll(fields);
        StringBuffer buf = new StringBuffer(128);
        for (ApplicationIdentifier field : fields) {
            buf.append(SpecialChars.FNC1).append(field.code).append(field.value);
        }
        return buf.toString();
    }

    /**
     * Same as split followed by validateAll, and the returned fields hold normalized values.
     */
    public List<ApplicationIdentifier> parse(String input) throws BarCodeException {
        List<ApplicationIdentifier> fields = split(input);
        validateAll(fields);
        return fields;
    }

    /**
     * Example, "(01)12345678901231(10)AB": the first match flushes nothing, and the second flushes
     * "12345678901231" into AI 01. appendTail and the final flush then give AI 10 the value "AB".
     * An AI with nothing after it gets an empty value, which validation checks against its
     * pattern.
     */
    public List<ApplicationIdentifier> split(String input) throws BarCodeException {
        StringBuffer buf = new StringBuffer(input.length() + 16);
        ArrayList<ApplicationIdentifier> fields = new ArrayList<ApplicationIdentifier>();
        Matcher m = aiPattern.matcher(input);
        ApplicationIdentifier currentAi = null;
        while (m.find()) {
            // Appends the text between the previous match and this one, and drops the AI itself.
            m.appendReplacement(buf, "");
            flushField(fields, currentAi, buf);
            // The value stays null until the next flush assigns the text that follows.
            currentAi = new ApplicationIdentifier(m.group(1), null);
        }
        // Text after the last AI belongs to that AI. If no AI matched at all, any non-empty input
        // throws.
        m.appendTail(buf);
        flushField(fields, currentAi, buf);
        return fields;
    }

    /**
     * encode does the validation, so the result equals parse followed by encode.
     */
    public String parseAndEncode(String input) throws BarCodeException {
        List<ApplicationIdentifier> fields = split(input);
        return encode(fields);
    }
}
