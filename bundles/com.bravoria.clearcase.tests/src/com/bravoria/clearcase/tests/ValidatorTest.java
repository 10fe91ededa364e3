/*
 * Reaches the service's file modification validator the way Eclipse does: through
 * IWorkspace.validateEdit, setContents and the Team provider's validators. It checks what each
 * preference makes the validator do to a read-only element. Each test imports a fresh controlled
 * project through file(), acts on one file at a time, and checks the ls(...) text and the
 * read-only flag. HijackEditors and WhenCheckedInFilesAreSaved are reset to their defaults right
 * after use, since the preference store is shared with later tests.
 */
package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;
import com.bravoria.resourcemanagement.cmservices.ICMStatus;

/** Jobs 5 and 6: the file modification validator as Eclipse reaches it through the team provider. */
public class ValidatorTest extends Views {

    /**
     * The localized check-out dialog title that the Answer blocks match.
     */
    static final String CHECK_OUT = ResourceClass.GetResourceString("elementSelectionDialog.Check_Out_Elements");

    /**
     * JUnit creates a new instance for each test by default, so this field is read afresh each
     * time.
     */
    final IWorkspace workspace = ResourcesPlugin.getWorkspace();

    /**
     * Makes sure the service is running, imports a project built from alternating path and content
     * arguments, and returns the file at the first path. At least one pair is needed, or indexing
     * [0] fails.
     */
    IFile file(String... pathsAndContents) throws Exception {
        service();
        IProject project = importProject(controlled(pathsAndContents));
        return project.getFile(pathsAndContents[0]);
    }

    /** The save check as the team provider hands it to Eclipse. */
    static IStatus validateSave(IFile file) {
        // getProvider gives null for an unmapped project, so this is only called on files of
        // mapped projects.
        return RepositoryProvider.getProvider(file.getProject())
                .getFileModificationValidator2().validateSave(file);
    }

