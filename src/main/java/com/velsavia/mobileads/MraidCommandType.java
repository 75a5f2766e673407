package com.velsavia.mobileads;

import java.util.Map;

/**
 * The MRAID commands a creative may send, by their JavaScript names.
 */
class MraidCommandType {

    enum Command {
        CLOSE("close"),
        RESIZE("resize"),
        GET_RESIZE_PROPERTIES("getResizeProperties");

        final String jsName;

        Command(String jsName) {
            this.jsName = jsName;
        }
    }

    /**
     * The command for a name, or null for a name this SDK does not know.
     */
    static MraidCommand create(String name, Map<String, String> params, CommandHost host) {
        if (Command.CLOSE.jsName.equals(name)) {
            return new CloseCommand(params, host);
        }
        if (Command.RESIZE.jsName.equals(name)) {
            return new ResizeActionHandler(params, host);
        }
        if (Command.GET_RESIZE_PROPERTIES.jsName.equals(name)) {
            return new ResizePropertiesCommand(params, host);
        }
        return null;
    }
}
