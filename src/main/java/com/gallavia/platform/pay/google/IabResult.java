package com.gallavia.platform.pay.google;

/**
 * Outcome of an in-app billing operation: a response code and a message.
 * <p>
 * Codes 0 to 8 are the billing service's own responses (0 OK, 1 user cancelled, 2 service
 * unavailable, 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error, 7 item already
 * owned, 8 item not owned); codes -1000 and below are the helper's own errors (see the IABHELPER_*
 * constants of {@link IabHelper}). ShopHelper.getDisplayErrorMessage turns them into text for the user.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * @param response billing response or helper error code
     * @param message  what happened; when null or empty the description of the code is used alone,
     *                 otherwise the description is appended to it
     */
    IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().isEmpty()) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only response 0 (OK) is a success.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
