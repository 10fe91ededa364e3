package com.bravoria.clearcase.team.core.clearcase;

import org.eclipse.core.resources.IFile;

/**
 * The validation state of one file during validateEdit: the result code, the message, and
 * whether to report it and to show the file's path with it.
 */
public class CCFileAdapter {

    private int validateResult = 0;

    private String checkOutMessage = "";

    private boolean reportMessage = false;

    private boolean showPathMessage = false;

    /**
     * @param file the file validated; the adapter keeps only its state
     */
    public CCFileAdapter(IFile file) {
    }

    public void setValidateStatus(int result, String message, boolean report, boolean showPath) {
        validateResult = result;
        checkOutMessage = message;
        reportMessage = report;
        showPathMessage = showPath;
    }

    public int getValidateResult() {
        return validateResult;
    }

    public String getCheckOutMessage() {
        return checkOutMessage;
    }

    public void setCheckOutMessage(String message) {
        checkOutMessage = message;
    }

    public boolean getReportMessage() {
        return reportMessage;
    }

    public boolean getShowPathMessage() {
        return showPathMessage;
    }
}
