package com.bravoria.resourcemanagement.cmframework;

import com.bravoria.clearcase.ClearCasePlugin;
import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

import java.io.File;
import java.util.Comparator;
import java.util.Vector;

/**
 * The ClearCase operations on the units of a cache, each through cleartool.
 */
public class CMOperations {

    private final RSCMService service;

    public CMOperations(RSCMService service) {
        this.service = service;
    }

    /**
     * Connects the model's project; silent is accepted for the callers, connecting shows no UI.
     */
    public void connect(UnitStatusCache.CMModel model, boolean silent) throws CMConnectException {
        CMModelSettings settings = model.getSettings();
        if (settings == null || settings.getState() != CMState.INITIALIZED)
            throw new CMConnectException("ClearCase is not attached for project "
                    + model.getRootUnit().getName());
        settings.setState(CMState.CONNECTED);
    }

    public void disconnect(UnitStatusCache.CMModel model) {
        model.getSettings().setState(CMState.INITIALIZED);
    }

    /**
     * Asks ClearCase for the status of every unit. Returns false when shutdown interrupts it.
     */
    public boolean queryStatus(UnitStatusCache cache) {
        Vector units = cache.getAllUnits();
        for (int i = 0; i < units.size(); i++) {
            if (RSCMService.isShuttingDown())
                return false;
            ((CMUnit) units.elementAt(i)).queryStatus();
        }
        return true;
    }

    public boolean queryRecursiveStatus(UnitStatusCache cache) {
        return queryStatus(cache);
    }

    public boolean checkout(UnitStatusCache cache, String comment) {
        return run(cache.getAllUnits(), new String[] {"checkout"}, comment, 32);
    }

    public boolean checkin(UnitStatusCache cache, String comment, boolean keepCheckedOut) {
        Vector units = cache.getAllUnits();
        boolean ok = run(units, new String[] {"checkin"}, comment, 8);
        if (ok && keepCheckedOut)
            ok = run(units, new String[] {"checkout"}, null, 32);
        return ok;
    }

    /**
     * Puts the view-private units under control, parents first: left checked out or checked in.
     * Checked in parent directories are checked out for it and checked in again afterwards.
     * silent is accepted for the callers; failures are logged either way.
     */
    public boolean addToSource(UnitStatusCache cache, String comment, boolean keepCheckedOut,
            boolean silent) {
        Vector units = new Vector();
        Vector all = cache.getAllUnits();
        for (int i = 0; i < all.size(); i++) {
            CMUnit unit = (CMUnit) all.elementAt(i);
            if (unit.getFullyQualifiedName() != null
                    && ClearCaseConnection.getCalStatus(unit.getFullyQualifiedName()) == 2)
                units.addElement(unit);
        }
        units.sort(new Comparator() {
            public int compare(Object a, Object b) {
                return ((CMUnit) a).getFullyQualifiedName().length()
                        - ((CMUnit) b).getFullyQualifiedName().length();
            }
        });
        Vector parents = new Vector();
        Vector queried = new Vector();
        for (int i = 0; i < units.size(); i++) {
            String parent = new File(((CMUnit) units.elementAt(i)).getFullyQualifiedName()).getParent();
            if (parent == null || queried.contains(parent))
                continue;
            queried.addElement(parent);
            if (ClearCaseConnection.getCalStatus(parent) == 8
                    && ClearCaseConnection.performSilentCheckOut(parent, true).getStatus() == 0)
                parents.addElement(parent);
        }
        // new directories stay checked out until their children are made
        boolean ok = run(units, new String[] {"mkelem"}, comment, 32);
        if (ok && !keepCheckedOut)
            ok = run(units, new String[] {"checkin"}, comment, 8);
        for (int i = 0; i < parents.size(); i++)
            ClearCaseConnection.calCommand(new String[] {"checkin", "-nc", (String) parents.elementAt(i)}, true);
        return ok;
    }

    /**
     * Runs the cleartool command on each unit, records the status for those it succeeds on and
     * tells the CM event listeners.
     */
    private boolean run(Vector units, String[] command, String comment, int status) {
        boolean ok = true;
        for (int i = 0; i < units.size(); i++) {
            CMUnit unit = (CMUnit) units.elementAt(i);
            Vector args = new Vector(java.util.Arrays.asList(command));
            if (comment == null || comment.length() == 0) {
                args.addElement("-nc");
            } else {
                args.addElement("-c");
                args.addElement(comment);
            }
            args.addElement(unit.getFullyQualifiedName());
            ClearCaseCalReturnStatus result = ClearCaseConnection.calCommand(
                    (String[]) args.toArray(new String[args.size()]), true);
            if (result.getStatus() == 0) {
                unit.setStatus(status);
            } else {
                ok = false;
                ClearCasePlugin.logError(result.getMessage(), null);
            }
        }
        notifyStatusChange(units);
        return ok;
    }

    /**
     * Tells the CM event listeners (event 2) that the units' status changed.
     */
    public void notifyStatusChange(Vector units) {
        for (int i = 0; i < units.size(); i++)
            service.notifyListeners(2, ((CMUnit) units.elementAt(i)).getResource());
    }
}
