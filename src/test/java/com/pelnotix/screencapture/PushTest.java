/*
 * Tests the push service declared in the manifest: how an incoming message becomes a notification
 * and how a new token is sent to the local backend. message builds the RemoteMessage the service
 * receives. resolvedService looks the service up the way Firebase does, so a missing or duplicate
 * manifest entry fails the test. Token registration completes off the test thread, so the token
 * tests poll or wait before checking.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.server.ScreenCaptureBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A message as Firebase hands it to the service: a notification payload and optional data. */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Raid");
        bundle.putString("gcm.n.body", "Five stars nearby");
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The one service that Firebase resolves for MESSAGING_EVENT from the manifest, created. */
    private static FirebaseMessagingService resolvedService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Limited to this package so only the app's own services count.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, found.size());
        // Created through Robolectric so the service's onCreate runs before use.
        return Robolectric.setupService(Class.forName(found.get(0).serviceInfo.name)
                .asSubclass(FirebaseMessagingService.class));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageBecomesANotificationThatOpensMainActivity() throws Exception {
        resolvedService().onMessageReceived(message("lat", "25.033964", "lng", "121.564472", "page", "ipoke"));

        // The test expects id 964472, the last three digits of the latitude followed by those of
        // the longitude, and the pokes channel named Pokes.
        Notification notification = shadowOf(notifications()).getNotification(964472);
        assertEquals("pokes", notification.getChannelId());
        assertEquals("Pokes", notifications().getNotificationChannel("pokes").getName());
        assertEquals("Raid", shadowOf(notification).getContentTitle());
        // The saved intent is what a tap opens: MainActivity with comefrom set and the message
        // data copied into extras.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Notification", opened.getStringExtra("comefrom"));
        assertEquals("25.033964", opened.getStringExtra("lat"));
        assertEquals("ipoke", opened.getStringExtra("page"));
    }

    @Test
    public void messageWithoutDataGoesToTheGymChannelWithIdZero() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // With no data the notification goes to the gym channel under id 0, and lat is an empty
        // string rather than missing.
        service.onMessageReceived(message());

        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("gym", notification.getChannelId());
        assertEquals("", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("lat"));

        // Short coordinates that are not all digits also get id 0, and the tap opens the newer page.
        service.onMessageReceived(message("lat", "5.5", "lng", "7", "page", "raid"));
        notification = shadowOf(notifications()).getNotification(0);
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("raid", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("page"));
    }

    @Test
    public void newTokenIsRegisteredEncrypted() throws Exception {
        // A fresh server on a free port; the finally block stops it and clears the property so
        // later tests do not reach it.
        HttpServer backend = ScreenCaptureBackend.start(0);
        System.setProperty("screencapture.backend", "http://127.0.0.1:" + backend.getAddress().getPort() + "/");
        try {
            resolvedService().onNewToken("token-123");
            // Polls up to 10 seconds because the token is sent off the test thread.
            long deadline = System.currentTimeMillis() + 10000;
            while (ScreenCaptureBackend.TOKENS.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            Map<String, String> sent = ScreenCaptureBackend.TOKENS.get(0);
            Context app = RuntimeEnvironment.getApplication();
            // b holds the token as FileUtil encrypts it, never the plain token; c and e are
            // FileUtil's encrypted device ids and d names the platform.
            assertEquals(FileUtil.getMyToken_en("token-123"), sent.get("b"));
            assertNotEquals("token-123", sent.get("b"));
            assertEquals(FileUtil.getUniqueID_en(app), sent.get("c"));
            assertEquals("android", sent.get("d"));
            assertEquals(FileUtil.getAndroidID_en(app), sent.get("e"));
        } finally {
            backend.stop(0);
            System.clearProperty("screencapture.backend");
        }
    }

    @Test
    public void failedRegistrationIsOnlyLogged() throws Exception {
        // No server is started for this address, so registration fails.
        System.setProperty("screencapture.backend", "http://127.0.0.1:9/");
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any exception that escapes a thread while registration runs; the previous
        // handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught[0] = error);
        try {
            resolvedService().onNewToken("token-123");
            // Leaves 1.5 seconds for the failed request to end; an empty slot means the error was
            // handled inside the service.
            Thread.sleep(1500);
            assertNull(uncaught[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            System.clearProperty("screencapture.backend");
        }
    }
}
