/*
 * Runs a close command by telling the host's display controller to close.
 */
package com.velsavia.mobileads;

import java.util.Map;

class CloseCommand extends MraidCommand {

    CloseCommand(Map<String, String> params, CommandHost host) {
        super(params, host);
    }

    @Override
    void execute() {
        host.getDisplayController().close();
    }
}
