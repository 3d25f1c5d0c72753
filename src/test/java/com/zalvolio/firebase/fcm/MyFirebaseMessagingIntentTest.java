/*
 * The test builds the activity that a notification tap opens, giving it extras. It checks that
 * onCreate starts a VIEW intent whose scheme is the package name and whose authority is the extras
 * as JSON, then that the activity stays open through resume and finishes only on pause.
 */
package com.zalvolio.firebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingIntentTest {

    @Test
    public void tapRelaunchesAppWithExtrasAsJsonAndFinishesOnPause() throws Exception {
        Intent tap = new Intent().putExtra("news", "hello world").putExtra("id", 7);
        ActivityController<MyFirebaseMessagingIntent> controller =
                Robolectric.buildActivity(MyFirebaseMessagingIntent.class, tap).create();
        MyFirebaseMessagingIntent activity = controller.get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        Uri uri = started.getData();
        assertEquals(activity.getPackageName(), uri.getScheme());
        // Both extras, a String and an int, must come back from the JSON in the URI's authority.
        JSONObject json = new JSONObject(uri.getAuthority());
        assertEquals("hello world", json.getString("news"));
        assertEquals(7, json.getInt("id"));

        controller.start().resume();
        assertFalse(activity.isFinishing());
        controller.pause();
        assertTrue(activity.isFinishing());
    }
}
