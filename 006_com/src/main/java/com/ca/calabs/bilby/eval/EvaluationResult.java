/*
 * Mutable holder for one evaluation: the request and response texts, their identifiers and
 * lengths, distances, similarities and timings. Fields are public and can be set directly or
 * through the setters, which only assign.
 */
package com.ca.calabs.bilby.eval;

public class EvaluationResult {
    public String incomingRequest;
    public String incomingRequestID;
    /**
     * Length fields default to 0 and are not derived from the strings by this class.
     */
    public int incomingRequestLength = 0;
    public String matchingRequest;
    public String matchingRequestID;
    public int matchingRequestLength = 0;
    public String matchingResponse;
    public int matchingResponseLength = 0;
    public String generatedResponse;
    public int generatedResponseLength = 0;
    public int rqsDistance_abs = 0;
    public int rspDistance_abs_generated_expected = 0;
    public int rspDistance_abs_generated_recorded = 0;
    public String expectedResponse;
    public int expectedResponseLength = 0;
    /**
     * Similarity scores are doubles defaulting to 0; nothing here computes them.
     */
    public double similarity_res_generated_expected = 0;
    public double similarity_res_generated_recorded = 0;
    public double similarity_reqs = 0;
    public long processing_time = 0;
    public int comparison_time = 0;
    public int cluster_size = 0;
    public long matching_time = 0;
    public long substitution_time = 0;

    public EvaluationResult() {
    }

    /**
     * Leaves matchingRequest and matchingResponse null, so they must be set before
     * EvaluationPresenter.showAsHTML uses this result.
     */
    public EvaluationResult(String rq, String genRsp, String actRsp) {
        this.incomingRequest = rq;
        this.generatedResponse = genRsp;
        this.expectedResponse = actRsp;
    }

    public void setMatchingRequest(String rq) {
        this.matchingRequest = rq;
    }

    public void setIncomingRequest(String rq) {
        this.incomingRequest = rq;
    }

    public void setMatchingResponse(String rsp) {
        this.matchingResponse = rsp;
    }

    public void setGeneratedResponse(String rsp) {
        this.generatedResponse = rsp;
    }

    public void setExpectedResponse(String rsp) {
        this.expectedResponse = rsp;
    }

    public void setMatchingTime(long matching_time) {
        this.matching_time = matching_time;

    }

    public void setSubstitutionTime(long substitution_time) {
        this.substitution_time = substitution_time;
    }

}
