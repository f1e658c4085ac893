package com.evvenix.support.component.volley;

/**
 * A failed API request: no answer, or an HTTP error status.
 */
public class VolleyError extends Exception {
    public VolleyError(Throwable cause) {
        super(cause);
    }
}
