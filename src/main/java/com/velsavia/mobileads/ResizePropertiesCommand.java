/*
 * Answers the getResizeProperties command by reporting an unsupported-action error to the host
 * instead of returning any properties.
 */
package com.velsavia.mobileads;

import java.util.Map;

class ResizePropertiesCommand extends MraidCommand {

    ResizePropertiesCommand(Map<String, String> params, CommandHost host) {
        super(params, host);
    }

    @Override
    void execute() {
        host.notifyError(MraidCommandType.Command.GET_RESIZE_PROPERTIES,
                "Unsupported action getResizeProperties.");
    }
}
