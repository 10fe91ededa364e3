package com.bravoria.resourcemanagement.cmframework;

/**
 * What one cleartool call answered: status 0 is success, anything else a failure, with the
 * command's output as the message.
 */
public class ClearCaseCalReturnStatus {

    private int status;

    private String message;

    public ClearCaseCalReturnStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
