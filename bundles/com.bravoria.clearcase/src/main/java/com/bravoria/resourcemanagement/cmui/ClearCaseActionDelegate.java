package com.bravoria.resourcemanagement.cmui;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmcommands.Command;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmutil.IUpdateUIListener;
import com.bravoria.resourcemanagement.cmutil.SelectionMapToCMUnits;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * A ClearCase menu action of plugin.xml. Its label is the button text of the command it runs on
 * the units of the window's selection, which RSCMService hands it in ClearCase mode; Connect goes
 * through RSCMService.connectToClearCase.
 */
public class ClearCaseActionDelegate implements IWorkbenchWindowActionDelegate, IUpdateUIListener {

    private IWorkbenchWindow window;

    private IStructuredSelection selection = StructuredSelection.EMPTY;

    private UnitStatusCache cache = new UnitStatusCache();

    public void init(IWorkbenchWindow window) {
        this.window = window;
        RSCMService.getInstance().registerUpdateUIListener(this);
    }

    public void dispose() {
        RSCMService.getInstance().unregisterUpdateUIListener(this);
    }

    public IWorkbenchWindow getWindow() {
        return window;
    }

    public void setSelection(IStructuredSelection selection) {
        this.selection = selection;
    }

    /**
     * Takes the units of the map that belongs to this action's selection.
     */
    public void update(SelectionMapToCMUnits map, boolean justProjects) {
        if (selection.equals(map.getStructuredSelection()))
            cache = map.getCache();
    }

    public void selectionChanged(IAction action, ISelection newSelection) {
        if (newSelection instanceof IStructuredSelection)
            RSCMService.getInstance().setCurrentSelection(window, (IStructuredSelection) newSelection);
    }

    public void run(IAction action) {
        RSCMService service = RSCMService.getInstance();
        if (action.getText().equals(ResourceClass.GetResourceString("IDS_CONNECT_TO_SRC_BTN"))) {
            service.connectToClearCase(false);
            return;
        }
        Command command = service.getCommand(action.getText());
        if (command != null)
            command.execute(cache);
    }
}
