/*
 * Robolectric tests of how the agent reacts to the service's data. When the service names a
 * different active version, the agent must start UpgradeDialogActivity with the server's message,
 * and the positive button must open the file URL. When the device is listed as disabled, a
 * notification must be posted instead. upgradeDialog takes the next started activity, builds it
 * and keeps it in the activity field, so a test can later check that a click finished it.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sylefen.sdk.util.UpgradeDialogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpgradeTest extends AgentTestSupport {

    private UpgradeDialogActivity activity;

    /**
     * Fails on the assertion, or with a NullPointerException, unless some step has already started
     * an activity; setup() runs the activity's lifecycle, so its dialog is shown and becomes
     * ShadowAlertDialog's latest.
     */
    private AlertDialog upgradeDialog() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(UpgradeDialogActivity.class, intent).setup().get();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void anOtherVersionIsAskedToUpgradeAtMostHourly() throws Exception {
        // Pins the installed versionName so it differs from the active version "2.0"; the
        // registration then reports it as app_version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        data(data().put("active_version", new JSONObject().put("version", "2.0")
                .put("file_url", "https://downloads.example/app-2.0.apk")
                .put("message", "Version 2.0 is out").put("ignore_upgrade_limit", 0)));
        register();
        assertEquals("1.0", received("agent").get(0).getString("app_version"));
        AlertDialog dialog = upgradeDialog();
        assertEquals("Version 2.0 is out", shadowOf(dialog).getMessage().toString());
        // On the first prompt the user may still decline.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main thread before checking that the activity
        // is finishing and which intent was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/app-2.0.apk", download.getDataString());

        resume(); // within the hour
        assertNull(shadowOf(app).getNextStartedActivity());

        config(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME, "0"); // an hour later, past the ignore limit
        resume();
        // This time the prompt has no negative button, so it cannot be declined.
        assertEquals(View.GONE, upgradeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void aDisabledDeviceIsToldItHasNoPermission() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-47");
        EmbeddedAgent.configureAgent(app);
        runServices();
        // The disabled entry is computed with AgentEnvironmentHelper from the stored config after
        // configureAgent and runServices, not written by hand.
        data(data().put("disabled_devices", new JSONArray().put(AgentEnvironmentHelper.getDeviceID(app, config()))));
        resume();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(47);
        assertEquals("Agent Test App", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("no permission to run this application", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
