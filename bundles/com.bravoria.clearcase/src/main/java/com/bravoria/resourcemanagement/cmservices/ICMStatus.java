package com.bravoria.resourcemanagement.cmservices;

import org.eclipse.core.runtime.Status;

/**
 * A status of the file modification validator with a sub-status: 2 OK to edit or save, 4 not OK,
 * 8 reload the editor, 16 prompt Save As.
 */
public class ICMStatus extends Status {

    private int subStatus = -1;

    public ICMStatus(int severity, String pluginId, int code, String message, Throwable exception) {
        super(severity, pluginId, code, message, exception);
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }
}
