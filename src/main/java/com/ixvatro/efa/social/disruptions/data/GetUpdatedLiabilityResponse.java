/*
 * Carries a report's new liability as a float, plus the server's error code and message.
 */
package com.ixvatro.efa.social.disruptions.data;

/**
 * The updated liability of a report, plus an error code and message.
 */
public class GetUpdatedLiabilityResponse {

    private int errorCode;
    private String errorMessage;

    /**
     * Stays at the float default 0 until setLiability runs.
     */
    private float liability;

    public void setLiability(float liability) {
        this.liability = liability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
