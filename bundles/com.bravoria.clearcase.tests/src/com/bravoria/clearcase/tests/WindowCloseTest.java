package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.bravoria.clearcase.RSCMService;

/**
 * Job 12, the window half: closing a registered window's shell drops it from the service's list
 * and, as the service means it, shuts the service down. Runs last (the tests run in alphabetical
 * order), because the workspace shutdown flag it sets is never cleared.
 */
public class WindowCloseTest extends Views {

    @Test
    public void aClosedWindowLeavesTheServiceListAndShutsTheServiceDown() throws Exception {
        RSCMService service = service();
        IWorkbenchWindow[] second = new IWorkbenchWindow[1];
        display().syncExec(() -> {
            try {
                second[0] = PlatformUI.getWorkbench().openWorkbenchWindow(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            second[0].getShell().forceActive();
            PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
        });
        waitFor(() -> service.getWindows().contains(second[0]), "the new window registered");
        display().syncExec(() -> second[0].getShell().close());
        assertFalse(service.getWindows().contains(second[0]));
        assertTrue(RSCMService.isWorkspaceShuttingDown());
        assertTrue(RSCMService.isShuttingDown());
    }
}
