/*
 * Unchecked exception that Operation parsing throws for malformed expression text, such as
 * unbalanced brackets.
 */
package com.brabera.campaign.model;

public class OperandException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;

    public OperandException() {
        super();
    }

    public OperandException(String detailMessage) {
        super(detailMessage);
    }
}
