package com.bravoria.resourcemanagement.cmui;

import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A progress dialog with a Dismiss button: the runnable polling the work sees isDismissed and
 * returns, which closes the dialog while the work itself goes on.
 */
public class ProgressMonitorDialogWithDismiss extends ProgressMonitorDialog {

    private static volatile boolean dismissed = false;

    public ProgressMonitorDialogWithDismiss(Shell parent) {
        super(parent);
        dismissed = false;
    }

    public static boolean isDismissed() {
        return dismissed;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLIENT_ID,
                ResourceClass.GetResourceString("progressDialog.Dismiss"), false)
                .addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        dismissed = true;
                    }
                });
        super.createButtonsForButtonBar(parent);
    }
}
