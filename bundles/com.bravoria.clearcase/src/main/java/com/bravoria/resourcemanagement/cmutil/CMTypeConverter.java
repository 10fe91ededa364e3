package com.bravoria.resourcemanagement.cmutil;

import com.bravoria.resourcemanagement.cmframework.CMUnit;

import java.io.File;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Converts between caches of units, vectors of resources and paths on disk.
 */
public class CMTypeConverter {

    /**
     * @return the resources of the cache's units, in order
     */
    public static Vector getVectorFromUSCache(UnitStatusCache cache) {
        Vector resources = new Vector();
        Vector units = cache.getAllUnits();
        for (int i = 0; i < units.size(); i++)
            resources.addElement(((CMUnit) units.elementAt(i)).getResource());
        return resources;
    }

    /**
     * @return a cache with a unit for each resource of the vector
     */
    public static UnitStatusCache getUSCacheFromVector(Vector resources) {
        Vector units = new Vector();
        for (int i = 0; i < resources.size(); i++)
            units.addElement(new CMUnit((IResource) resources.elementAt(i)));
        UnitStatusCache cache = new UnitStatusCache();
        cache.addUnits(units);
        return cache;
    }

    /**
     * @return the workspace file or folder at the path on disk, or null outside the workspace
     */
    public static IResource getResourceFromPath(String path) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        Path location = new Path(path);
        return new File(path).isDirectory()
                ? root.getContainerForLocation(location)
                : root.getFileForLocation(location);
    }
}
