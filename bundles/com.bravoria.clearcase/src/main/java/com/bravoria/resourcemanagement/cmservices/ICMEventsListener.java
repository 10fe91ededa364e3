package com.bravoria.resourcemanagement.cmservices;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Implemented by other plug-ins and registered with RSCMService.registerCMEventsListener under a
 * mask of the events they want: 2 status changed, 4 content changed, 8 save before a CM
 * operation, 0x10 project moved, 0x20 before a CM operation, 0x40 before a project move, 0x80
 * content of several resources changed.
 */
public interface ICMEventsListener {

    void onResourceCMStatusChanged(IResource resource);

    void onResourceContentChanged(IFile file);

    void onSaveBeforeCMOperation(IFile file);

    void onBeforeProjectMove(IProject project);

    void onProjectMove(IProject project);

    /**
     * @return the resources the operation is to run on; the listener may remove some or return
     *         another list
     */
    Vector onBeforeCMOperation(ICMCommand command, Vector resources);

    void onMultiResourceContentChanged(ICMCommand command, Vector resources);
}
