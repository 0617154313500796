// Stand-in for the Fast Android Networking library (not served by any registry): a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    /** errorCode is the HTTP status, 0 when no answer came; errorBody the answer's text or null. */
    public ANError(int errorCode, String errorBody, Throwable cause) {
        super(cause != null ? String.valueOf(cause.getMessage()) : "HTTP " + errorCode, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
