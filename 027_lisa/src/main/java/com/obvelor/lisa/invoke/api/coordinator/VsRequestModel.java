package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

import java.util.List;

/**
 * It's a dto to be json serialized for open vse requests
 */
 public class VsRequestModel implements BaseOperation {

    /**
     * Kept as a string; its format is whatever the caller supplied.
     */
    private String timeStamp;

    private String operation;

    private List<ArgumentModel> argumentList;

    
    /**
     * Needed for JSON deserialization; all fields start null.
     */
    public VsRequestModel() {
    }

    /**
     * Class constructor for VsRequestModel class 
     * @param timeStamp - String representing the timestamp
     * @param operation - String representing the operation
     * @param argumentList- List of the ArgumentModel objects
     */
    public VsRequestModel(String timeStamp, String operation, List<ArgumentModel> argumentList) {
        this.timeStamp = timeStamp;
        this.operation = operation;
        this.argumentList = argumentList;
    }

   
    public String getTimeStamp() {
        return timeStamp;
    }

    
    public void setTimeStamp(String strTimeStamp) {
        timeStamp = strTimeStamp;
    }

    
    public String getOperation() {
        return operation;
    }

   
    public void setOperation(String operation) {
        this.operation = operation;
    }

    
    public List<ArgumentModel> getArgumentList() {
        return argumentList;
    }

    
    public void setArgumentList(List<ArgumentModel> argumentList) {
        this.argumentList = argumentList;
    }

    
    /**
     * Non-VsRequestModel arguments, including null, are ignored. The argument list is shared by
     * reference, so changes to it affect both objects.
     */
    public void copy(Object vsRequestModel) {
        if (vsRequestModel instanceof VsRequestModel) {
            this.timeStamp = ((VsRequestModel) vsRequestModel).getTimeStamp();
            this.operation = ((VsRequestModel) vsRequestModel).getOperation();
            this.argumentList = ((VsRequestModel) vsRequestModel).getArgumentList();
        }

    }

}
