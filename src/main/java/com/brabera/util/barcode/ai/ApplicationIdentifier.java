package com.brabera.util.barcode.ai;

/**
 * One GS1 element: the AI digits and its value; AiParser fills the value in after the split and
 * replaces it with the normalized form on validation.
 */
public class ApplicationIdentifier {
    public String code;
    public String value;

    public ApplicationIdentifier(String code, String value) {
        this.code = code;
        this.value = value;
    }
}
