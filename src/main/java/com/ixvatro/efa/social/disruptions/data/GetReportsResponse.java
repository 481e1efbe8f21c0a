/*
 * Carries the community reports from one server answer, plus its error code and message.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/**
 * The community reports the server returned, plus an error code and message.
 */
public class GetReportsResponse {

    private int errorCode;
    private String errorMessage;

    /**
     * This list is final and starts empty, never null. Reports are added to the list that
     * getReportList returns.
     */
    private final ArrayList<Report> reportList = new ArrayList<Report>();

    public ArrayList<Report> getReportList() {
        return reportList;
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
