/*
 * Drives the ClearCase service through start-up, switching between ClearCase and filesystem mode,
 * mapping projects that lie in views, and status reporting. Each test imports projects through the
 * shared Views helpers, then asserts on the service, the Team provider mapping and the workbench
 * UI. connectToClearCase(true) switches between the two modes, so a test that leaves ClearCase
 * mode switches back before it ends. The ordered runner puts the mapping test first because it
 * relies on workspace-wide state that the first mapping changes: the hidden ClearCase menu and the
 * capability preference.
 */
package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.jface.action.Action;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.clearcase.team.core.ProviderBasePlugin;
import com.bravoria.resourcemanagement.cmframework.CMState;
import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmui.ClearCaseActionDelegate;

/** Jobs 1 to 4: start, connect, mapping of projects in views, statuses. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ConnectTest extends Views {

    /**
     * WhenNewResourcesAreAdded 2 keeps the created file from being added or prompted for. The
     * assertion can then only be satisfied by the status that the resource-change handling
     * attaches.
     */
    @Test
    public void pluginStartsConnectedAndListensToTheWorkspace() throws Exception {
        RSCMService service = service();
        assertTrue(service.isClearCaseMode());
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        IProject project = importProject(controlled("a.txt", "a"));
        IFile added = project.getFile("new.txt");
        // An empty stream with force true gives a zero-length file.
        added.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        // the service heard the addition: the new file's status was set to unknown before any query
        assertNotNull(added.getSessionProperty(RSCMService.CM_STATUS));
    }

    /**
     * The first toggle drops the service to filesystem mode, and its model settings become
     * INVALID. A second toggle with a cleartool path that does not exist must stay in filesystem
     * mode without opening a shell, which is checked by comparing shell counts before and after.
     */
    @Test
    public void connectCommandTogglesModesAndFallsBackSilentlyWithoutCleartool() throws Exception {
        RSCMService service = service();
        IProject project = importProject(controlled("a.txt", "a"));
        assertEquals("9.1.0.0", service.getClearCaseVersion());
        assertEquals(CMState.CONNECTED, settingsState(service, project));

        service.connectToClearCase(true);
        assertTrue(service.isFilesystemMode());
        assertEquals(CMState.INVALID, service.getModelSettings().getState());

        int shells = shellCount();
        // The finally block restores CLEARTOOL. Without it, the rest of this test and every later
        // test would try to connect through a path that does not exist.
        System.setProperty("com.bravoria.clearcase.cleartool", "/nonexistent/cleartool");
        try {
            service.connectToClearCase(true);
            settle();
            assertTrue(service.isFilesystemMode());
            assertEquals(shells, shellCount(), "no dialog");
            // the menu action connects loudly: ClearCase can't be reached, and a dialog says so
            ClearCaseActionDelegate connect = new ClearCaseActionDelegate();
            try (Answer ok = answer(ResourceClass.GetResourceString("Connect.Error_title"), "OK")) {
                display().syncExec(() -> connect.run(
                        new Action(ResourceClass.GetResourceString("IDS_CONNECT_TO_SRC_BTN")) { }));
                // Exactly one dialog with the error title matched. Even so, the service stays in
                // filesystem mode, as the next assertion checks.
                assertEquals(1, ok.count);
            }
            assertTrue(service.isFilesystemMode());
        } finally {
            System.setProperty("com.bravoria.clearcase.cleartool", CLEARTOOL);
        }
        // With the real path back, one more toggle returns to ClearCase mode and reconnects the
        // project's settings, which later tests in the run expect.
        service.connectToClearCase(true);
        settle();
        assertTrue(service.isClearCaseMode());
        assertEquals("9.1.0.0", service.getClearCaseVersion());
        assertEquals(CMState.CONNECTED, settingsState(service, project));
    }

    /**
     * Casts the project's entry in the service's settings map. A project with no entry makes get
     * return null and the call throws, so callers test for a disconnected project with containsKey
     * instead.
     */
    static CMState settingsState(RSCMService service, IProject project) {
        return ((com.bravoria.resourcemanagement.cmframework.CMModelSettings) service
                .getListOfProjectSettings().get(project)).getState();
    }

    /**
     * Counts the display's shells on the UI thread. syncExec blocks until the lambda has written
     * into the one-element array, so the value returned is current.
     */
    static int shellCount() {
        int[] count = new int[1];
        display().syncExec(() -> count[0] = display().getShells().length);
        return count[0];
    }

    @Test
    @Order(1)
    public void projectsInViewsAreMappedAndViewPrivateOnesOfferedForAdd() throws Exception {
        service();
        org.eclipse.ui.activities.IWorkbenchActivitySupport activities =
                org.eclipse.ui.PlatformUI.getWorkbench().getActivitySupport();
        // Clearing every enabled activity hides the ClearCase menu, which gives the baseline for
        // the first assertion.
        display().syncExec(() -> activities.setEnabledActivityIds(java.util.Set.of()));
        settle();
        assertFalse(clearCaseMenuShown(), "menu hidden without the capability");
        IProject inView = importProject(controlled("a.txt", "a"));
        assertTrue(clearCaseMenuShown(), "menu shown once a project in a view is mapped");
        assertNotNull(RepositoryProvider.getProvider(inView, ProviderBasePlugin.getTypeId()));
        assertTrue(activities.getActivityManager().getEnabledActivityIds()
                .contains(com.bravoria.clearcase.team.core.CCPluginContribution.ACTIVITY_ID), "capability on");
        // the first mapping's once-only capability step ran
        assertFalse(prefs().getBoolean("com.bravoria.clearcase.ClearCasePlugin.ST_Capabilities"));

        // A temp directory outside any view. Importing it must leave the project without the
        // ClearCase provider.
        File outside = write(Files.createTempDirectory("plain").toFile(), "b.txt", "b");
        IProject plain = importProject(outside);
        assertNull(RepositoryProvider.getProvider(plain, ProviderBasePlugin.getTypeId()));

        // a project folder that becomes part of a view while disconnected is offered for add on connect
        RSCMService service = RSCMService.getInstance();
        // This toggle goes to filesystem mode. The toggle inside the Answer block below returns to
        // ClearCase mode, and that return triggers the add offer.
        service.connectToClearCase(true);
        File view = Files.createTempDirectory("later").toFile();
        File privateFolder = write(new File(view, "priv"), "c.txt", "c");
        IProject offered = importProject(privateFolder);
        assertNull(RepositoryProvider.getProvider(offered, ProviderBasePlugin.getTypeId()));
        // The snapshot view is created at the parent of the already imported folder, so the
        // project folder only now lies inside a view.
        ct(null, "mkview", "-snapshot", "-tag", tag(), view.getPath());
        try (Answer ok = answer(ResourceClass.GetResourceString("elementSelectionDialog.Add_Elements_to_Source_Control"), "OK")) {
            service.connectToClearCase(true);
        }
        assertNotNull(RepositoryProvider.getProvider(offered, ProviderBasePlugin.getTypeId()));
        // Both the project folder itself and its file must end as elements.
        assertTrue(ct(privateFolder, "ls", "-d", privateFolder.getPath(), "c.txt").contains("priv@@"), "folder added");
        assertTrue(ct(privateFolder, "ls", "-d", "c.txt").contains("c.txt@@"), "file added");

        // a view-private project imported while connected is offered for add once, all of it
        File imported = write(new File(mkview(tag(), null), "imp"), "d.txt", "d");
        // once is declared outside the try-with-resources so that its count can still be read
        // after it is closed. A count of 1 means a single prompt covered both the folder and its
        // file.
        Answer once = answer(ResourceClass.GetResourceString("elementSelectionDialog.Add_Elements_to_Source_Control"), "OK");
        try (once) {
            importProject(imported);
        }
        assertEquals(1, once.count);
        assertTrue(ct(imported, "ls", "-d", imported.getPath()).contains("imp@@"), "project folder added");
        assertTrue(ct(imported, "ls", "-d", "d.txt").contains("d.txt@@"), "its file added");
    }

    /**
     * Walks the first workbench window's menu bar on the UI thread for an item labelled exactly
     * ClearCase. The |= keeps the result true once any item has matched.
     */
    static boolean clearCaseMenuShown() {
        boolean[] shown = new boolean[1];
        display().syncExec(() -> {
            for (org.eclipse.swt.widgets.MenuItem item : org.eclipse.ui.PlatformUI.getWorkbench()
                    .getWorkbenchWindows()[0].getShell().getMenuBar().getItems())
                shown[0] |= item.getText().equals("ClearCase");
        });
        return shown[0];
    }

    @Test
    public void statusesFollowTheView() throws Exception {
        RSCMService service = service();
        // Value 2 keeps private.txt from being offered for add when the project is imported, so it
        // is still unversioned when its status is read.
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        // Four setups give four asserted statuses. in.txt is left alone and gives 8. out.txt is
        // checked out and gives 32. hij.txt is only made writable on disk and gives 64.
        // private.txt is never made an element and gives 16.
        File folder = controlled("in.txt", "1", "out.txt", "2", "hij.txt", "3", "sub/deep.txt", "4");
        ct(folder, "checkout", "-nc", "out.txt");
        new File(folder, "hij.txt").setWritable(true);
        write(folder, "private.txt", "5");
        IProject project = importProject(folder);
        assertEquals(8, service.getCMStatus(project.getFile("in.txt")));
        assertEquals(32, service.getCMStatus(project.getFile("out.txt")));
        assertEquals(64, service.getCMStatus(project.getFile("hij.txt")));
        assertEquals(16, service.getCMStatus(project.getFile("private.txt")));

        // produce-on-demand: asking for a file makes its folder visible, and the folder is queried
        prefs().setValue(PREFIX + "ProduceOnDemand", true);
        IResource deep = project.getFile("sub/deep.txt");
        // The status is forced to 4 first, so the later 8 can only come from the query that
        // produce-on-demand starts, not from the value stored at import.
        new CMUnit(deep).setStatus(4);
        // This first call starts the folder query. settle lets it finish before the status is read
        // again.
        service.getCMStatus(deep);
        settle();
        assertEquals(8, service.getCMStatus(deep));
    }
}
