/*
 * Exercises the service's on-demand paths. These cover what happens to new files under each
 * WhenNewResourcesAreAdded value, the public add call, hijack through onDemand, and the check-in
 * run when the workspace is saved. Files are created through the Eclipse resource API so the
 * service sees them as workspace changes, and each outcome is checked against the ls(...) text for
 * the file. Dialogs opened under default preferences are answered with Answer blocks. Tests that
 * change the mode or the global Team ignores restore them in finally blocks.
 */
package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.IIgnoreInfo;
import org.eclipse.team.core.Team;
import org.junit.jupiter.api.Test;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;

/** Jobs 7 to 10: adding new files, the add API, hijack on demand, check-in at close. */
public class OnDemandTest extends Views {

    /**
     * The localized add-dialog title, resolved once and reused by every Answer that must match the
     * add prompt.
     */
    static final String ADD = ResourceClass.GetResourceString("elementSelectionDialog.Add_Elements_to_Source_Control");

    /**
     * Wraps each resource in a new CMUnit in argument order, and an empty call gives an empty
     * Vector. The other test classes reuse it to build onDemand and createRule arguments.
     */
    static Vector<CMUnit> units(IResource... resources) {
        Vector<CMUnit> units = new Vector<>();
        for (IResource resource : resources)
            units.add(new CMUnit(resource));
        return units;
    }

