/*
 * Tests play the AIR host. Each test gets a fresh Activity and context, sends commands through the
 * context's single "command" function with the command name first, and records every status event
 * as "code level". The service's callbacks are called directly to play FCM. Calling dispose and
 * then open plays AIR closing and restarting, which exercises what is kept in shared preferences
 * meanwhile. The main looper is idled after each command so work posted to the main thread has run
 * before the assertions.
 */
package com.zalvolio.firebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nativeTestFirebaseFcm.ExConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** AIR's commands through MyExtension, MyContext and AirCommand, and what FCM feeds them. */
@RunWith(RobolectricTestRunner.class)
public class MyExtensionTest {

    /**
     * Tests derive variants with String.replace, so substrings such as importance:4, 'c1', 'ping'
     * and :-1, must stay exactly as written here.
     */
    private static final String CHANNEL = "{id:'c1', name:'News', importance:4, rawSound:'ping',"
            + " lightColor:'#FF0000', groupId:'', lockscreenVisibility:-1, desc:'All news',"
            + " isLightsEnabled:true, isVibrationEnabled:true, bypassDnd:true, showBadge:false,"
            + " vibrationPattern:[0,250,100]}";

    private final MyExtension extension = new MyExtension();
    /**
     * Tests compare whole lists, so both the order and the count of events matter.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FREContext context;

    @Before
    public void openAir() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        open();
    }

    @After
    public void closeAir() {
        // AS3_CONTEXT is static, so it is cleared after every test to keep a context from reaching
        // the next one.
        extension.dispose();
    }

    private void open() {
        // Replaces the static context, so after dispose this gives events a receiver again.
        context = extension.createContext("");
        context.attach(activity, (code, level) -> events.add(code + " " + level));
    }

    /**
     * Builds [name, params...], e.g. command("subscribeToTopic", x) passes ["subscribeToTopic",
     * x].
     */
    private FREObject command(String name, FREObject... params) {
        FREObject[] args = new FREObject[params.length + 1];
        args[0] = FREObject.newObject(name);
        System.arraycopy(params, 0, args, 1, params.length);
        FREObject result = context.getFunctions().get("command").call(context, args);
        // Task listeners and dialog work run on the main thread, so results are dispatched only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private FREObject command(String name, String param) {
        return command(name, FREObject.newObject(param));
    }

    /**
     * Each call creates a new service instance, so tests that call it twice use two instances
     * sharing only preferences and the static context.
     */
    private MyFirebaseMessagingService service() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Gives null when no channel with id c1 was created, which the bad-JSON test relies on.
     */
    private NotificationChannel channel(String json) {
        command("createNotificationChannel", json);
        return activity.getSystemService(NotificationManager.class).getNotificationChannel("c1");
    }

    @Test
    public void isTestVersionShowsDialogThatOnlyOkCloses() {
        command("isTestVersion");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle().toString());
        assertEquals("The library '" + ExConsts.ANE_NAME + "' is not registered!",
                shadowOf(dialog).getMessage().toString());
        // The back press leaves the dialog open, so it cannot be cancelled.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal after a button click is posted to the main thread, so the looper must idle
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messagesStoredWhileAirClosedAreDeliveredOnceInOrder() {
        // With AIR closed, the messages are stored instead of dispatched.
        extension.dispose();
        service().onMessageReceived(new RemoteMessage(Collections.singletonMap("a", "1"), null));
        service().onMessageReceived(new RemoteMessage(Collections.singletonMap("b", "2"), null));
        assertTrue(events.isEmpty());
        open();
        // The second call must add nothing, which proves the first one emptied the stack.
        command("getDataMessagesStack");
        command("getDataMessagesStack");
        // Each message becomes an ON_MESSAGE event whose level is the data map as JSON, in arrival
        // order.
        assertEquals(List.of(ExConsts.ON_MESSAGE + " {\"a\":\"1\"}", ExConsts.ON_MESSAGE + " {\"b\":\"2\"}"), events);
    }

    @Test
    public void stackStopsAtNonObjectElementAndIsStillEmptied() {
        // Delivery stops at the 5, so only {"a":"1"} arrives; the second call adding nothing shows
        // {"b":"2"} was discarded too.
        prefs().edit().putString(ExConsts.KEY_DATA_MSG, "[{\"a\":\"1\"},5,{\"b\":\"2\"}]").apply();
        command("getDataMessagesStack");
        command("getDataMessagesStack");
        assertEquals(List.of(ExConsts.ON_MESSAGE + " {\"a\":\"1\"}"), events);
    }

    @Test
    public void serviceDropsMessageWhenStoredStackIsNotJson() {
        extension.dispose();
        // A stored value that is not a JSON array makes the service drop the new message and leave
        // "oops" as it was.
        prefs().edit().putString(ExConsts.KEY_DATA_MSG, "oops").apply();
        service().onMessageReceived(new RemoteMessage(Collections.singletonMap("a", "1"), null));
        assertEquals("oops", prefs().getString(ExConsts.KEY_DATA_MSG, null));
    }

