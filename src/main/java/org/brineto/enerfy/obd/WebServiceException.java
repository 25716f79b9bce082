package org.brineto.enerfy.obd;

/**
 * A failed back-end call: the HTTP status (0 when the back end answered with an error text) or
 * the exception that ended it.
 */
public class WebServiceException extends Exception {
    private final int mStatusCode;

    public WebServiceException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public WebServiceException(Exception cause) {
        super(cause);
        mStatusCode = 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
