/*
 * Declares what the ClearCase service offers other plug-ins: the CM status of a resource, with or
 * without forcing, the external commands, adding to source control by file name, by resource or by
 * a vector of resources, and subscribing to CM events.
 */
package com.bravoria.resourcemanagement.cmservices;

import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;

/**
 * What the ClearCase service offers other plug-ins, through ClearCasePlugin.getCMService().
 */
public interface ICMService {

    String getId();

    int getCMStatus(IResource resource);

    int getCMStatus(IResource resource, boolean force);

    ICMCommand[] getCmCommands();

    IStatus addResourceToSourceControl(String fileName, boolean keepCheckedOut, boolean silent);

    IStatus addResourceToSourceControl(IResource res, boolean keepCheckedOut, boolean silent);

    IStatus addResourceToSourceControl(Vector resV, boolean keepCheckedOut, boolean silent);

    /**
     * The mask is an OR of the event bits ICMEventsListener lists.
     */
    void registerCMEventsListener(ICMEventsListener listener, int eventMask) throws Exception;

    void unregisterCMEventsListener(ICMEventsListener listener);
}
