/*
 * Holds an encryption key string as given, and an initialization vector built from four text
 * parts.
 */
package com.brabera.beepngo.utils.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityParams {
    private final static Logger log = LoggerFactory.getLogger(SecurityParams.class);
    private final IvParameterSpec iv;
    private final String encryptionKey;

    public SecurityParams(final String[] params, final String encryptionKey) throws UnsupportedEncodingException {
        log.debug("Init Security Params:" + params[0] + params[1] + params[2] + params[3]);
        // params needs at least four elements. They are joined in the order 0, 2, 1, 3, and the IV
        // is the UTF-8 bytes of that text, so its length follows from the inputs.
        final String ivstr = params[0] + params[2] + params[1] + params[3];
        final byte[] bytes = ivstr.getBytes("UTF-8");
        this.iv = new IvParameterSpec(bytes);

        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKey() {
        log.debug("Encryption Key requested");
        return this.encryptionKey;
    }

    public IvParameterSpec getIv() {
        return this.iv;
    }

}
