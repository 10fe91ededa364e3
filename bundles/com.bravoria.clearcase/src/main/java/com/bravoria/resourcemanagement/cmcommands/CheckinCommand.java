/*
 * A command whose receiver, group and button text all come from its creator.
 */
package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

/**
 * Checks the units in without a comment.
 */
public class CheckinCommand extends Command {

    public CheckinCommand(ICMCommandReceiver receiver, int group, String name) {
        super(receiver, group, name);
    }

    public void execute(UnitStatusCache cache) {
        // Hands the whole cache to the receiver's checkin operation and passes false as the flag.
        getCommandReceiver().getCmOperations().checkin(cache, null, false);
    }
}
