/*
 * Plain holder for the result of creating a disruption report: the new report id plus an error
 * code and message. It has no logic beyond accessors.
 */
package com.ixvatro.efa.social.disruptions.data;

public class CreateReportResponse {

    //======================================
    //  PRIVATE FIELDS
    //======================================

    private int reportId;
    private int errorCode;
    private String errorMessage;

    //======================================
    //  CONSTRUCTORS
    //======================================

    public CreateReportResponse() {

    }

    /**
     * The id goes through its setter while the error fields are assigned directly; the result is
     * the same either way.
     */
    public CreateReportResponse(int reportId, int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;

        setReportId(reportId);
    }

    //======================================
    //  GETTERS & SETTERS
    //======================================

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getReportId() {
        return reportId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }
}
