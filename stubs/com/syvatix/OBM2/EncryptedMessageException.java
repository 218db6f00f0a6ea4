// Stand-in for the error type of the OBM E2EE SDK (com.syvatix.OBM2; not in the tree, served by no
// registry). Its message carries the error number as "Error no : <n> ...", which OBMUtil.getErrorCode reads.
package com.syvatix.OBM2;

public class EncryptedMessageException extends Exception {

    public EncryptedMessageException(String message) {
        super(message);
    }
}
