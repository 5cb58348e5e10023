/*
 * Holds one AI's value regex and its message texts, and cleans values before matching. All-digit
 * patterns strip every whitespace character, so "24 01 31" becomes "240131"; other patterns only
 * trim the ends.
 */
package com.brabera.util.barcode.ai;

import java.util.regex.Pattern;

public class AiSpec {
    Pattern pattern;
    String format;
    String description;
    boolean numeric;

    public AiSpec(Pattern pattern, String format, String description) {
        super();
        this.pattern = pattern;
        this.format = format;
        this.description = description;
        String aiPattern = pattern.pattern();
        // Numeric only when the regex starts with \d and has no '.', so "\\d{14}.{1,16}" is not
        // numeric.
        numeric = aiPattern.startsWith("\\d") && !aiPattern.contains(".");
    }

    public boolean matches(String value) {
        return pattern.matcher(value).matches();
    }

    public String normalize(String value) {
        if (numeric) {
            return value.replaceAll("\\s", "");
        } else {
            return value.trim();
        }
    }
}
