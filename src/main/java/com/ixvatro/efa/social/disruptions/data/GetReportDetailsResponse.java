package com.ixvatro.efa.social.disruptions.data;

/**
 * Details of one report (content, creator, liability), plus an error code and message.
 */
public class GetReportDetailsResponse {

    private int errorCode;
    private String errorMessage;

    private String content;
    private boolean creator;
    private String creatorName;
    private float liability;

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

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
