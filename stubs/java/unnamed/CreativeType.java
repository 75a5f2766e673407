// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

public enum CreativeType {
    NATIVE_DISPLAY,
    HTML_DISPLAY,
    VIDEO
}
