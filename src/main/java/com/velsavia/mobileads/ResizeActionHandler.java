package com.velsavia.mobileads;

import java.util.Map;

class ResizeActionHandler extends MraidCommand {

    ResizeActionHandler(Map<String, String> params, CommandHost host) {
        super(params, host);
    }

    @Override
    void execute() {
        // Resize is always rejected: every resize command reports this error back through the
        // host.
        host.notifyError(MraidCommandType.Command.RESIZE, "Unsupported action resize.");
    }
}
