package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

/**
 * Adds the units to source control after the element selection dialog. Must run on the UI
 * thread.
 */
public class AddCommand extends Command {

    public AddCommand() {
        super(null, 200, ResourceClass.GetResourceString("IDS_ADD_TO_SRC_BTN"));
    }

    public void execute(UnitStatusCache cache) {
        getCommandReceiver().onDemand(
                cache.getAllUnits(),
                "com.bravoria.resourcemanagement.cmui.WhenNewResourcesAreAdded",
                0);
    }
}
