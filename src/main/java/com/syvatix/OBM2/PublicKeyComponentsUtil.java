/*
 * Splits a comma-separated public key string into a modulus token and an exponent token, which the
 * getters expose. A null or empty input is rejected with an error, and input without a second
 * token leaves both values null.
 */
package com.syvatix.OBM2;

import java.util.StringTokenizer;

public class PublicKeyComponentsUtil {

    private String pubModulus;

    private String pubExponent;

    private static final int ERR_PUBLIC_KEY_NOT_FOUND = 0x2B;

    public PublicKeyComponentsUtil(String publicKeyComponents) throws EncryptedMessageException {
        if(publicKeyComponents==null || "".equals(publicKeyComponents)) {
            throw new EncryptedMessageException("Error no : " + ERR_PUBLIC_KEY_NOT_FOUND +" Public key is not found");
        }
        // Tokens after the second are ignored, and a string of only commas yields no tokens.
        StringTokenizer component = new StringTokenizer(publicKeyComponents,",");
        if (component.hasMoreTokens()) {
            pubModulus = component.nextToken();
        } else {
            pubModulus = null;
            pubExponent = null;
            return;
        }
        if (component.hasMoreTokens()) {
            pubExponent = component.nextToken();
        } else {
            pubModulus = null;
            pubExponent = null;
        }
    }

    public String getPubExponent() {
        return pubExponent;
    }

    public String getPubModulus() {
        return pubModulus;
    }

}
