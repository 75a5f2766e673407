package com.ixvinix.pt.adp.nativead;

/**
 * Controller of a native ad's video, handed out by {@link TWMMediaContent#getVideoController()}.
 */
public interface TWMVideoController {
}
