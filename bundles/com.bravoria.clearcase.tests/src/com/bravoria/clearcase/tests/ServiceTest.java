/*
 * Covers the service's event listener hooks, the selection it keeps for each workbench window,
 * project close and reopen, shutdown, and several smaller accessors. The Recorder listener shows
 * that onBeforeCMOperation returns the list an operation goes on with, and that throwing from it
 * stops the operation. Each test that registers a listener, opens an editor, shuts down or sets a
 * system property undoes it in a finally block, leaving the service connected for the next test.
 */
package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmframework.CMState;
import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmservices.ICMCommand;
import com.bravoria.resourcemanagement.cmservices.ICMEventsListener;
import com.bravoria.resourcemanagement.cmui.ClearCaseActionDelegate;
import com.bravoria.resourcemanagement.cmutil.SelectionMapToCMUnits;

/** Jobs 11 to 15: CM event listeners, selections and windows, project close, shutdown, smaller calls. */
public class ServiceTest extends Views {

    /** Records the events; lets through only the resources in keep, or vetoes by throwing. */
    static class Recorder implements ICMEventsListener {
        /**
         * Every resource reported through onResourceCMStatusChanged, in call order.
         */
        final Vector<IResource> changed = new Vector<>();
        /**
         * The resources let through. It must be set before a non-vetoed operation reaches
         * onBeforeCMOperation, because retainAll with a null argument throws.
         */
        Vector<IResource> keep;
        /**
         * When non-null, this exception is thrown from onBeforeCMOperation instead of filtering.
         */
        RuntimeException veto;

        public void onResourceCMStatusChanged(IResource resource) { changed.add(resource); }
        public void onResourceContentChanged(IFile file) { }
        public void onSaveBeforeCMOperation(IFile file) { }
        public void onBeforeProjectMove(IProject project) { }
        public void onProjectMove(IProject project) { }
        public void onMultiResourceContentChanged(ICMCommand command, Vector resources) { }

        /**
         * Copies the incoming list and keeps only members of keep, in their incoming order,
         * leaving the caller's list unchanged.
         */
        public Vector onBeforeCMOperation(ICMCommand command, Vector resources) {
            if (veto != null)
                throw veto;
            Vector kept = new Vector(resources);
            kept.retainAll(keep);
            return kept;
        }
    }

    @Test
    public void cmEventListenersChangeWhatIsCheckedOutAndHearStatusChanges() throws Exception {
        RSCMService service = service();
        IProject project = importProject(controlled("a.txt", "a", "b.txt", "b"));
        IFile a = project.getFile("a.txt");
        IFile b = project.getFile("b.txt");
        Recorder recorder = new Recorder();
        // 2 | 0x20 is 34, the event mask the recorder registers with. Registering the same
        // listener a second time, even with another mask, must throw.
        service.registerCMEventsListener(recorder, 2 | 0x20);
        try {
            assertThrows(Exception.class, () -> service.registerCMEventsListener(recorder, 2));
            // Only b is kept, so of the two units passed to onDemand only b is checked out, and
            // the recorder hears b's status change.
            recorder.keep = new Vector<>(java.util.List.of(b));
            service.onDemand(OnDemandTest.units(a, b), "WhenCheckedInFilesAreEdited", 1);
            assertTrue(ls(a).contains("/main/1 "), "a left checked in");
            assertTrue(ls(b).contains("CHECKEDOUT"));
            assertTrue(recorder.changed.contains(b));

            // a listener that fails vetoes the operation
            recorder.veto = new IllegalStateException("no");
            service.onDemand(OnDemandTest.units(a), "WhenCheckedInFilesAreEdited", 1);
            assertTrue(ls(a).contains("/main/1 "));
        } finally {
            service.unregisterCMEventsListener(recorder);
        }
        // After unregistering, the listener list must be completely empty.
        assertTrue(service.getListOfCMEventListeners().isEmpty());
    }

    /**
     * Opening a.txt makes the service's selection for that window hold a.txt, and the delegate's
     * hijack action, picked by its label, acts on it. Disposing the delegate must remove it from
     * the UI update listeners.
     */
    @Test
    public void activatedEditorBecomesTheSelectionTheActionsRunOn() throws Exception {
        RSCMService service = service();
        IProject project = importProject(controlled("a.txt", "a"));
        IFile a = project.getFile("a.txt");
        IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        ClearCaseActionDelegate delegate = new ClearCaseActionDelegate();
        IEditorPart[] editor = new IEditorPart[1];
        display().syncExec(() -> {
            delegate.init(window);
            try {
                editor[0] = IDE.openEditor(window.getActivePage(), a);
            } catch (Exception e) {
                // A checked exception cannot leave the Runnable, so it is rethrown unchecked, and
                // syncExec carries the failure back to the test thread.
                throw new IllegalStateException(e);
            }
        });
        try {
            SelectionMapToCMUnits map = (SelectionMapToCMUnits) service.getListOfSelections().get(window);
            assertEquals(a, map.getStructuredSelection().getFirstElement());
            display().syncExec(() -> delegate.run(new Action(ResourceClass.GetResourceString("IDS_HIJACK_BTN")) { }));
            assertTrue(ls(a).contains("[hijacked]"));
        } finally {
            display().syncExec(() -> {
                // false closes the editor without saving.
                window.getActivePage().closeEditor(editor[0], false);
                delegate.dispose();
            });
        }
        assertFalse(service.getListOfUpdateUIListeners().contains(delegate));
    }

