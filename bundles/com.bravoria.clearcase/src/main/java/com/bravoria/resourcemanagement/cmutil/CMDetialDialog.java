package com.bravoria.resourcemanagement.cmutil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs of the plug-in.
 */
public class CMDetialDialog {

    /**
     * @param kind a MessageDialog kind: 1 error, 2 information, 3 question, 4 warning
     */
    public static boolean detailDialog(Shell shell, String title, String message, int kind) {
        return MessageDialog.open(kind, shell, title, message, SWT.NONE);
    }
}
