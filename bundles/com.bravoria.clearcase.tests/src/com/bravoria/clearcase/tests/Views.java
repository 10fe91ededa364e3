package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;

import com.bravoria.clearcase.ClearCasePlugin;
import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmui.ElementSelectionDialog;

/**
 * Test helper: snapshot views made with the cleartool stand-in of stubs/, projects imported from
 * them, waiting for the plug-in's background work, and answering its dialogs. Tests extend it so
 * that preferences and projects are reset after each test.
 */
public abstract class Views {

    static final String CLEARTOOL = System.getProperty("com.bravoria.clearcase.cleartool");

    static final String PREFIX = "com.bravoria.resourcemanagement.cmui.";

    private static final AtomicInteger count = new AtomicInteger();

    final List<IProject> projects = new ArrayList<>();

    /** Runs the cleartool stand-in in the folder and returns what it printed. */
    static String ct(File folder, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, CLEARTOOL);
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out.trim();
    }

    /** What the cleartool stand-in lists for the resource's element. */
    static String ls(IResource resource) throws Exception {
        return ct(null, "ls", "-d", resource.getLocation().toOSString());
    }

    static String tag() {
        return "view" + count.incrementAndGet() + "_" + System.nanoTime();
    }

    /** A new snapshot view in a temporary folder; a UCM view when a stream is given. */
    static File mkview(String tag, String stream) throws Exception {
        File root = new File(Files.createTempDirectory("ccviews").toFile(), tag);
        if (stream == null)
            ct(null, "mkview", "-snapshot", "-tag", tag, root.getPath());
        else
            ct(null, "mkview", "-snapshot", "-tag", tag, "-stream", stream, root.getPath());
        return root;
    }

    /** Writes files (relative path, content pairs) below the folder. */
    static File write(File folder, String... pathsAndContents) throws Exception {
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(folder, pathsAndContents[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), pathsAndContents[i + 1]);
        }
        return folder;
    }

    /** A folder in a new view with files, all under control and checked in. */
    static File controlled(String... pathsAndContents) throws Exception {
        File folder = write(new File(mkview(tag(), null), "proj"), pathsAndContents);
        List<String> args = new ArrayList<>(List.of("mkelem", "-nc", folder.getPath()));
        for (int i = 0; i < pathsAndContents.length; i += 2)
            for (File file = new File(folder, pathsAndContents[i]); !file.equals(folder); file = file.getParentFile())
                if (!args.contains(file.getPath()))
                    args.add(3, file.getPath());
        ct(null, args.toArray(new String[0]));
        args.set(0, "checkin");
        ct(null, args.toArray(new String[0]));
        return folder;
    }

    /** Imports the folder as a workspace project and waits for the plug-in to handle it. */
    IProject importProject(File folder) throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(folder.getName() + count.incrementAndGet());
        IProjectDescription description = workspace.newProjectDescription(project.getName());
        description.setLocation(new Path(folder.getPath()));
        project.create(description, null);
        project.open(null);
        projects.add(project);
        settle();
        return project;
    }

    static RSCMService service() {
        waitFor(() -> RSCMService.getInstance().getClearCaseVersion() != null, "ClearCase mode at start");
        return RSCMService.getInstance();
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the auto-build (sleeping ones too), jobs, the plug-in's threads and the UI queue
     * are done, and for at most 30 s until no selection dialog is open.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3;) {
            try {
                Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            boolean[] dialog = new boolean[1];
            display().syncExec(() -> {
                for (Shell shell : display().getShells())
                    dialog[0] |= shell.isVisible() && shell.getData() instanceof ElementSelectionDialog;
            });
            boolean idle = (!dialog[0] || System.currentTimeMillis() > end)
                    && Job.getJobManager().isIdle() && RSCMService.getThreadGroup().activeCount() == 0;
            quiet = idle ? quiet + 1 : 0;
            sleep(50);
        }
    }

    static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    static IPreferenceStore prefs() {
        return ClearCasePlugin.getPlugin().getPreferenceStore();
    }

    /**
     * Answers, on the UI thread, every dialog with this title until closed: unchecks the table
     * rows given by index and presses the button.
     */
    static Answer answer(String title, String button, int... uncheck) {
        Answer answer = new Answer();
        display().asyncExec(new Runnable() {
            public void run() {
                for (Shell shell : display().getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        for (int row : uncheck)
                            find(shell, Table.class, null).getItem(row).setChecked(false);
                        find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
                        answer.count++;
                    }
                }
                if (!answer.stop)
                    display().timerExec(50, this);
            }
        });
        return answer;
    }

    static final class Answer implements AutoCloseable {
        volatile boolean stop;

        volatile int count;

        public void close() {
            settle();
            stop = true;
        }
    }

    static <T extends Control> T find(Control control, Class<T> type, String text) {
        if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText())))
            return type.cast(control);
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether the owner may write the file (root may write any, so canWrite can't tell). */
    static boolean writable(File file) {
        try {
            return Files.getPosixFilePermissions(file.toPath())
                    .contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the dialogs left open, and fails when there were any. */
    static void assertNoDialog() {
        List<String> left = new ArrayList<>();
        display().syncExec(() -> {
            for (Shell shell : display().getShells())
                if (shell.isVisible() && (shell.getData() instanceof ElementSelectionDialog
                        || shell.getData() instanceof org.eclipse.jface.dialogs.ProgressMonitorDialog)) {
                    left.add(shell.getText());
                    shell.close();
                }
        });
        assertEquals(List.of(), left, "dialogs left open");
    }

    @AfterEach
    void reset() throws Exception {
        settle();
        assertNoDialog();
        for (String name : new String[] {"HijackEditors", "WhenCheckedInFilesAreEdited",
                "WhenCheckedInFilesAreEditedNoPrompt", "WhenCheckedInFilesAreSaved",
                "WhenNewResourcesAreAdded", "WhenWorkspaceIsClosed", "ProduceOnDemand"})
            prefs().setToDefault(PREFIX + name);
        settle();
        for (IProject project : projects)
            project.delete(false, true, null);
        settle();
    }
}
