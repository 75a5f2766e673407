// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

public enum Owner {
    NATIVE,
    JAVASCRIPT,
    NONE
}
