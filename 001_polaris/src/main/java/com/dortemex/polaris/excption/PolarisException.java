/*
 * An unchecked exception that carries a message and no cause.
 */
package com.dortemex.polaris.excption;

public class PolarisException extends RuntimeException {

    public PolarisException(String message) {
        super(message);
    }
}
