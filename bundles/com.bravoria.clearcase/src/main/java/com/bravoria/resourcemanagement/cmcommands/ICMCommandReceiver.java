/*
 * Declares the callbacks that commands make on the service that runs them: switching between
 * ClearCase and file-system mode, listing and disconnecting workspace projects, reaching the
 * provider manager and CM operations, and the onDemand call over a vector of units.
 */
package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.resourcemanagement.cmframework.CMOperations;
import com.bravoria.resourcemanagement.cmframework.ProviderMgr;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What the commands call back on the service (RSCMService implements it).
 */
public interface ICMCommandReceiver {

    boolean isClearCaseMode();

    boolean startClearCaseMode(String clearCaseVersion, IProgressMonitor monitor);

    void setFilesystemMode();

    Enumeration getAllWorkSpaceProjects();

    void disconnectProject(IProject project);

    ProviderMgr getProviderMgr();

    CMOperations getCmOperations();

    int onDemand(Vector units, String itemId, int globalPreference);
}
