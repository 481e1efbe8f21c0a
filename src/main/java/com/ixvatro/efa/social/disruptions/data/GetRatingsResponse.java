/*
 * Carries the ratings of one report together with the server's error code and message.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/**
 * The ratings of one report, plus an error code and message.
 */
public class GetRatingsResponse {

    private int errorCode;
    private String errorMessage;

    /**
     * This list is final and starts empty, never null. Ratings are added to the list that
     * getRatingList returns.
     */
    private final ArrayList<Rating> ratingList = new ArrayList<Rating>();

    public ArrayList<Rating> getRatingList() {
        return ratingList;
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
