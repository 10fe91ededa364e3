/*
 * Activator that keeps a static handle to itself, takes part in workspace saves for as long as its
 * bundle is started, and offers static helpers for the workbench, the install folder, Team ignore
 * matching and logging. The static accessors read the field set by the constructor, so they only
 * work once the framework has created the activator. Of the save callbacks, only saving does any
 * work.
 */
package com.bravoria.clearcase;

import com.bravoria.resourcemanagement.cmservices.ICMService;

import java.io.IOException;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.IIgnoreInfo;
import org.eclipse.team.core.Team;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator of the com.bravoria.clearcase bundle. It takes part in workspace saves, so that
 * the full save at close offers the checked out files for check-in.
 */
public class ClearCasePlugin extends AbstractUIPlugin implements ISaveParticipant {

    /**
     * Set by the constructor; getPluginBundle and getUniqueID dereference it without a check,
     * while log skips its work when it is null.
     */
    private static ClearCasePlugin plugin;

    public ClearCasePlugin() {
        plugin = this;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Registered under the bundle's symbolic name, the same key that stop removes.
        ResourcesPlugin.getWorkspace().addSaveParticipant(getUniqueID(), this);
    }

    public void stop(BundleContext context) throws Exception {
        // Removed before super.stop, in the reverse order of start.
        ResourcesPlugin.getWorkspace().removeSaveParticipant(getUniqueID());
        super.stop(context);
    }

    public void saving(ISaveContext context) {
        // Snapshot and single-project saves pass through without a call to the service.
        if (context.getKind() == ISaveContext.FULL_SAVE)
            RSCMService.getInstance().onWorkspaceSave();
    }

    /**
     * Nothing is prepared beforehand or undone afterwards; all the work happens in saving.
     */
    public void prepareToSave(ISaveContext context) { }

    public void doneSaving(ISaveContext context) { }

    public void rollback(ISaveContext context) { }

    public static ClearCasePlugin getPlugin() {
        return plugin;
    }

    public static Bundle getPluginBundle() {
        return plugin.getBundle();
    }

    public static String getUniqueID() {
        return getPluginBundle().getSymbolicName();
    }

    public static ICMService getCMService() {
        return RSCMService.getInstance();
    }

    /**
     * @return the folder the bundle is installed in
     */
    public static IPath getInstallLocation() {
        try {
            // Converts the bundle's root entry to a file URL, which may extract the bundle to
            // disk, and keeps only the URL's path part.
            return new Path(FileLocator.toFileURL(getPluginBundle().getEntry("/")).getPath());
        } catch (IOException e) {
            // The error is logged and an empty path is returned, so callers must cope with an
            // empty result.
            logError(e.getMessage(), e);
            return new Path("");
        }
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }

    public static Shell getActiveShell() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        // Falls back to the display's active shell when no workbench window is active.
        return (window != null) ? window.getShell() : getCurrentDisplay().getActiveShell();
    }

    public static IWorkbenchWindow[] getWorkbenchWindows() {
        return PlatformUI.getWorkbench().getWorkbenchWindows();
    }

    public static Display getCurrentDisplay() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    /**
     * @return whether the name matches an enabled Team ignore pattern (* and ? as wildcards)
     */
    public static boolean isIgnoredFile(String name) {
        IIgnoreInfo[] ignores = Team.getAllIgnores();
        for (int i = 0; i < ignores.length; i++) {
            if (!ignores[i].getEnabled())
                continue;
            StringBuilder regex = new StringBuilder();
            // Every character other than * and ? is quoted literally, so *.class matches Foo.class
            // but not Foo.classes, because matches needs the whole name to fit.
            for (char c : ignores[i].getPattern().toCharArray())
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            if (name.matches(regex.toString()))
                return true;
        }
        return false;
    }

    private static void log(int severity, String message, Throwable throwable) {
        // Before the activator exists nothing is logged; a null message is logged as the text
        // null.
        if (plugin != null)
            plugin.getLog().log(new Status(severity, getUniqueID(), String.valueOf(message), throwable));
    }

    public static void logError(String message, Throwable throwable) {
        log(IStatus.ERROR, message, throwable);
    }

    public static void logWarning(String message, Throwable throwable) {
        log(IStatus.WARNING, message, throwable);
    }

    public static void logInfo(String message, Throwable throwable) {
        log(IStatus.INFO, message, throwable);
    }

    /**
     * Logs only while the plug-in is debugging.
     */
    public static void logTrace(String message, Throwable throwable) {
        // Uses level 0 and no force, so nothing is written unless the plug-in is debugging.
        logTraceOptional(message, 0, false, throwable);
    }

    /**
     * Logs while the plug-in is debugging, or always when force is set; level goes with the
     * message.
     */
    public static void logTraceOptional(String message, int level, boolean force, Throwable throwable) {
        // Trace lines are INFO with the level in front; for example, level 2 and message load give
        // [2] load.
        if (force || (plugin != null && plugin.isDebugging()))
            log(IStatus.INFO, "[" + level + "] " + message, throwable);
    }
}
