package com.velsavia.mobileads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import stubs.server.VelsaviaAdServer;

/** The ad server stand-in, started once; the SDK points at it through velsavia.adserver. */
final class VelsaviaTestServer {

    private static String base;

    static synchronized String base() throws Exception {
        if (base == null) {
            base = "http://127.0.0.1:" + VelsaviaAdServer.start(0).getAddress().getPort() + "/";
            System.setProperty("velsavia.adserver", base);
        }
        return base;
    }

    static String find(String prefix) {
        return VelsaviaAdServer.REQUESTS.stream().filter(r -> r.startsWith(prefix)).findFirst().orElse(null);
    }

    static long count(String prefix) {
        return VelsaviaAdServer.REQUESTS.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
