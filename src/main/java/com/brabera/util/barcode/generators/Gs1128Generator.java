/*
 * Adds GS1 rules through the supplied ValidatorWrapper. Characters go through the inherited check
 * and then the validator, and encoding works from the validator's normalized form.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;

import java.io.ByteArrayInputStream;

public class Gs1128Generator
    extends Ean13Generator
{
    private static final String[] names = { "GS1-128", "UCC/EAN-128", "EAN-128", "UCC-128" };
    final ValidatorWrapper validator;

    public Gs1128Generator(ValidatorWrapper validator)
    {
        this.validator = validator;
    }

    public String[] getSymbologies()
    {
        return names;
    }

    protected ByteArrayInputStream toStream(BarCode c)
    {
        // Normalizes into a new BarCode and leaves c.digits unchanged; a failure surfaces as an
        // unchecked RuntimeException.
        return super.toStream(new BarCode(c.symbology, this.validator.normalize(c.digits)));
    }

    protected void validateCharacters(BarCode c) throws BarCodeException
    {
        // The inherited check runs first, so the validator sees the string it left in c.digits.
        super.validateCharacters(c);
        this.validator.validate(c.digits);
    }
}
