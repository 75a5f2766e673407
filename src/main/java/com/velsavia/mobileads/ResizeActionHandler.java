package com.velsavia.mobileads;

import java.util.Map;

class ResizeActionHandler extends MraidCommand {

    ResizeActionHandler(Map<String, String> params, CommandHost host) {
        super(params, host);
    }

    @Override
    void handle() {
        // Resize is always rejected: every resize command reports this error back through the
        // bridge.
        bridge.notifyError(MraidCommandType.Command.RESIZE, "Unsupported action resize.");
    }
}
