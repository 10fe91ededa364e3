package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.clearcase.ClearCasePlugin;
import com.bravoria.resourcemanagement.cmservices.ICMCommand;
import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

/**
 * A ClearCase command, found by the text of its button. Group 200 marks the external commands.
 */
public abstract class Command implements ICMCommand {

    private ICMCommandReceiver receiver;

    private final int group;

    private final String buttonText;

    protected Command(ICMCommandReceiver receiver, int group, String buttonText) {
        this.receiver = receiver;
        this.group = group;
        this.buttonText = buttonText;
    }

    public int getGroup() {
        return group;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setCommandReceiver(ICMCommandReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * @return the receiver set, else the plug-in's service
     */
    protected ICMCommandReceiver getCommandReceiver() {
        return (receiver != null) ? receiver : (ICMCommandReceiver) ClearCasePlugin.getCMService();
    }

    public abstract void execute(UnitStatusCache cache);
}
