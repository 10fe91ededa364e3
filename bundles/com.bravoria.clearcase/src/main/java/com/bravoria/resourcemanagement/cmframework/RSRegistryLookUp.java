package com.bravoria.resourcemanagement.cmframework;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the Windows registry through the reg command: the system property
 * com.bravoria.clearcase.reg, else the environment variable CLEARCASE_REG, else reg on the PATH.
 */
public class RSRegistryLookUp {

    /**
     * @return the value of name under root\key, or null when the registry has none
     */
    public static String getValue(String root, String key, String name) {
        ClearCaseCalReturnStatus result = ClearCaseConnection.exec("com.bravoria.clearcase.reg",
                "CLEARCASE_REG", "reg", new String[] {"query", root + "\\" + key, "/v", name}, null);
        if (result.getStatus() != 0)
            return null;
        String[] lines = result.getMessage().split("\\R");
        for (int i = 0; i < lines.length; i++) {
            // a value line: name, type and value, four spaces apart
            String[] words = lines[i].trim().split(" {4}", 3);
            if (words.length == 3 && words[0].equals(name))
                return words[2];
        }
        return null;
    }

    /**
     * @return the type of the file system the path lies on, in capitals: MVFS on a dynamic view
     */
    public static String getFileSystem(String path) throws IOException {
        return Files.getFileStore(Paths.get(path)).type().toUpperCase();
    }
}
