package com.ixvatro.efa.social.disruptions.data;

/**
 * Result of choosing a community user name: an error code (0 on success) and message.
 */
public class CreateUserNameResponse {

    private int errorCode;
    private String errorMessage;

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
