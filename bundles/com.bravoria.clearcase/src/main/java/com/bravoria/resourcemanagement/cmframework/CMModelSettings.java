/*
 * Holds one CM model's state, implementor and provider information. ProviderMgr.attach moves the
 * service's set from INVALID to INITIALIZED, CMOperations.connect accepts only INITIALIZED and
 * moves it to CONNECTED, and disconnect returns it to INITIALIZED.
 */
package com.bravoria.resourcemanagement.cmframework;

import com.bravoria.resourcemanagement.cmscc.SccClearCaseImplementor;

/**
 * The settings of a CM model: the service holds one set, and each connected project gets a clone
 * of it with its own provider information.
 */
public class CMModelSettings implements Cloneable {

    private CMState state = CMState.INVALID;

    private SccClearCaseImplementor implementor = null;

    private ProviderInfo providerInfo = new ProviderInfo();

    /**
     * The copy shares the state value and implementor reference but gets its own ProviderInfo, so
     * setting project, user or folder on a project's clone leaves the service's set unchanged.
     */
    public Object clone() {
        try {
            CMModelSettings copy = (CMModelSettings) super.clone();
            copy.providerInfo = (ProviderInfo) providerInfo.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Both classes implement Cloneable, so this is reached only if that changes.
            throw new IllegalStateException(e);
        }
    }

    public CMState getState() {
        return state;
    }

    public void setState(CMState state) {
        this.state = state;
    }

    public SccClearCaseImplementor getImplementor() {
        return implementor;
    }

    public void setImplementor(SccClearCaseImplementor implementor) {
        this.implementor = implementor;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    /**
     * Who works on which project, and where.
     */
    public static class ProviderInfo implements Cloneable {

        private String project;

        private String userName;

        private String localDir;

        public void setProject(String project) {
            this.project = project;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setLocalDir(String localDir) {
            this.localDir = localDir;
        }

        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
