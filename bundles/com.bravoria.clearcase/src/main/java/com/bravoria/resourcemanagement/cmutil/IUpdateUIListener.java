package com.bravoria.resourcemanagement.cmutil;

/**
 * Told by RSCMService.updateUI when the units of a selection changed.
 */
public interface IUpdateUIListener {

    void update(SelectionMapToCMUnits map, boolean justProjects);
}
