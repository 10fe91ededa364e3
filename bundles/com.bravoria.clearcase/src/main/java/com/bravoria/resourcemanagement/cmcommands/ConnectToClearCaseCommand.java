/*
 * Toggles the service each time it runs, and the mode read at the start decides the branch.
 * Disconnecting walks every workspace project, releases the provider manager and switches to
 * filesystem mode without showing a dialog. Connecting reads the version first, then starts
 * ClearCase mode with it. The result goes into a one-element array that the runnable can write to.
 */
package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.resourcemanagement.cmframework.ClearCaseConnection;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

/**
 * Connects the service to ClearCase when it is in filesystem mode, and disconnects it when it is
 * in ClearCase mode. A silent connection shows no dialog when ClearCase can't be reached.
 */
public class ConnectToClearCaseCommand extends Command {

    /**
     * Defaults to false, so a failed connect shows an error unless setIsConnectionSilent(true) is
     * called before execute.
     */
    private boolean isConnectionSilent = false;

    public ConnectToClearCaseCommand() {
        super(null, 100, ResourceClass.GetResourceString("IDS_CONNECT_TO_SRC_BTN"));
    }

    public void setIsConnectionSilent(boolean isConnectionSilent) {
        this.isConnectionSilent = isConnectionSilent;
    }

    public void execute(UnitStatusCache cache) {
        final ICMCommandReceiver service = getCommandReceiver();
        if (service.isClearCaseMode()) {
            Enumeration projects = service.getAllWorkSpaceProjects();
            while (projects.hasMoreElements())
                service.disconnectProject((IProject) projects.nextElement());
            service.getProviderMgr().release();
            service.setFilesystemMode();
            return;
        }
        // Read on the calling thread, before any progress dialog opens.
        final String version = ClearCaseConnection.getCCVersion();
        final boolean[] connected = new boolean[1];
        IRunnableWithProgress connect = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) {
                connected[0] = service.startClearCaseMode(version, monitor);
            }
        };
        Display display = Display.getCurrent();
        try {
            // On the UI thread the connection runs under a progress dialog, elsewhere directly.
            if (display == null)
                connect.run(new NullProgressMonitor());
            else
                new ProgressMonitorDialog(display.getActiveShell()).run(true, false, connect);
        } catch (InvocationTargetException e) {
            // Under the dialog, an exception thrown by startClearCaseMode arrives wrapped here and
            // counts as not connected.
            connected[0] = false;
        } catch (InterruptedException e) {
            // The dialog is not cancelable (its second argument is false), yet an interruption
            // still counts as a failed connect.
            connected[0] = false;
        }
        // Off the UI thread no display is current, so the error dialog gets a null parent.
        if (!connected[0] && !isConnectionSilent)
            MessageDialog.openError(
                    display == null ? null : display.getActiveShell(),
                    ResourceClass.GetResourceString("Connect.Error_title"),
                    ResourceClass.GetResourceString("Connect.Error_message"));
    }
}
