package com.milatro.exception;

/**
 * An error reported to a listener: the server's result code (or a negative local code) and its text.
 */
public class MilatroError {
    /**
     * 0 never appears from the handlers, since 0 means success there. Local failures use -1.
     */
    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
