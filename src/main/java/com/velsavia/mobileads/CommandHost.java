package com.velsavia.mobileads;

/**
 * What MRAID commands act on: the ad's display and its error channel back to the creative.
 */
interface CommandHost {

    DisplayController getDisplayController();

    void notifyError(MraidCommandType.Command command, String message);

    interface DisplayController {
        void close();
    }
}
