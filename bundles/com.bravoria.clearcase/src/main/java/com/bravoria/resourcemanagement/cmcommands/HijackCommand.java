package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import java.util.Vector;

import org.eclipse.core.resources.IResource;

/**
 * Hijacks the units: makes each file writable without checking it out, and records status 64
 * for those that became writable.
 */
public class HijackCommand extends Command {

    public HijackCommand(ICMCommandReceiver receiver, int group) {
        super(receiver, group, ResourceClass.GetResourceString("IDS_HIJACK_BTN"));
    }

    public void execute(UnitStatusCache cache) {
        Vector units = cache.getAllUnits();
        for (int i = 0; i < units.size(); i++) {
            CMUnit unit = (CMUnit) units.elementAt(i);
            IResource resource = unit.getResource();
            resource.setReadOnly(false);
            if (!resource.isReadOnly())
                unit.setStatus(64);
        }
    }
}
