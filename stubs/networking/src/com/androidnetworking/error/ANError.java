// Stand-in for Fast Android Networking's ANError (com.androidnetworking.error), which no registry serves.
package com.androidnetworking.error;

/** Why a request failed: the server's error status and body, or the exception that stopped it. */
public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    /** The server answered with an HTTP status of 400 or more. */
    public ANError(int errorCode, String errorBody) {
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = "responseFromServerError";
    }

    /** The request could not be made ("connectionError") or its answer read ("parseError"). */
    public ANError(Throwable cause, String errorDetail) {
        super(cause);
        this.errorCode = 0;
        this.errorBody = null;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