    /**
     * The first window's shell, read on the UI thread. Passing it to validateEdit lets the
     * validator prompt, while null takes the no-prompt path.
     */
    static Shell shell() {
        Shell[] shell = new Shell[1];
        display().syncExec(() -> shell[0] = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
        return shell[0];
    }

    /**
     * With a shell, the check-out dialog opens. OK leaves the file checked out, writable, and with
     * status 32.
     */
    @Test
    public void editingACheckedInFileChecksItOutAfterTheDialog() throws Exception {
        IFile file = file("a.txt", "a");
        assertTrue(file.isReadOnly());
        IStatus status;
        try (Answer ok = answer(CHECK_OUT, "OK")) {
            status = workspace.validateEdit(new IFile[] {file}, shell());
        }
        assertTrue(status.isOK(), status.toString());
        assertTrue(ls(file).contains("CHECKEDOUT"));
        assertFalse(file.isReadOnly());
        assertEquals(32, RSCMService.getInstance().getCMStatus(file));
    }

    @Test
    public void validateEditFollowsThePreferencesAndRefusesWhatItCannotDo() throws Exception {
        // Value 2 keeps the private file written later in this test unversioned after the refresh.
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        IFile quiet = file("quiet.txt", "q", "hijack.txt", "h", "cancel.txt", "c");
        IProject project = quiet.getProject();
        // no shell: WhenCheckedInFilesAreEditedNoPrompt 0 checks out silently
        assertTrue(workspace.validateEdit(new IFile[] {quiet}, null).isOK());
        assertTrue(ls(quiet).contains("CHECKEDOUT"));

        // HijackEditors 1 in a snapshot view: hijacked instead
        prefs().setValue(PREFIX + "HijackEditors", 1);
        IFile hijack = project.getFile("hijack.txt");
        assertTrue(workspace.validateEdit(new IFile[] {hijack}, null).isOK());
        assertTrue(ls(hijack).contains("[hijacked]"));
        assertEquals(64, RSCMService.getInstance().getCMStatus(hijack));
        prefs().setToDefault(PREFIX + "HijackEditors");

        // cancel in the dialog: the cancel code, file left alone
        IFile cancel = project.getFile("cancel.txt");
        IStatus canceled;
        try (Answer no = answer(CHECK_OUT, "Cancel")) {
            canceled = workspace.validateEdit(new IFile[] {cancel}, shell());
        }
        // The dialog's Cancel yields IStatus.CANCEL as the status code, and the file stays
        // read-only.
        assertEquals(IStatus.CANCEL, canceled.getCode());
        assertTrue(cancel.isReadOnly());

        // a read-only file that is not versioned is refused
        File privateFile = new File(write(project.getLocation().toFile(), "private.txt", "p"), "private.txt");
        privateFile.setWritable(false);
        project.refreshLocal(IFile.DEPTH_INFINITE, null);
        settle();
        IStatus refused = workspace.validateEdit(new IFile[] {project.getFile("private.txt")}, null);
        // The refusal carries code 4 and the read-only-not-versioned text.
        assertEquals(4, refused.getCode());
        assertTrue(refused.getMessage().contains(
                ResourceClass.GetResourceString("CCFileModificationValidator.File_is_read_only_not_versioned")));
    }

    @Test
    public void savingACheckedInFileChecksItOut() throws Exception {
        // setContents is called with force false on a read-only file, so the write only succeeds
        // after the validator has checked the file out.
        IFile file = file("a.txt", "a");
        // Eclipse validates the save before it writes the file
        file.setContents(new java.io.ByteArrayInputStream("b".getBytes()), false, false, null);
        assertTrue(ls(file).contains("CHECKEDOUT"));
        assertFalse(file.isReadOnly());
    }

    @Test
    public void validateSaveHijacksPromptsSaveAsAndReportsAMissingActivity() throws Exception {
        prefs().setValue(PREFIX + "WhenNewResourcesAreAdded", 2);
        IFile hijack = file("h.txt", "h");
        prefs().setValue(PREFIX + "HijackEditors", 1);
        assertTrue(validateSave(hijack).isOK());
        assertTrue(ls(hijack).contains("[hijacked]"));
        prefs().setToDefault(PREFIX + "HijackEditors");

        // WhenCheckedInFilesAreSaved 2: not checked out, not OK
        prefs().setValue(PREFIX + "WhenCheckedInFilesAreSaved", 2);
        IFile kept = importProject(controlled("k.txt", "k")).getFile("k.txt");
        // Value 2 refuses the save with code 4, and the file stays checked in at version 1.
        assertEquals(4, validateSave(kept).getCode());
        assertTrue(ls(kept).contains("/main/1"));
        prefs().setToDefault(PREFIX + "WhenCheckedInFilesAreSaved");

        // read-only and not versioned: Save As
        File privateFile = new File(write(hijack.getProject().getLocation().toFile(), "p.txt", "p"), "p.txt");
        privateFile.setWritable(false);
        hijack.getProject().refreshLocal(IFile.DEPTH_INFINITE, null);
        settle();
        IStatus saveAs = validateSave(hijack.getProject().getFile("p.txt"));
        // The cast requires the validator to return an ICMStatus here, and 16 is the sub-status
        // expected for this case.
        assertEquals(16, ((ICMStatus) saveAs).getSubStatus());

        // a UCM view without a current activity: a multi-status naming the reason
        String tag = tag();
        File view = mkview(tag, "dev_stream");
        File folder = write(new File(view, "ucm"), "u.txt", "u", "w.txt", "w");
        String[] elements = {folder.getPath(), new File(folder, "u.txt").getPath(), new File(folder, "w.txt").getPath()};
        // Elements are created and checked in under activity first, then the activity is cleared,
        // so the view has no current activity when the project is imported.
        ct(null, "setactivity", "-view", tag, "first");
        ct(null, "mkelem", "-nc", elements[0], elements[1], elements[2]);
        ct(null, "checkin", "-nc", elements[0], elements[1], elements[2]);
        ct(null, "setactivity", "-none", "-view", tag);
        IProject ucmProject = importProject(folder);
        IFile ucm = ucmProject.getFile("u.txt");
        // One validator instance is kept so both saves below go through it.
        IFileModificationValidator validator = RepositoryProvider.getProvider(ucmProject).getFileModificationValidator();
        IStatus missing = validator.validateSave(ucm);
        assertTrue(missing.isMultiStatus());
        assertEquals(ResourceClass.GetResourceString("CCFileModificationValidator.No_UCM_activity_set"),
                missing.getChildren()[1].getMessage());
        assertTrue(ucm.isReadOnly());
        // the same validator then hijacks another file: a plain success, not the earlier failure
        prefs().setValue(PREFIX + "HijackEditors", 1);
        IStatus hijacked = validator.validateSave(ucmProject.getFile("w.txt"));
        assertFalse(hijacked.isMultiStatus(), hijacked.toString());
        assertTrue(hijacked.isOK(), hijacked.toString());
        prefs().setToDefault(PREFIX + "HijackEditors");
        // Once activity second is set, a save through a fresh provider lookup succeeds and checks
        // u.txt out.
        ct(null, "setactivity", "-view", tag, "second");
        assertTrue(validateSave(ucm).isOK());
        assertTrue(ls(ucm).contains("CHECKEDOUT"));
    }
}
