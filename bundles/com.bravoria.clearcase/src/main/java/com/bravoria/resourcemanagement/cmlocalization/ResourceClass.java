package com.bravoria.resourcemanagement.cmlocalization;

import com.bravoria.clearcase.ClearCasePlugin;

import java.util.MissingResourceException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * The plug-in's strings, read from the bundle's plugin.properties.
 */
public class ResourceClass {

    /**
     * @return the string of the key, or the key itself where there is none
     */
    public static String GetResourceString(String key) {
        try {
            return Platform.getResourceBundle(ClearCasePlugin.getPluginBundle()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @return the string of the key with {0}, {1}, ... filled from the arguments
     */
    public static String GetResourceString(String key, String[] args) {
        return NLS.bind(GetResourceString(key), args);
    }
}
