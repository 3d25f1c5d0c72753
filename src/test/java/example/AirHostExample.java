/*
 * Drives the extension from a script file. One Activity and context play AIR, and one service
 * instance plays FCM. Each line is dispatched on its first word, and any unknown word is sent as
 * an AIR command. After every line the main looper is idled so queued results print in step, and
 * each new alert dialog is printed once. Output lines start with event, returned, started,
 * finishing or dialog.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvolio.firebase.fcm.MyExtension;
import com.zalvolio.firebase.fcm.MyFirebaseMessagingIntent;
import com.zalvolio.firebase.fcm.MyFirebaseMessagingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The hosts' part, to try the extension by hand: plays AIR, FCM and the notification tray from
 * the script named by -Dscript, one line at a time, and prints what each line did. Lines:
 * "&lt;command&gt; [argument]", "token &lt;token&gt;", "message &lt;JSON data&gt;", "deleted",
 * "tap &lt;JSON extras&gt;", "close", "open".
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

    private final MyExtension extension = new MyExtension();
    private Activity activity;
    private FREContext context;

    @Test
    public void run() throws Exception {
        // Created once; close and open reuse this Activity with new contexts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        open();
        // One service instance handles every line, across close and open.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        AlertDialog dialog = null;
        // -Dscript must name a readable file; with the property unset, Paths.get throws
        // NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first space only, so a JSON argument keeps its spaces; e.g. message
            // {"a": "1"} gives "message" and {"a": "1"}.
            String[] parts = line.trim().split(" ", 2);
            // A line with no argument gives null, which command() sends with no parameter and
            // token sends as a null token.
            String argument = parts.length > 1 ? parts[1] : null;
            switch (parts[0]) {
                case "token":
                    service.onNewToken(argument);
                    break;
                case "message":
                    // Data only: the message has no notification part.
                    service.onMessageReceived(new RemoteMessage(strings(argument), null));
                    break;
                case "deleted":
                    service.onDeletedMessages();
                    break;
                case "tap":
                    tap(strings(argument));
                    break;
                case "close":
                    extension.dispose();
                    break;
                case "open":
                    open();
                    break;
                default:
                    // Any other first word is a command name, e.g. subscribeToTopic news.
                    command(parts[0], argument);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // ShadowAlertDialog keeps only the latest dialog shown, so comparing it with the one
            // printed last prints each dialog once.
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != dialog) {
                dialog = latest;
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
        }
    }

    private void open() {
        context = extension.createContext("");
        context.attach(activity, (code, level) -> System.out.println("event " + code + " " + level));
    }

    private void command(String name, String argument) {
        FREObject[] args = {FREObject.newObject(name)};
        if (argument != null) {
            // The text "true" or "false" becomes an FREObject boolean and anything else a string,
            // so a topic named true cannot be sent as text.
            args = new FREObject[] {args[0], argument.equals("true") || argument.equals("false")
                    ? FREObject.newObject(Boolean.parseBoolean(argument)) : FREObject.newObject(argument)};
        }
        FREObject result = context.getFunctions().get("command").call(context, args);
        if (result != null) {
            // A result is read as a boolean, the type getAutoInitEnabled and
            // isBackgroundRestricted return in the tests.
            System.out.println("returned " + result.getAsBool());
        }
    }

    /**
     * Copies a flat JSON object into a string map; getString turns other values into text, e.g.
     * {"id":7} gives id "7", and malformed JSON throws and ends the run.
     */
    private static Map<String, String> strings(String json) throws Exception {
        Map<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject(json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * Puts each pair in as a string extra, runs the tap activity through setup, prints the URI it
     * started, then pauses it to show that it finishes.
     */
    private void tap(Map<String, String> extras) {
        Intent intent = new Intent();
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        ActivityController<MyFirebaseMessagingIntent> tapped =
                Robolectric.buildActivity(MyFirebaseMessagingIntent.class, intent).setup();
        System.out.println("started " + shadowOf(tapped.get()).getNextStartedActivity().getData());
        tapped.pause();
        System.out.println("finishing " + tapped.get().isFinishing());
    }
}
