/*
 * Wraps an AiParser to check and normalize text. validate rejects characters above 7-bit ASCII
 * before parsing, and normalize returns parseAndEncode's result with BarCodeException turned into
 * an unchecked RuntimeException.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.ai.AiParser;

public class ValidatorWrapper
{
    final AiParser validator;

    public ValidatorWrapper(AiParser validator)
    {
        this.validator = validator;
    }

    public void validate(String digits) throws BarCodeException {
        for (char c : digits.toCharArray()) {
            // A nonzero result means a code above 127; 'é' (0xE9) gives 0x80.
            if ((c & 0xFF80) != 0) {
                throw new BarCodeException("Invalid characters: " + c);
            }
        }

        validator.parse(digits);
    }

    public String normalize(String digits)
    {
        try {
            return validator.parseAndEncode(digits);
        } catch (BarCodeException e) {
            throw new RuntimeException("Validation failed", e);
        }
    }
}
