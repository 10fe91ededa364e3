package com.bravoria.resourcemanagement.cmservices;

/**
 * A ClearCase command as other plug-ins see it. Group 200 marks the external commands that
 * RSCMService.getCmCommands hands out.
 */
public interface ICMCommand {

    int getGroup();
}
