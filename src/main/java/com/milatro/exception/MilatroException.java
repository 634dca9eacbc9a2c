package com.milatro.exception;

/**
 * Thrown when an SDK method is called with arguments or in a state it cannot act on.
 */
public class MilatroException extends RuntimeException {
    /**
     * Unchecked, so callers are not made to catch it.
     */
    public MilatroException(String message) {
        super(message);
    }
}
