/*
 * Defines a checked exception that carries an optional text message and returns it from
 * getMessage.
 */
package com.gartador.stocktrader.error;

public class SLException extends Exception {
    private String message;

    public SLException() {
        super();
    }

    @Override
    public String getMessage() {
        return message;
    }

    public SLException(String message) {
        super(message);

        this.message=message;
    }

}
