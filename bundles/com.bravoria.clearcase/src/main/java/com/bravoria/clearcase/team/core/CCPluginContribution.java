package com.bravoria.clearcase.team.core;

import com.bravoria.clearcase.RSCMService;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;

/**
 * The plug-in's contributions to the workbench: at start it creates the service and connects to
 * ClearCase silently; enableActivity turns on the ClearCase capability of plugin.xml.
 */
public class CCPluginContribution implements IStartup {

    public static final String ACTIVITY_ID = "com.bravoria.clearcase.activity";

    public void earlyStartup() {
        RSCMService.getInstance().connectToClearCase(true);
    }

    public static void enableActivity() {
        final IWorkbenchActivitySupport support = PlatformUI.getWorkbench().getActivitySupport();
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                Set ids = new HashSet(support.getActivityManager().getEnabledActivityIds());
                ids.add(ACTIVITY_ID);
                support.setEnabledActivityIds(ids);
            }
        });
    }
}
