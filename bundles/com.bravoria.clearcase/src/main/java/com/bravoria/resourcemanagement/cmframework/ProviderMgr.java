package com.bravoria.resourcemanagement.cmframework;

import com.bravoria.clearcase.RSCMService;
import com.bravoria.resourcemanagement.cmcommands.AddCommand;
import com.bravoria.resourcemanagement.cmcommands.ConnectToClearCaseCommand;
import com.bravoria.resourcemanagement.cmcommands.HijackCommand;
import com.bravoria.resourcemanagement.cmscc.SccClearCaseImplementor;

import java.util.Vector;

/**
 * Attaches the service's model settings to ClearCase and releases them.
 */
public class ProviderMgr {

    private final RSCMService service;

    public ProviderMgr(RSCMService service) {
        this.service = service;
    }

    /**
     * @throws CMConnectException when cleartool does not answer its version
     */
    public void attach() throws CMConnectException {
        if (ClearCaseConnection.getCCVersion() == null)
            throw new CMConnectException("ClearCase does not answer: cleartool is not available");
        service.getModelSettings().setImplementor(new SccClearCaseImplementor());
        service.getModelSettings().setState(CMState.INITIALIZED);
    }

    public void release() {
        service.getModelSettings().setImplementor(null);
        service.getModelSettings().setState(CMState.INVALID);
    }

    /**
     * @return the commands of the menu actions: connect, add to source control and hijack
     */
    public static Vector getUiCommands() {
        Vector commands = new Vector();
        commands.addElement(new ConnectToClearCaseCommand());
        commands.addElement(new AddCommand());
        commands.addElement(new HijackCommand(null, 200));
        return commands;
    }
}
