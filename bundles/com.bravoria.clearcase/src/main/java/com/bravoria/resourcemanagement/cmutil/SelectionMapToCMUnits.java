/*
 * Pairs a workbench selection with the cache of units made from it. Listeners such as
 * ClearCaseActionDelegate compare the structured selection with their own to tell whether the
 * cache belongs to them.
 */
package com.bravoria.resourcemanagement.cmutil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A selection with the units it converts to. The empty form has empty selections and an empty
 * cache.
 */
public class SelectionMapToCMUnits {

    private ISelection selection;

    private IStructuredSelection structuredSelection;

    private UnitStatusCache cache;

    public SelectionMapToCMUnits() {
        this(StructuredSelection.EMPTY, StructuredSelection.EMPTY, new UnitStatusCache());
    }

    public SelectionMapToCMUnits(ISelection selection, IStructuredSelection structuredSelection,
            UnitStatusCache cache) {
        this.selection = selection;
        this.structuredSelection = structuredSelection;
        this.cache = cache;
    }

    public ISelection getSelection() {
        return selection;
    }

    public void setSelection(ISelection selection) {
        this.selection = selection;
    }

    public IStructuredSelection getStructuredSelection() {
        return structuredSelection;
    }

    public UnitStatusCache getCache() {
        return cache;
    }

    /**
     * The structured selection has no setter, so it stays the key that
     * ClearCaseActionDelegate.update compares, while the selection and the cache can be replaced.
     */
    public void setCache(UnitStatusCache cache) {
        this.cache = cache;
    }
}
