// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.Owner,
// only the values this app uses.
package com.iab.omid.library.vpon.adsession;

public enum Owner { NATIVE, NONE }