    @Test
    public void serviceDispatchesWhileAirRuns() {
        MyFirebaseMessagingService service = service();
        // With AIR open, each callback dispatches at once and stores nothing.
        service.onNewToken("t1");
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("a", "1"),
                new RemoteMessage.Notification("Title", "Body")));
        service.onDeletedMessages();
        // The level is the token, then the data JSON without the notification's title or body,
        // then an empty string for deleted messages.
        assertEquals(List.of(ExConsts.TOKEN_REFRESHED + " t1", ExConsts.ON_MESSAGE + " {\"a\":\"1\"}",
                ExConsts.DELETED_MESSAGES + " "), events);
        // Nothing was stored while AIR ran, so neither pull command adds an event.
        command("checkIfTokenRefreshed");
        command("getDataMessagesStack");
        assertEquals(3, events.size());
    }

    @Test
    public void tokenStoredWhileAirClosedIsReportedOnce() {
        extension.dispose();
        service().onNewToken("t2");
        // Deleted messages are not kept while AIR is closed, so they never appear after reopening.
        service().onDeletedMessages();
        open();
        command("checkIfTokenRefreshed");
        // The refreshed flag was cleared by the first check, so the second reports nothing.
        command("checkIfTokenRefreshed");
        assertEquals(List.of(ExConsts.TOKEN_REFRESHED + " t2"), events);
    }

    @Test
    public void getInstanceIdDispatchesToken() {
        command("getInstanceId");
        assertEquals(1, events.size());
        // The level is "token|||" plus the token; FirebaseInstanceId makes a random UUID here,
        // hence the .+ match.
        assertTrue(events.get(0).matches(ExConsts.ON_TOKEN + " token\\|\\|\\|.+"));
    }

    @Test
    public void subscribeToTopicReportsOutcome() {
        command("subscribeToTopic", "news");
        // The space and "!" fail the topic-name pattern, so the task fails and the level ends in
        // |||false.
        command("subscribeToTopic", "bad topic!");
        assertEquals(List.of(ExConsts.ON_SUBSCRIBE + " news|||true", ExConsts.ON_SUBSCRIBE + " bad topic!|||false"), events);
    }

    @Test
    public void unsubscribeFromTopicReportsOutcome() {
        command("unsubscribeFromTopic", "news");
        command("unsubscribeFromTopic", "bad topic!");
        assertEquals(List.of(ExConsts.ON_UNSUBSCRIBE + " news|||true", ExConsts.ON_UNSUBSCRIBE + " bad topic!|||false"), events);
    }

    @Test
    public void autoInitEnabledIsSetAndReturned() {
        // FirebaseMessaging.getInstance returns one shared object, so the test ends on true, its
        // starting value.
        command("setAutoInitEnabled", FREObject.newObject(false));
        assertFalse(command("getAutoInitEnabled").getAsBool());
        command("setAutoInitEnabled", FREObject.newObject(true));
        assertTrue(command("getAutoInitEnabled").getAsBool());
    }

    @Test
    public void isBackgroundRestrictedAsksTheSystem() {
        assertFalse(command("isBackgroundRestricted").getAsBool());
        // Robolectric's ActivityManager shadow sets what the system reports.
        shadowOf(activity.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        assertTrue(command("isBackgroundRestricted").getAsBool());
    }

    @Test
    public void createNotificationChannelAppliesEveryKey() {
        NotificationChannel channel = channel(CHANNEL);
        assertEquals("News", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // rawSound 'ping' becomes the raw resource URI of this package.
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/ping", channel.getSound().toString());
        // '#FF0000' parses to opaque red, which equals Color.RED.
        assertEquals(Color.RED, channel.getLightColor());
        // -1 is set as given, not treated as unset.
        assertEquals(-1, channel.getLockscreenVisibility());
        assertEquals("All news", channel.getDescription());
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate() && channel.canBypassDnd());
        assertFalse(channel.canShowBadge());
        // [0,250,100] is kept as three entries in the same order.
        assertEquals(3, channel.getVibrationPattern().length);
        assertEquals(250, channel.getVibrationPattern()[1]);
    }

    @Test
    public void createNotificationChannelMapsImportance() {
        // Values 0 to 5 map in order from NONE to MAX, and an out-of-range 6 falls back to NONE.
        int[] expected = {NotificationManager.IMPORTANCE_NONE, NotificationManager.IMPORTANCE_MIN,
                NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT,
                NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_MAX,
                NotificationManager.IMPORTANCE_NONE};
        for (int i = 0; i < expected.length; i++) {
            // Each pass uses its own id, i0 to i6, so each importance is read from its own
            // channel.
            command("createNotificationChannel", CHANNEL.replace("importance:4", "importance:" + i).replace("'c1'", "'i" + i + "'"));
            assertEquals("importance " + i, expected[i],
                    activity.getSystemService(NotificationManager.class).getNotificationChannel("i" + i).getImportance());
        }
    }

    @Test
    public void createNotificationChannelSkipsEmptyAndUnsetValues() {
        // Empty strings and -1000 must leave sound, light color, description, lockscreen
        // visibility and group as a plain channel has them.
        NotificationChannel channel = channel(CHANNEL.replace("'ping'", "''").replace("'#FF0000'", "''")
                .replace("'All news'", "''").replace(":-1,", ":-1000,"));
        NotificationChannel plain = new NotificationChannel("c1", "News", NotificationManager.IMPORTANCE_HIGH);
        assertEquals(plain.getSound(), channel.getSound());
        assertEquals(plain.getLightColor(), channel.getLightColor());
        assertEquals(plain.getLockscreenVisibility(), channel.getLockscreenVisibility());
        assertNull(channel.getDescription());
        assertNull(channel.getGroup());
    }

    @Test
    public void createNotificationChannelTracesBadJson() {
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // toTrace prints to System.out, so the output is captured to count traces.
        System.setOut(new PrintStream(trace, true));
        try {
            assertNull(channel(CHANNEL.replace(" desc:'All news',", "")));
            assertNull(channel("{id:'c1'"));
        } finally {
            // Restored in finally so a failed assertion does not leave the capture in place for
            // later tests.
            System.setOut(out);
        }
        // Each trace line holds "AirCommand|||"; two traces split the text into three pieces, and
        // 3 - 1 = 2.
        assertEquals(2, trace.toString().split("AirCommand\\|\\|\\|").length - 1);
    }
}
