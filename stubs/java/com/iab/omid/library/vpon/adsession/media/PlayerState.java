// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.media.PlayerState,
// only the values this app uses.
package com.iab.omid.library.vpon.adsession.media;

public enum PlayerState { NORMAL, FULLSCREEN }
