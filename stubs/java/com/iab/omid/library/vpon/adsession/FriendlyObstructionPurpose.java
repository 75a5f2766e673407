// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.FriendlyObstructionPurpose,
// only the values this app uses.
package com.iab.omid.library.vpon.adsession;

public enum FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
