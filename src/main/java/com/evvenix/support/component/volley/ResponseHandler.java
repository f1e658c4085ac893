package com.evvenix.support.component.volley;

/**
 * The callbacks of one ApiRequest.
 */
public class ResponseHandler {

    public interface Listener {
        /**
         * The raw response string, on the main thread.
         */
        void onResponse(Object response);

        /**
         * Called right before the request is sent.
         */
        void onStart();
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError volleyError);
    }
}