    /**
     * Closing the project must drop its settings entry, and reopening must bring it back as
     * CONNECTED. settle lets each change be handled before the check.
     */
    @Test
    public void closingAProjectDisconnectsItAndReopeningReconnects() throws Exception {
        RSCMService service = service();
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        IProject project = importProject(controlled("a.txt", "a"));
        assertEquals(CMState.CONNECTED, ConnectTest.settingsState(service, project));
        project.close(null);
        settle();
        assertFalse(service.getListOfProjectSettings().containsKey(project));
        project.open(null);
        settle();
        assertEquals(CMState.CONNECTED, ConnectTest.settingsState(service, project));
    }

    @Test
    public void shutDownWaitsForTheWorkersAndReleasesClearCase() throws Exception {
        RSCMService service = service();
        // The thread sleeps 1.5 seconds in the service's thread group. shutDown(false) must wait
        // for it, so the thread is already dead when shutDown returns true.
        Thread worker = new Thread(RSCMService.getThreadGroup(), () -> sleep(1500), "worker");
        worker.start();
        try {
            assertTrue(service.shutDown(false));
            assertFalse(worker.isAlive());
            assertEquals(CMState.INVALID, service.getModelSettings().getState());
        } finally {
            // Undoes the shutdown by clearing the flag and forcing filesystem mode, so that the
            // toggle that follows goes to ClearCase mode and reconnects.
            service.setShuttingDown(false);
            service.setFilesystemMode();
            service.connectToClearCase(true);
        }
        assertTrue(service.isClearCaseMode());
    }

    @Test
    public void smallerPublicCalls() throws Exception {
        RSCMService service = service();
        prefs().setValue(PREFIX + "WhenWorkspaceIsClosed", 2);
        // The second argument picks the returned type: 4 gives the int 2 just stored, 1 gives a
        // Boolean, and 9 gives null.
        assertEquals(2, service.getPreference(PREFIX + "WhenWorkspaceIsClosed", 4));
        assertEquals(Boolean.FALSE, service.getPreference(PREFIX + "ProduceOnDemand", 1));
        assertNull(service.getPreference(PREFIX + "WhenWorkspaceIsClosed", 9));

        ICMCommand[] commands = service.getCmCommands();
        assertEquals(2, commands.length);
        for (ICMCommand command : commands)
            assertEquals(200, command.getGroup());

        assertEquals("@@", service.getPathSeparator());

        IProject project = importProject(controlled("a.txt", "a", "b.txt", "b"));
        Vector<CMUnit> units = OnDemandTest.units(project.getFile("a.txt"), project.getFile("b.txt"));
        // The rule built from two units contains both files, and an empty Vector gives no rule at
        // all.
        ISchedulingRule rule = service.createRule(units);
        assertTrue(rule.contains(project.getFile("a.txt")) && rule.contains(project.getFile("b.txt")));
        assertNull(service.createRule(new Vector<>()));

        // the Windows registry through the reg stand-in
        File data = Files.createTempFile("registry", ".txt").toFile();
        File reg = Files.createTempFile("reg", ".sh").toFile();
        Files.writeString(reg.toPath(), "#!/bin/sh\nREG_STUB_DATA=" + data + " exec "
                + new File(new File(CLEARTOOL).getParentFile(), "reg") + " \"$@\"\n");
        reg.setExecutable(true);
        System.setProperty("com.bravoria.clearcase.reg", reg.getPath());
        try {
            assertFalse(service.isClearCaseInstalled());
            Files.writeString(data.toPath(),
                    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Atria\\ClearCase\\CurrentVersion|ProductHome|C:\\Rational\\ClearCase\n");
            assertEquals("C:\\Rational\\ClearCase\\bin\\", service.getClearCaseUtilsPath());
            assertTrue(service.isClearCaseInstalled());
        } finally {
            // Clearing the property keeps later tests from calling the script.
            System.clearProperty("com.bravoria.clearcase.reg");
        }
    }
}
