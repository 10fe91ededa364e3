package com.bravoria.clearcase.team.core;

import com.bravoria.clearcase.team.core.clearcase.CCFileModificationValidator;

import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.team.core.RepositoryProvider;

/**
 * The team provider that projects in ClearCase views are mapped to. It hands Eclipse the
 * validator that checks out or hijacks read-only files on edit and save.
 */
public class ProviderBasePlugin extends RepositoryProvider {

    private static final String TYPE_ID = "com.bravoria.clearcase.provider";

    /**
     * @return the provider id, the same object each time (callers compare it with ==)
     */
    public static String getTypeId() {
        return TYPE_ID;
    }

    public String getID() {
        return getTypeId();
    }

    public void configureProject() { }

    public void deconfigure() { }

    public IFileModificationValidator getFileModificationValidator() {
        return new CCFileModificationValidator();
    }
}
