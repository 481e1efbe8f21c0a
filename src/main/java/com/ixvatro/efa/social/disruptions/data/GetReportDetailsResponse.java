/*
 * Holds the details of one community report together with the server's error code and message.
 * Content, creator flag, creator name and liability are each filled through its own setter.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/**
 * Details of one report (content, creator, liability, references), plus an error code and message.
 */
public class GetReportDetailsResponse {

    private int errorCode;
    private String errorMessage;

    private String content;
    private boolean creator;
    private String creatorName;
    private float liability;
    /**
     * Starts empty rather than null. References are added to the list that getReferencesList
     * returns, and that list is this same field.
     */
    private ArrayList<Reference> referencesList = new ArrayList<Reference>();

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

    public ArrayList<Reference> getReferencesList() {
        return referencesList;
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
