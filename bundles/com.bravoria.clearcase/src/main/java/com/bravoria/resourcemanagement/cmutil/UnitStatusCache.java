package com.bravoria.resourcemanagement.cmutil;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmframework.CMModelSettings;
import com.bravoria.resourcemanagement.cmframework.CMState;
import com.bravoria.resourcemanagement.cmframework.CMUnit;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Units in the order they were added, grouped into one CMModel per project.
 */
public class UnitStatusCache {

    private final Vector units = new Vector();

    private final Vector models = new Vector();

    public void addUnits(Vector list) {
        for (int i = 0; i < list.size(); i++) {
            CMUnit unit = (CMUnit) list.elementAt(i);
            units.addElement(unit);
            CMModel model = getModel(unit.getProject());
            if (model == null) {
                model = new CMModel(unit.getProject());
                models.addElement(model);
            }
            model.units.addElement(unit);
        }
    }

    private CMModel getModel(IProject project) {
        for (int i = 0; i < models.size(); i++) {
            CMModel model = (CMModel) models.elementAt(i);
            if (model.project.equals(project))
                return model;
        }
        return null;
    }

    /**
     * Removes the unit, and its model once the model holds no unit.
     */
    public void removeUnit(CMUnit unit) {
        units.removeElement(unit);
        CMModel model = getModel(unit.getProject());
        if (model != null) {
            model.units.removeElement(unit);
            if (model.units.isEmpty())
                models.removeElement(model);
        }
    }

    /**
     * @return the models, one per project
     */
    public Enumeration elements() {
        return models.elements();
    }

    public Vector getAllUnits() {
        return (Vector) units.clone();
    }

    public void clear() {
        units.clear();
        models.clear();
    }

    public boolean isEmpty() {
        return units.isEmpty();
    }

    public int sizeUnits() {
        return units.size();
    }

    /**
     * @return the models whose project carries the view property, such as RSCMService.VIEW_TYPE
     */
    public Vector getModelsBasedOnViewProperty(QualifiedName property) {
        Vector found = new Vector();
        for (int i = 0; i < models.size(); i++) {
            CMModel model = (CMModel) models.elementAt(i);
            if (new CMUnit(model.project).getProperty(property) != null)
                found.addElement(model);
        }
        return found;
    }

    /**
     * @return a selection of the units' resources
     */
    public StructuredSelection getAllUnitsAsStructuredSelection() {
        Vector resources = new Vector();
        for (int i = 0; i < units.size(); i++)
            resources.addElement(((CMUnit) units.elementAt(i)).getResource());
        return new StructuredSelection(resources);
    }

    /**
     * The units of one project, with that project's settings from the service.
     */
    public static class CMModel {

        private final IProject project;

        private final Vector units = new Vector();

        CMModel(IProject project) {
            this.project = project;
        }

        public IProject getRootUnit() {
            return project;
        }

        /**
         * @return the project's settings, stored by RSCMService.setProjectSettings, or null
         */
        public CMModelSettings getSettings() {
            return (CMModelSettings) RSCMService.getInstance().getListOfProjectSettings().get(project);
        }

        public boolean isConnected() {
            CMModelSettings settings = getSettings();
            return settings != null && settings.getState() == CMState.CONNECTED;
        }

        /**
         * @return the model's unit at the path on disk, or null
         */
        public CMUnit get(String path) {
            for (int i = 0; i < units.size(); i++) {
                CMUnit unit = (CMUnit) units.elementAt(i);
                if (path.equals(unit.getFullyQualifiedName()))
                    return unit;
            }
            return null;
        }
    }
}
