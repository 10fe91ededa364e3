package com.bravoria.resourcemanagement.cmframework;

import java.io.File;

/**
 * Snapshot views as seen on the local disk, without asking ClearCase.
 */
public class CMSnapshotView {

    /**
     * @return true when a snapshot view root, the folder holding view.dat, lies at or above the
     *         path
     */
    public static boolean findSnapRootViewOffline(String path) {
        for (File folder = new File(path); folder != null; folder = folder.getParentFile()) {
            if (new File(folder, "view.dat").isFile())
                return true;
        }
        return false;
    }
}
