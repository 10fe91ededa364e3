package com.bravoria.clearcase.team.core.clearcase;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmframework.CMUnit;

import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The folders shown per project, for produce-on-demand. A folder becomes visible when a file in
 * it, or the folder itself, is registered; it is then queued for a status query (PRODUCE_DIR) and
 * stays stale until the produce thread has handled it.
 */
public class CCVisibleFolder {

    /** IProject to a Hashtable of folder keys to Boolean stale. */
    private static final Hashtable projects = new Hashtable();

    public static String getKey(IResource resource) {
        return resource.getFullPath().toString();
    }

    private static synchronized Hashtable folders(IProject project) {
        Hashtable folders = (Hashtable) projects.get(project);
        if (folders == null) {
            folders = new Hashtable();
            projects.put(project, folders);
        }
        return folders;
    }

    /**
     * Makes the resource's folder (the resource itself when it is a folder or project) visible;
     * a folder that was not yet visible is queued for produce-on-demand.
     */
    public static void registerVisibleFile(IProject project, IResource resource, String comment) {
        IResource folder = (resource instanceof IContainer) ? resource : resource.getParent();
        Hashtable folders = folders(project);
        if (folders.putIfAbsent(getKey(folder), Boolean.TRUE) == null)
            RSCMService.getInstance().produceOnDemand(
                    new CMUnit(folder), RSCMService.PRODUCE_DIR, comment);
    }

    /**
     * Queues the visible folders of the project again, except those still waiting.
     */
    public static void refreshVisibleProject(IProject project) {
        Hashtable folders = folders(project);
        Iterator keys = folders.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            IResource folder = project.getWorkspace().getRoot().findMember(key);
            if (folder != null && folders.put(key, Boolean.TRUE) == Boolean.FALSE)
                RSCMService.getInstance().produceOnDemand(
                        new CMUnit(folder), RSCMService.PRODUCE_DIR, "refreshVisibleProject");
        }
    }

    public static synchronized void clearVisibleProject(IProject project) {
        projects.remove(project);
    }

    public static void setStale(IResource resource, boolean stale) {
        folders(resource.getProject()).put(getKey(resource), Boolean.valueOf(stale));
    }

    public static boolean isFolderVisible(IProject project, IResource folder) {
        return folders(project).containsKey(getKey(folder));
    }

    public static boolean isFileVisible(IProject project, IResource file) {
        return isFolderVisible(project, file.getParent());
    }
}
