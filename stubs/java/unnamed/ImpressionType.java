// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

public enum ImpressionType {
    BEGIN_TO_RENDER,
    VIEWABLE
}
