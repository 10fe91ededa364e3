package com.bravoria.resourcemanagement.cmframework;

import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;

/**
 * Keeps the ClearCase status of the description file (.project) of each connected project
 * current.
 */
public class ClearCaseProjectDescription {

    private final Hashtable descriptions = new Hashtable();

    public void addProjectDescription(IProject project) {
        descriptions.put(project,
                new CMUnit(project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME)));
        updateProject(project);
    }

    /**
     * Asks ClearCase again for the status of the project's description file.
     */
    public void updateProject(IProject project) {
        CMUnit description = (CMUnit) descriptions.get(project);
        if (description != null)
            description.hasStatusChanged();
    }

    /**
     * Updates the status of the description files among the units.
     */
    public void checkUnits(UnitStatusCache cache) {
        Vector units = cache.getAllUnits();
        for (int i = 0; i < units.size(); i++) {
            CMUnit unit = (CMUnit) units.elementAt(i);
            CMUnit description = (CMUnit) descriptions.get(unit.getProject());
            if (description != null && description.getResource().equals(unit.getResource()))
                description.hasStatusChanged();
        }
    }
}
