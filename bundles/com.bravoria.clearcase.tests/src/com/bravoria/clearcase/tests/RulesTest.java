/*
 * Checks the rules the on-demand jobs depend on. These are per-file preference bits that exclude a
 * file from a pass, preference values that match no pass, and the status 2 reported where nothing
 * is stored or in filesystem mode. They also include the unmapping of a project outside any view,
 * and validateEdit with silent check-out turned off.
 */
package com.bravoria.clearcase.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.RepositoryProvider;
import org.junit.jupiter.api.Test;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.clearcase.team.core.ProviderBasePlugin;
import com.bravoria.resourcemanagement.cmframework.CMUnit;
import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;

/** The rules the jobs rest on: preference filters, the no-status answers, disabled check-outs. */
public class RulesTest extends Views {

    @Test
    public void onDemandSkipsUnitsWhoseLocalPreferencesExcludeThemAndUnusablePreferences() throws Exception {
        RSCMService service = service();
        IProject project = importProject(controlled("a.txt", "a", "b.txt", "b", "c.txt", "c"));
        IFile a = project.getFile("a.txt");
        IFile b = project.getFile("b.txt");
        IFile c = project.getFile("c.txt");
        // the quiet edit pass masks local preferences with 10: bit 8 excludes, bit 4 does not
        a.setPersistentProperty(CMUnit.CM_PREFERENCES, "8");
        b.setPersistentProperty(CMUnit.CM_PREFERENCES, "4");
        // Worked through the mask: for a.txt, 8 & 10 is 8, which is nonzero, so the file is
        // excluded. For b.txt, 4 & 10 is 0, so it is checked out.
        service.onDemand(OnDemandTest.units(a, b), "WhenCheckedInFilesAreEdited", 1);
        // The trailing space keeps /main/1 from also matching versions such as /main/10.
        assertTrue(ls(a).contains("a.txt@@/main/1 "), ls(a));
        assertTrue(ls(b).contains("CHECKEDOUT"), ls(b));

        // 3 means no usable choice, and 2 (don't) matches neither pass
        assertEquals(0, service.onDemand(OnDemandTest.units(c), "WhenCheckedInFilesAreEdited", 3));
        // Choice 2 returns without touching c.txt, which stays at version 1.
        service.onDemand(OnDemandTest.units(c), "WhenCheckedInFilesAreEdited", 2);
        assertTrue(ls(c).contains("c.txt@@/main/1 "), ls(c));
    }

    /**
     * Status 2 is reported for a file with nothing stored and for a.txt once the service is in
     * filesystem mode. The finally block toggles back to ClearCase mode.
     */
    @Test
    public void statusIsTwoWhereNoneIsStoredAndProjectsOutsideViewsAreUnmapped() throws Exception {
        RSCMService service = service();
        IProject project = importProject(controlled("a.txt", "a"));
        IFile a = project.getFile("a.txt");
        assertEquals(8, service.getCMStatus(a));
        assertEquals(2, service.getCMStatus(project.getFile("missing.txt")));
        service.connectToClearCase(true);
        try {
            assertEquals(2, service.getCMStatus(a), "filesystem mode");
        } finally {
            service.connectToClearCase(true);
        }

        // a project mapped by hand outside any view is unmapped when it connects
        IProject plain = importProject(write(Files.createTempDirectory("plain").toFile(), "p.txt", "p"));
        // Mapping by hand bypasses the view check, so connectProject is the step that finds the
        // project outside a view, removes its provider and drops its settings entry.
        RepositoryProvider.map(plain, ProviderBasePlugin.getTypeId());
        service.connectProject(plain);
        assertNull(RepositoryProvider.getProvider(plain, ProviderBasePlugin.getTypeId()));
        assertFalse(service.getListOfProjectSettings().containsKey(plain));
    }

    /**
     * NoPrompt value 2 with a null shell means no check-out is attempted. The status message
     * carries the not-enabled text, and a.txt stays read-only at version 1.
     */
    @Test
    public void editWithoutAShellAndWithoutSilentCheckOutOnlyReportsIt() throws Exception {
        service();
        IProject project = importProject(controlled("a.txt", "a"));
        IFile a = project.getFile("a.txt");
        prefs().setValue(PREFIX + "WhenCheckedInFilesAreEditedNoPrompt", 2);
        IStatus status = ResourcesPlugin.getWorkspace().validateEdit(new IFile[] {a}, null);
        // no check-out was tried and no file is read-only-unversioned: the overall code stays 0
        assertEquals(0, status.getCode());
        assertTrue(status.getMessage().contains(ResourceClass.GetResourceString("CCFileModificationValidator.(not_enabled)")),
                status.getMessage());
        assertTrue(a.isReadOnly());
        assertTrue(ls(a).contains("a.txt@@/main/1 "));
    }
}