    /**
     * Creates the file with force true and its own name as content, so the service hears an
     * addition just as for a user-made file. Creating a file that already exists fails.
     */
    static IFile create(IProject project, String name) throws Exception {
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(name.getBytes()), true, null);
        return file;
    }

    /**
     * With the default preference, creating the file opens the add dialog, and OK leaves the file
     * checked out on main. With value 1, the same creation adds and checks in without asking, so
     * the file is at version 1.
     */
    @Test
    public void newFilesAreOfferedForAddAndEndUnderControl() throws Exception {
        service();
        IProject project = importProject(controlled("a.txt", "a"));
        IFile asked;
        try (Answer ok = answer(ADD, "OK")) {
            asked = create(project, "asked.txt");
        }
        assertTrue(ls(asked).contains("asked.txt@@/main/CHECKEDOUT"), ls(asked));

        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 1);
        IFile quiet = create(project, "quiet.txt");
        // The quiet add is not complete when create returns, so settle has to run before the
        // ls(...) check.
        settle();
        assertTrue(ls(quiet).contains("quiet.txt@@/main/1"), ls(quiet));
    }

    /**
     * Adding under sub needs sub checked out. The assertions demand that the new file is at
     * version 1 and that the folder is back checked in at version 2.
     */
    @Test
    public void addingToACheckedInFolderChecksItOutAndInAgain() throws Exception {
        service();
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 1);
        IProject project = importProject(controlled("sub/a.txt", "a"));
        IFile added = create(project, "sub/new.txt");
        settle();
        assertTrue(ls(added).contains("new.txt@@/main/1"), ls(added));
        String folder = ls(project.getFolder("sub"));
        assertTrue(folder.contains("sub@@/main/2") && !folder.contains("CHECKEDOUT"), folder);
    }

    @Test
    public void backgroundScanAddsNewFilesAcrossTheWorkspaceButNotDerivedOrIgnoredOnes() throws Exception {
        RSCMService service = service();
        // a scan of a workspace without open projects ends at once and leaves room for the next
        assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
        service.handleOnDemandAddBackground(false);
        settle();
        // Value 2 keeps every file created below from being added at creation, so only the
        // background scan later in the test can add them.
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        IProject first = importProject(controlled("a.txt", "a"));
        IProject second = importProject(controlled("b.txt", "b"));
        IFile plain = create(first, "plain.txt");
        IFile other = create(second, "other.txt");
        IFile derived = create(first, "gen.txt");
        // gen.txt is marked derived itself, while x.txt is skipped only because its folder out is
        // derived.
        derived.setDerived(true, null);
        first.getFolder("out").create(true, true, null);
        first.getFolder("out").setDerived(true, null);
        IFile underDerived = create(first, "out/x.txt");
        // Team ignores are global to the workspace. The current list is copied, *.skip is appended
        // as enabled, and the finally block writes back only the first ignores.length entries to
        // restore the original list.
        IIgnoreInfo[] ignores = Team.getAllIgnores();
        String[] patterns = new String[ignores.length + 1];
        boolean[] enabled = new boolean[ignores.length + 1];
        for (int i = 0; i < ignores.length; i++) {
            patterns[i] = ignores[i].getPattern();
            enabled[i] = ignores[i].getEnabled();
        }
        patterns[ignores.length] = "*.skip";
        enabled[ignores.length] = true;
        Team.setAllIgnores(patterns, enabled);
        try {
            IFile ignored = create(first, "y.skip");
            settle();

            // Switching to 1 before the scan makes it add what it finds without asking.
            prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 1);
            service.handleOnDemandAddBackground(false);
            settle();
            assertTrue(ls(plain).contains("@@"), "plain file added");
            assertTrue(ls(other).contains("@@"), "file of the other project added");
            // None of the three skipped files may show the @@ marker.
            for (IFile left : new IFile[] {derived, underDerived, ignored})
                assertFalse(ls(left).contains("@@"), left + " left alone");
        } finally {
            Team.setAllIgnores(java.util.Arrays.copyOf(patterns, ignores.length),
                    java.util.Arrays.copyOf(enabled, ignores.length));
        }
    }

    /**
     * The String overload with false, true adds silent.txt without a dialog and leaves it checked
     * in at version 1. The IFile overload with true, false prompts, so it runs on the UI thread,
     * and OK leaves the file checked out.
     */
    @Test
    public void addResourceToSourceControlSilentlyOrInteractively() throws Exception {
        RSCMService service = service();
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        IProject project = importProject(controlled("a.txt", "a"));
        IFile silent = create(project, "silent.txt");
        IFile asked = create(project, "asked.txt");
        // settle lets the creation handling for both files end before the explicit add calls.
        settle();

        IStatus status = service.addResourceToSourceControl(silent.getLocation().toOSString(), false, true);
        assertTrue(status.isOK());
        assertTrue(ls(silent).contains("silent.txt@@/main/1"));

        IStatus[] interactive = new IStatus[1];
        try (Answer ok = answer(ADD, "OK")) {
            display().syncExec(() -> interactive[0] = service.addResourceToSourceControl(asked, true, false));
        }
        assertTrue(interactive[0].isOK());
        assertTrue(ls(asked).contains("asked.txt@@/main/CHECKEDOUT"));

        // without ClearCase mode the silent add fails
        IFile offline = create(project, "offline.txt");
        // This toggle puts the service in filesystem mode, and the finally block toggles back even
        // when the assertion fails.
        service.connectToClearCase(true);
        try {
            assertEquals(IStatus.ERROR, service.addResourceToSourceControl(offline, false, true).getSeverity());
        } finally {
            service.connectToClearCase(true);
        }
        assertFalse(ls(offline).contains("@@"));
    }

    /**
     * Choice 1 with the HJ key hijacks a.txt directly and gives status 64. In filesystem mode,
     * choice 0 opens the hijack dialog, so that call runs on the UI thread, and OK leaves b.txt
     * writable and hijacked.
     */
    @Test
    public void hijackOnDemandAlsoInFilesystemMode() throws Exception {
        RSCMService service = service();
        IProject project = importProject(controlled("a.txt", "a", "b.txt", "b"));
        IFile a = project.getFile("a.txt");
        service.onDemand(units(a), "WhenCheckedInFilesAreEditedHJ", 1);
        assertTrue(ls(a).contains("[hijacked]"));
        assertEquals(64, service.getCMStatus(a));

        service.connectToClearCase(true);
        try {
            IFile b = project.getFile("b.txt");
            try (Answer ok = answer(ResourceClass.GetResourceString("elementSelectionDialog.Hijack_Elements"), "OK")) {
                display().syncExec(() -> service.onDemand(units(b), "WhenCheckedInFilesAreEditedHJ", 0));
            }
            assertFalse(b.isReadOnly());
            assertTrue(ls(b).contains("[hijacked]"));
        } finally {
            service.connectToClearCase(true);
        }
    }

    /**
     * Each workspace save runs the close-time check-in. Value 1 checks a.txt in without asking and
     * leaves it read-only at version 2. Value 0 opens the check-in dialog, and value 2 leaves
     * check-outs alone.
     */
    @Test
    public void closingTheWorkspaceOffersCheckedOutFilesForCheckIn() throws Exception {
        RSCMService service = service();
        java.io.File folder = controlled("a.txt", "a", "b.txt", "b");
        ct(folder, "checkout", "-nc", "a.txt");
        IProject project = importProject(folder);
        IFile a = project.getFile("a.txt");
        IFile b = project.getFile("b.txt");

        prefs().setValue(PREFIX + "WhenWorkspaceIsClosed", 1);
        ResourcesPlugin.getWorkspace().save(true, null);
        assertTrue(ls(a).contains("a.txt@@/main/2"), ls(a));
        assertTrue(a.isReadOnly());

        // b.txt is checked out outside Eclipse. Passing true makes getCMStatus report 32 here, and
        // without produce-on-demand the save relies on this stored status to find b.txt.
        ct(folder, "checkout", "-nc", "b.txt");
        assertEquals(32, service.getCMStatus(b, true));
        prefs().setValue(PREFIX + "WhenWorkspaceIsClosed", 0);
        try (Answer ok = answer(ResourceClass.GetResourceString("elementSelectionDialog.Check_In_Elements"), "OK")) {
            ResourcesPlugin.getWorkspace().save(true, null);
        }
        assertTrue(ls(b).contains("b.txt@@/main/2"), ls(b));

        // with produce-on-demand the check-outs are found through ClearCase, whatever is stored
        prefs().setValue(PREFIX + "ProduceOnDemand", true);
        prefs().setValue(PREFIX + "WhenWorkspaceIsClosed", 1);
        // a.txt is checked out outside Eclipse and its status is not refreshed, yet it still
        // reaches version 3.
        ct(folder, "checkout", "-nc", "a.txt");
        ResourcesPlugin.getWorkspace().save(true, null);
        assertTrue(ls(a).contains("a.txt@@/main/3"), ls(a));

        // WhenWorkspaceIsClosed 2: nothing is checked in
        prefs().setValue(PREFIX + "WhenWorkspaceIsClosed", 2);
        ct(folder, "checkout", "-nc", "a.txt");
        ResourcesPlugin.getWorkspace().save(true, null);
        assertTrue(ls(a).contains("CHECKEDOUT"));
    }
}
