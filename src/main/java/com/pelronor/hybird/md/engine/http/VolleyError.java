package com.pelronor.hybird.md.engine.http;

/**
 * A failed request: an I/O failure (the cause) or a non-2xx answer (statusCode).
 */
public class VolleyError extends Exception {

    /** HTTP status of the answer, 0 when no answer came. */
    public final int statusCode;

    /**
     * Used for non-2xx answers, and with 0 for cancels.
     */
    public VolleyError(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Status 0: no answer came, and the cause says why.
     */
    public VolleyError(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }
}
