/*
 * Lets the user choose which units of a caller's cache an operation runs on, and collects the
 * operation's options. JFace calls configureShell and createDialogArea when the dialog opens.
 * okPressed reads the check boxes, the comment field and the keep box before the dialog closes, so
 * callers read okaySelected, getComment and getKeepCheckedOut only after open returns. The cache
 * is the caller's own object and is changed in place.
 */
package com.bravoria.resourcemanagement.cmui;

import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the units of a cache for an operation (cmd 1 check out, 2 check in, 4 add, 12 hijack),
 * all checked; the units the user unchecks are removed from the cache on OK. Takes a comment,
 * except for hijack, and for check-in and add whether to keep the elements checked out.
 */
public class ElementSelectionDialog extends Dialog {

    /** True once the user pressed OK. */
    public boolean okaySelected = false;

    private final UnitStatusCache cache;

    private final int cmd;

    private final String title;

    private boolean keepCheckedOut;

    private String comment = "";

    private CheckboxTableViewer viewer;

    private Text commentText;

    private Button keepButton;

    /**
     * @param keepCheckedOut the initial choice of "keep checked out"
     */
    public ElementSelectionDialog(Shell shell, UnitStatusCache cache, int cmd, String title,
            boolean keepCheckedOut) {
        super(shell);
        this.cache = cache;
        this.cmd = cmd;
        this.title = title;
        this.keepCheckedOut = keepCheckedOut;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        viewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 500;
        data.heightHint = 200;
        viewer.getTable().setLayoutData(data);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                return ((CMUnit) element).getFullyQualifiedName();
            }
        });
        // getAllUnits hands out a copy of the cache's vector, so units removed later do not change
        // the viewer's input.
        viewer.setInput(cache.getAllUnits());
        viewer.setAllChecked(true);
        // Hijack (12) gets no comment field, so commentText stays null and getComment returns the
        // empty string.
        if (cmd != 12) {
            new Label(area, SWT.NONE).setText(
                    ResourceClass.GetResourceString("elementSelectionDialog.Comment"));
            commentText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP);
            commentText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        // Only check-in (2) and add (4) show the keep box; for any other command getKeepCheckedOut
        // returns the value the constructor was given.
        if (cmd == 2 || cmd == 4) {
            keepButton = new Button(area, SWT.CHECK);
            keepButton.setText(
                    ResourceClass.GetResourceString("elementSelectionDialog.Keep_checked_out"));
            keepButton.setSelection(keepCheckedOut);
        }
        return area;
    }

    protected void okPressed() {
        // The loop walks a copy while removeUnit shrinks the cache's own vector, so no unit is
        // skipped after a removal.
        Vector units = cache.getAllUnits();
        for (int i = 0; i < units.size(); i++)
            if (!viewer.getChecked(units.elementAt(i)))
                cache.removeUnit((CMUnit) units.elementAt(i));
        if (commentText != null)
            comment = commentText.getText();
        if (keepButton != null)
            keepCheckedOut = keepButton.getSelection();
        // okaySelected is set only here, so Cancel or closing the window leaves it false.
        okaySelected = true;
        super.okPressed();
    }

    public String getComment() {
        return comment;
    }

    public boolean getKeepCheckedOut() {
        return keepCheckedOut;
    }
}
