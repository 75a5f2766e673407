package com.velsavia.mobileads;

import java.util.Map;

/**
 * One MRAID command the creative asked for, with its parameters, run against its host.
 */
abstract class MraidCommand {

    protected final Map<String, String> params;
    protected final CommandHost host;

    MraidCommand(Map<String, String> params, CommandHost host) {
        this.params = params;
        this.host = host;
    }

    abstract void execute();
}
