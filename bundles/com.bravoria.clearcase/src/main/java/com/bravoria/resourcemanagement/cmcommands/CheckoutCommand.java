/*
 * A command whose receiver, group and button text all come from its creator.
 */
package com.bravoria.resourcemanagement.cmcommands;

import com.bravoria.resourcemanagement.cmutil.UnitStatusCache;

/**
 * Checks the units out without a comment.
 */
public class CheckoutCommand extends Command {

    public CheckoutCommand(ICMCommandReceiver receiver, int group, String name) {
        super(receiver, group, name);
    }

    public void execute(UnitStatusCache cache) {
        // Hands the whole cache to the receiver's checkout operation, passing null as the comment.
        getCommandReceiver().getCmOperations().checkout(cache, null);
    }
}
