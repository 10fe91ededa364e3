package com.bravoria.resourcemanagement.cmutil;

import com.bravoria.clearcase.ClearCasePlugin;
import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * CM commands run without any UI.
 */
public class CMSilentCommandLogic {

    /**
     * Adds the resources to source control.
     *
     * @return OK, or ERROR when not in ClearCase mode or when ClearCase refused an element
     */
    public static IStatus CMSilentlyAddToSource(Vector resources, boolean keepCheckedOut) {
        RSCMService service = RSCMService.getInstance();
        boolean added = service.isClearCaseMode()
                && service.getCmOperations().addToSource(
                        CMTypeConverter.getUSCacheFromVector(resources),
                        ResourceClass.GetResourceString(
                                "elementSelectionDialog.Adding_elements_to_source_control"),
                        keepCheckedOut,
                        true);
        return added ? Status.OK_STATUS
                : new Status(IStatus.ERROR, ClearCasePlugin.getUniqueID(),
                        ResourceClass.GetResourceString("CMSilentCommandLogic.Add_failed"));
    }
}
