package com.bravoria.resourcemanagement.cmframework;

import com.bravoria.resourcemanagement.cmlocalization.ResourceClass;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Static access to ClearCase through the cleartool command. The command is the system property
 * com.bravoria.clearcase.cleartool, else the environment variable CLEARTOOL, else cleartool on the
 * PATH.
 */
public class ClearCaseConnection {

    private static String tool(String property, String variable, String name) {
        String tool = System.getProperty(property);
        if (tool == null)
            tool = System.getenv(variable);
        return (tool == null) ? name : tool;
    }

    /**
     * Runs a command in the folder (null: the current one). The status is its exit code, -1 when
     * it can't be started; the message is what it printed, trimmed.
     */
    static ClearCaseCalReturnStatus exec(List command, File folder) {
        try {
            Process process = new ProcessBuilder(command).directory(folder)
                    .redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new ClearCaseCalReturnStatus(process.waitFor(), output.trim());
        } catch (IOException e) {
            return new ClearCaseCalReturnStatus(-1, e.toString());
        } catch (InterruptedException e) {
            return new ClearCaseCalReturnStatus(-1, e.toString());
        }
    }

    static ClearCaseCalReturnStatus exec(String property, String variable, String name,
            String[] args, File folder) {
        List command = new ArrayList();
        command.add(tool(property, variable, name));
        command.addAll(Arrays.asList(args));
        return exec(command, folder);
    }

    /**
     * Runs cleartool with the arguments in the given folder (null: the current one).
     */
    public static ClearCaseCalReturnStatus calCommand(String[] args, File folder) {
        return exec("com.bravoria.clearcase.cleartool", "CLEARTOOL", "cleartool", args, folder);
    }

    /**
     * Runs cleartool with the arguments; waitForResult is accepted for the callers, the call
     * always waits.
     */
    public static ClearCaseCalReturnStatus calCommand(String[] args, boolean waitForResult) {
        return calCommand(args, (File) null);
    }

    /**
     * @return -1 for a path in no view (or no answer), 2 for a view-private path, 8 for a checked
     *         in element, 32 for a checked out one, 64 for a hijacked one
     */
    public static int getCalStatus(String path) {
        ClearCaseCalReturnStatus result = calCommand(new String[] {"ls", "-d", path}, true);
        String line = result.getMessage();
        if (result.getStatus() != 0)
            return -1;
        if (line.indexOf(getCCExtendedPathSeparator()) == -1)
            return 2;
        if (line.indexOf("CHECKEDOUT") != -1)
            return 32;
        if (line.indexOf("[hijacked]") != -1)
            return 64;
        return 8;
    }

    /**
     * Checks the element out without a comment, reserved or not.
     */
    public static ClearCaseCalReturnStatus performSilentCheckOut(String path, boolean reserved) {
        return calCommand(
                new String[] {"checkout", "-nc", reserved ? "-reserved" : "-unreserved", path},
                true);
    }

    /**
     * @return the checked out paths below each of the paths; share is accepted for the callers,
     *         who pass one path per view and VOB when it is set
     */
    public static Vector calFindCheckouts(Vector paths, boolean share) {
        Vector found = new Vector();
        for (int i = 0; i < paths.size(); i++) {
            ClearCaseCalReturnStatus result = calCommand(new String[] {
                    "lsco", "-recurse", "-cview", "-short", (String) paths.elementAt(i)}, true);
            if (result.getStatus() == 0 && result.getMessage().length() > 0)
                found.addAll(Arrays.asList(result.getMessage().split("\\R")));
        }
        return found;
    }

    /**
     * @return the object id of each path's VOB, or the VOB OID error text where ClearCase gives
     *         none
     */
    public static Vector calGetVobOIDs(Vector paths) {
        Vector oids = new Vector();
        for (int i = 0; i < paths.size(); i++) {
            ClearCaseCalReturnStatus result = calCommand(
                    new String[] {"describe", "-fmt", "%On", "vob:" + paths.elementAt(i)}, true);
            oids.add(result.getStatus() == 0 ? result.getMessage()
                    : ResourceClass.GetResourceString("OnWorkspaceSave.VOBOID_Error"));
        }
        return oids;
    }

    /**
     * Dynamic views are mounted under /view here.
     */
    public static String getDynamicViewsRoot() {
        return "/view";
    }

    /**
     * Drive letters map dynamic views only on Windows; here the map is empty.
     */
    public static HashMap getDynamicDriveMap() {
        return new HashMap();
    }

    public static String getCCExtendedPathSeparator() {
        return "@@";
    }

    private static String[] versionWords() {
        ClearCaseCalReturnStatus result = calCommand(new String[] {"-version"}, true);
        String first = result.getMessage().split("\\R")[0];
        int index = first.indexOf(" version ");
        if (result.getStatus() != 0 || index == -1)
            return null;
        return new String[] {first.substring(0, index), first.substring(index + 9).split(" ")[0]};
    }

    /**
     * @return the product name cleartool reports, or null when it does not answer
     */
    public static String getCCProduct() {
        String[] words = versionWords();
        return (words == null) ? null : words[0];
    }

    /**
     * @return the version cleartool reports, or null when it does not answer
     */
    public static String getCCVersion() {
        String[] words = versionWords();
        return (words == null) ? null : words[1];
    }

    public static String calGetEnvp(String name, String defaultValue) {
        String value = System.getenv(name);
        return (value == null) ? defaultValue : value;
    }
}
