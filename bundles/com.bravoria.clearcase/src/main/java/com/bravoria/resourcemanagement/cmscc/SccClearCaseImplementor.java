package com.bravoria.resourcemanagement.cmscc;

import com.bravoria.resourcemanagement.cmframework.ClearCaseCalReturnStatus;
import com.bravoria.resourcemanagement.cmframework.ClearCaseConnection;

import java.io.File;

/**
 * Answers questions about the ClearCase view a path lies in.
 */
public class SccClearCaseImplementor {

    /**
     * @return "tag, viewType, vobType": the view tag, SNAPSHOT or DYNAMIC, UCM or BASE; "NONE"
     *         for each outside a view
     */
    public String getViewProperties(String path) {
        File folder = new File(path);
        if (!folder.isDirectory())
            folder = folder.getParentFile();
        ClearCaseCalReturnStatus result = ClearCaseConnection.calCommand(
                new String[] {"lsview", "-cview", "-long"}, folder);
        String tag = null;
        String attributes = "";
        String[] lines = result.getMessage().split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("Tag:"))
                tag = line.substring(4).trim();
            if (line.startsWith("View attributes:"))
                attributes = line.substring(16);
        }
        if (result.getStatus() != 0 || tag == null)
            return "NONE, NONE, NONE";
        return tag
                + (attributes.indexOf("snapshot") != -1 ? ", SNAPSHOT" : ", DYNAMIC")
                + (attributes.indexOf("ucmview") != -1 ? ", UCM" : ", BASE");
    }
}
