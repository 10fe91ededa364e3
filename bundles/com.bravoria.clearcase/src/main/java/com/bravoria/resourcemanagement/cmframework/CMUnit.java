package com.bravoria.resourcemanagement.cmframework;

import com.bravoria.clearcase.ClearCasePlugin;
import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmservices.ICMResourceData;

import java.io.File;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

/**
 * A resource with its ClearCase state. The status code is the session property
 * RSCMService.CM_STATUS: 2 no status, 4 unknown, 8 checked in, 16 not controlled, 32 checked out,
 * 64 hijacked. The tests with force ask ClearCase afresh; without it they read the stored code
 * and ask only while it is unknown.
 */
public class CMUnit implements ICMResourceData {

    /** Persistent property holding the resource's local CM preference bits. */
    public static final QualifiedName CM_PREFERENCES = new QualifiedName("CM", "PREFERENCES");

    private final IResource resource;

    public CMUnit(IResource resource) {
        this.resource = resource;
    }

    public IResource getResource() {
        return resource;
    }

    public IProject getProject() {
        return resource.getProject();
    }

    /**
     * @return the path on disk, or null for a resource without a location
     */
    public String getFullyQualifiedName() {
        IPath location = resource.getLocation();
        return (location == null) ? null : location.toOSString();
    }

    public Object getProperty(QualifiedName key) {
        try {
            return resource.getSessionProperty(key);
        } catch (CoreException e) {
            return null; // a missing resource has no properties
        }
    }

    public void setProperty(QualifiedName key, Object value) {
        try {
            resource.setSessionProperty(key, value);
        } catch (CoreException e) {
            ClearCasePlugin.logTrace(e.getMessage(), e);
        }
    }

    public void setStatus(int status) {
        setProperty(RSCMService.CM_STATUS, Integer.valueOf(status));
    }

    /**
     * @return the stored code; 4 while none is stored, 2 for a missing resource
     */
    public int getCMStatus() {
        Integer status = (Integer) getProperty(RSCMService.CM_STATUS);
        if (status != null)
            return status.intValue();
        return resource.exists() ? 4 : 2;
    }

    /**
     * Asks ClearCase and stores the answer in the unit's terms: no view gives 2, a view-private
     * path 16.
     */
    void queryStatus() {
        String path = getFullyQualifiedName();
        int status = (path == null) ? -1 : ClearCaseConnection.getCalStatus(path);
        setStatus(status == -1 ? 2 : status == 2 ? 16 : status);
    }

    private int status(boolean force) {
        if (force || getCMStatus() == 4)
            queryStatus();
        return getCMStatus();
    }

    public boolean isStatusUnknown() {
        return getCMStatus() == 4;
    }

    public boolean isInvalidStatus() {
        return getCMStatus() == 2;
    }

    public boolean isCheckedIn() {
        return status(false) == 8;
    }

    public boolean isHijacked() {
        return status(false) == 64;
    }

    public boolean isCheckedOut(boolean force) {
        return status(force) == 32;
    }

    public boolean isNotControlled(boolean force) {
        return status(force) == 16;
    }

    public boolean isControlled(boolean force) {
        int status = status(force);
        return status == 8 || status == 32 || status == 64;
    }

    /**
     * @return whether the file on disk can be written: its read-only attribute is off
     */
    public boolean isWritable() {
        ResourceAttributes attributes = resource.getResourceAttributes();
        return attributes != null && !attributes.isReadOnly();
    }

    /**
     * Asks ClearCase afresh and says whether the answer differs from the stored code.
     */
    public boolean hasStatusChanged() {
        Object before = getProperty(RSCMService.CM_STATUS);
        queryStatus();
        return !java.util.Objects.equals(getProperty(RSCMService.CM_STATUS), before);
    }

    private long modifiedTime() {
        String path = getFullyQualifiedName();
        return (path == null) ? 0 : new File(path).lastModified();
    }

    /**
     * @return whether the file changed on disk since updateModifiedTime recorded its time
     */
    public boolean hasContentChanged() {
        Long recorded = (Long) getProperty(RSCMService.CM_MOD_TIME);
        return recorded != null && recorded.longValue() != modifiedTime();
    }

    public void updateModifiedTime() {
        setProperty(RSCMService.CM_MOD_TIME, Long.valueOf(modifiedTime()));
    }

    /**
     * @return units of the container's members; empty for a file
     */
    public Vector getMembers() {
        Vector members = new Vector();
        if (resource instanceof IContainer) {
            try {
                IResource[] list = ((IContainer) resource).members();
                for (int i = 0; i < list.length; i++)
                    members.addElement(new CMUnit(list[i]));
            } catch (CoreException e) {
                ClearCasePlugin.logError(e.getMessage(), e);
            }
        }
        return members;
    }

    public void refreshFromLocal(IProgressMonitor monitor) {
        try {
            resource.refreshLocal(IResource.DEPTH_ZERO, monitor);
        } catch (CoreException e) {
            ClearCasePlugin.logError(e.getMessage(), e);
        }
    }

    public ICMResourceData getResourceData() {
        return this;
    }

    /**
     * @return the bits of the CM_PREFERENCES persistent property, -1 where it is not set
     */
    public int getCmPreferences() {
        try {
            String preferences = resource.getPersistentProperty(CM_PREFERENCES);
            return (preferences == null) ? -1 : Integer.parseInt(preferences);
        } catch (CoreException e) {
            return -1;
        }
    }
}
