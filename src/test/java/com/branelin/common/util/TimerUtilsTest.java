/*
 * Unit tests for Timer's start/stop timing and for Utils' SHA-1, bit-flag and ID helpers.
 */
package com.branelin.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerUtilsTest {

    @Test
    public void timerMeasuresMillisecondsAndRefusesABadStop() throws Exception {
        Timer timer = new Timer();
        assertThrows(IllegalStateException.class, timer::stop);
        timer.start();
        Thread.sleep(30);
        timer.stop();
        long time = timer.getTime();
        // The upper bound only catches a wrong unit; the lower one rests on the 30 ms sleep before
        // stop.
        assertTrue(time >= 30 && time < 10000);
        Thread.sleep(10);
        assertEquals(time, timer.getTime()); // stopped: no longer moves
    }

    @Test
    public void utilsHashFlagsAndIds() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1("abc"));
        assertEquals("", Utils.sha1(null));
        assertTrue(Utils.bitMaskContainsFlag(6, 2));
        // 6 is binary 110: flag 2 is set, flag 1 is not.
        assertFalse(Utils.bitMaskContainsFlag(6, 1));
        long id = Utils.generateUniqueId();
        // IDs come from a counter that advances by one per call.
        assertEquals(id + 1, Utils.generateUniqueId());
    }
}
