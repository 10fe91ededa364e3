package com.bravoria.resourcemanagement.cmutil;

import com.bravoria.resourcemanagement.cmframework.CMUnit;

import java.util.Vector;

/**
 * Filtering of the units in a cache.
 */
public class CMUnitUtil {

    /** Which units a filter is applied to. */
    public enum FilterType {
        ALL
    }

    /**
     * Applies the filter to the units of the cache.
     *
     * @param remove remove the units the filter matches
     * @param all go on after the first match
     * @return whether any unit matched
     */
    public static boolean hasUnitsLike(UnitStatusCache cache, IFilter filter, FilterType type,
            boolean remove, boolean all) {
        boolean found = false;
        Vector units = cache.getAllUnits();
        for (int i = 0; i < units.size(); i++) {
            CMUnit unit = (CMUnit) units.elementAt(i);
            if (filter.filter(unit)) {
                found = true;
                if (remove)
                    cache.removeUnit(unit);
                if (!all)
                    break;
            }
        }
        return found;
    }

    /**
     * @return whether a folder above the unit, inside its project, has one of the names
     */
    private static boolean inFolderNamed(Object o, String[] names) {
        String[] segments = ((CMUnit) o).getResource().getProjectRelativePath().segments();
        for (int i = 0; i < segments.length - 1; i++)
            for (int j = 0; j < names.length; j++)
                if (segments[i].equalsIgnoreCase(names[j]))
                    return true;
        return false;
    }

    /**
     * The filters decide on the stored state of one unit and ask ClearCase nothing.
     */
    public static class Filters {

        public static final IFilter Controlled = new IFilter() {
            public boolean filter(Object o) {
                int status = ((CMUnit) o).getCMStatus();
                return status == 8 || status == 32 || status == 64;
            }
        };

        public static final IFilter IsDerived = new IFilter() {
            public boolean filter(Object o) {
                return ((CMUnit) o).getResource().isDerived();
            }
        };

        public static final IFilter ResourceDoesNotExist = new IFilter() {
            public boolean filter(Object o) {
                return !((CMUnit) o).getResource().exists();
            }
        };

        /** Units inside a RobotJ (functional test) data store folder. */
        public static final IFilter ResourceInRobotJFolder = new IFilter() {
            public boolean filter(Object o) {
                return inFolderNamed(o, new String[] {"RobotJ"});
            }
        };

        public static final IFilter ResourceInTempFolder = new IFilter() {
            public boolean filter(Object o) {
                return inFolderNamed(o, new String[] {"temp", "tmp"});
            }
        };

        public static final IFilter InValidStatus = new IFilter() {
            public boolean filter(Object o) {
                return ((CMUnit) o).isInvalidStatus();
            }
        };

        public static final IFilter NotUnknownStatus = new IFilter() {
            public boolean filter(Object o) {
                return !((CMUnit) o).isStatusUnknown();
            }
        };
    }
}
