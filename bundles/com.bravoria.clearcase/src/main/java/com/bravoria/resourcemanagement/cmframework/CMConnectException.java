package com.bravoria.resourcemanagement.cmframework;

/**
 * ClearCase could not be reached, or a project could not be connected to it.
 */
public class CMConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMConnectException(String message) {
        super(message);
    }
}
