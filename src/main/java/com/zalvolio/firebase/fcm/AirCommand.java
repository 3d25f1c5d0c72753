/*
 * Serves as the one AIR-callable function for the Firebase Cloud Messaging extension. The first
 * argument names a command, and call switches on it to run Firebase, notification-channel or
 * preference work. Most commands return null at once and report later through
 * MyExtension.toDispatch events; only getAutoInitEnabled and isBackgroundRestricted return a
 * value. Token refreshes and data messages that arrived while AIR had no context are read back
 * from the shared preferences the messaging service writes, dispatched, then cleared. The activity
 * is re-read on every call, while the preferences are fetched once and kept.
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvolio.Conversions;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction {

    /**
     * Refreshed from the calling context at the start of every call, so helpers and async
     * listeners use the current activity.
     */
    private Activity _activity;
    /**
     * Opened lazily on the first call and reused; it shares its file with the messaging service,
     * which queues tokens and messages there.
     */
    private SharedPreferences _prefs;

    /**
     * Each constant must match a command string from AIR exactly, because call resolves the name
     * with valueOf, which throws IllegalArgumentException for any other string.
     */
    private enum commands{
        isTestVersion,
        getDataMessagesStack,
        getInstanceId,
        checkIfTokenRefreshed,
        subscribeToTopic,
        unsubscribeFromTopic,
        setAutoInitEnabled,
        getAutoInitEnabled,
        isBackgroundRestricted,
        createNotificationChannel,
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ///////////////////////////////////////////////////////////////////////////////////////
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    ///////////////////////////////////////////////////////////////////////////////////////
    // TEST VERSION DIALOG
    ///////////////////////////////////////////////////////////////////////////////////////
    private void showTestVersionDialog() {
        // if any ANE with a demo version exist in the extension, abort
        if(com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()){
            return;
        }

        // if this ANE is registered, there is nothing to show
        if(com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

        // set title
        dialogBuilder.setTitle("DEMO ANE!");
        // set dialog message
        dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
        // Not cancelable, so back presses and outside taps leave it open and only OK closes it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, close
                dialog.dismiss();
                isDialogClicked = true;
            }
        });


        // create alert dialog
        AlertDialog myAlert = dialogBuilder.create();
        myAlert.show();
        // Set only after show, so it stays false when either early return above is taken.
        isDialogCalled = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ANE COMMANDS
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // args[0] is always the command name; commands that need input read it from args[1].
        final String command = Conversions.AirToJava_String(args[0]);
        FREObject result = null;

        // first of all, make sure the Activity is set
        _activity = context.getActivity();

        // Collect shared preferences
        if(_prefs==null){
            // The name and MODE_PRIVATE must match what MyFirebaseMessagingService opens, or its
            // queued tokens and messages are never seen here.
            _prefs = _activity.getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }

        /*
        WARNING:
        Don't forget to edit the commands enum at the beginning of the document
        once you add/edit/remove a command here
         */
        switch(commands.valueOf(command)) {

            case isTestVersion:
                showTestVersionDialog();
                break;

            case getDataMessagesStack:
                // Dispatches every queued message, then resets the queue to an empty array. The
                // reset runs even when dispatchStack fails to parse, so a malformed queue is
                // dropped rather than retried. Example: a stored [{"k":"v"}] yields one ON_MESSAGE
                // event carrying {"k":"v"}.
                dispatchStack(_prefs.getString(ExConsts.KEY_DATA_MSG, "[]"));
                _prefs.edit().putString(ExConsts.KEY_DATA_MSG, "[]").apply();
                break;

            case getInstanceId:
                // The token arrives later as an ON_TOKEN event; call returns null here.
                getInstanceId();
                break;

            case checkIfTokenRefreshed:
                checkIfTokenRefreshed();
                break;

            case subscribeToTopic:
                subscribeToTopic(Conversions.AirToJava_String(args[1]));
                break;

            case unsubscribeFromTopic:
                unsubscribeFromTopic(Conversions.AirToJava_String(args[1]));
                break;

            case setAutoInitEnabled:
                FirebaseMessaging.getInstance().setAutoInitEnabled(Conversions.AirToJava_Boolean(args[1]));
                break;

            case getAutoInitEnabled:
                result = Conversions.JavaToAir_Boolean(FirebaseMessaging.getInstance().isAutoInitEnabled());
                break;

            case isBackgroundRestricted:
                result = Conversions.JavaToAir_Boolean(isBackgroundRestricted());
                break;

            case createNotificationChannel:
                try {
                    // args[1] is a JSON object describing the channel; a missing key or wrong type
                    // throws JSONException, which is only traced, so no channel is created.
                    createNotificationChannel(Conversions.AirToJava_String(args[1]));
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
                break;
        }


        // if the command needs a return value, here you send it back to the main context, otherwise
        // pass null. The main context will use the return value as the function call result.
        return result;
    }

    /**
     * Reads the keys id, name, importance, rawSound, lightColor, groupId, lockscreenVisibility,
     * desc, isLightsEnabled, isVibrationEnabled, bypassDnd, showBadge and vibrationPattern with
     * throwing getters, so all must be present even when empty.
     */
    private void createNotificationChannel(String $data) throws JSONException {
        if(Build.VERSION.SDK_INT>=26){

            JSONObject data = new JSONObject($data);
            // Kept for any importance value outside 0 to 5, which matches no case below.
            int importance = NotificationManager.IMPORTANCE_NONE;

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library

            switch (data.getInt("importance")){
                // AIR sends 0 to 5 in the order NONE, MIN, LOW, DEFAULT, HIGH, MAX; for example 3
                // selects IMPORTANCE_DEFAULT.
                case 0:
                    importance = NotificationManager.IMPORTANCE_NONE;
                    break;

                case 1:
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;

                case 2:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;

                case 3:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;

                case 4:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;

                case 5:
                    importance = NotificationManager.IMPORTANCE_MAX;
                    break;
            }

            NotificationChannel channel = new NotificationChannel(data.getString("id"), data.getString("name"), importance);

            String rawSound = data.getString("rawSound");
            if(rawSound.length()>0){
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                Uri soundUri = Uri.parse("android.resource://" + _activity.getApplicationContext().getPackageName() + "/raw/" + rawSound);
                channel.setSound(soundUri, audioAttributes);
            }

            String lightColor = data.getString("lightColor");
            if(lightColor.length()>0){
                // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB; an empty string
                // leaves the default light color.
                channel.setLightColor(Color.parseColor(lightColor));
            }

            String groupId = data.getString("groupId");
            if(groupId.length()>0){
                channel.setGroup(groupId);
            }

            int lockscreenVisibility = data.getInt("lockscreenVisibility");
            // Values of -1000 or lower leave the visibility unset; anything above is passed
            // straight through as the visibility value.
            if(lockscreenVisibility > -1000){
                channel.setLockscreenVisibility(lockscreenVisibility);
            }

            String desc = data.getString("desc");
            if(desc.length()>0){
                channel.setDescription(desc);
            }

            channel.enableLights(data.getBoolean("isLightsEnabled"));
            channel.enableVibration(data.getBoolean("isVibrationEnabled"));
            channel.setBypassDnd(data.getBoolean("bypassDnd"));
            channel.setShowBadge(data.getBoolean("showBadge"));

            JSONArray vibrationPatternArr = data.getJSONArray("vibrationPattern");
            long[] vibrationPattern = new long[vibrationPatternArr.length()];
            // Copies the JSON numbers into the long[] Android expects; for example [0, 300, 200]
            // means wait 0 ms, vibrate 300 ms, pause 200 ms.
            for(int x=0; x<vibrationPatternArr.length(); x++){
                vibrationPattern[x] = vibrationPatternArr.getInt(x);
            }
            channel.setVibrationPattern(vibrationPattern);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.

            NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);

        } else {
            toTrace("Android API is lower than 26. You don't need to call createNotificationChannel at all. This will be ignored.");
        }
    }

    /**
     * Asks the system whether it restricts this app in the background. Below API 28, where the
     * system can't tell, reports false.
     */
    private Boolean isBackgroundRestricted() {
        if(Build.VERSION.SDK_INT>=28){
            return ((ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
        }
        return false;
    }

    private void getInstanceId() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The prefix before ||| tells success from failure: "token|||" plus the token, or
                // "error|||" plus the failure message.
                MyExtension.toDispatch(ExConsts.ON_TOKEN, "token|||" + instanceIdResult.getToken());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.toDispatch(ExConsts.ON_TOKEN, "error|||" + e.getMessage());
            }
        });
    }

    private void checkIfTokenRefreshed() {
        // The messaging service sets this flag when a token arrived while AIR had no context;
        // clearing it after dispatch makes each stored refresh reach AIR once.
        if(_prefs.getBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false)){
            MyExtension.toDispatch(ExConsts.TOKEN_REFRESHED, _prefs.getString(ExConsts.KEY_TOKEN, "this def value will always be overriden by the real token."));
            _prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false).apply();
        }
    }

    private void unsubscribeFromTopic(final String $topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic($topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The topic is echoed back with the outcome so AIR can match the
                            // result to its request, e.g. news|||true.
                            MyExtension.toDispatch(ExConsts.ON_UNSUBSCRIBE, $topic+"|||true");
                        } else {
                            MyExtension.toDispatch(ExConsts.ON_UNSUBSCRIBE, $topic+"|||false");
                        }
                    }
                });
    }

    private void subscribeToTopic(final String $topic) {
        FirebaseMessaging.getInstance().subscribeToTopic($topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Same payload form as unsubscribe, sent under ON_SUBSCRIBE.
                            MyExtension.toDispatch(ExConsts.ON_SUBSCRIBE, $topic+"|||true");
                        } else {
                            MyExtension.toDispatch(ExConsts.ON_SUBSCRIBE, $topic+"|||false");
                        }
                    }
                });
    }

    /**
     * Dispatches each array element as its own ON_MESSAGE event in stored order, oldest first. A
     * parse error or a non-object element ends the loop and is traced, so the elements after it
     * are not sent.
     */
    public void dispatchStack(String stack) {
        try {
            JSONArray json = new JSONArray(stack);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                MyExtension.toDispatch(ExConsts.ON_MESSAGE, obj.toString());
            }
        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // TOOLS
    ///////////////////////////////////////////////////////////////////////////////////////
    private void toTrace(String $msg){
        // Logs through the shared extension logger, tagged with the extension name and this class
        // name.
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(
                ExConsts.ANE_NAME,
                this.getClass().getSimpleName(),
                $msg
        );
    }
}
