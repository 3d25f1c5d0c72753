/*
 * Receives Firebase Cloud Messaging callbacks. When MyExtension.AS3_CONTEXT is set, a new token or
 * a message's data payload goes straight to AIR as an event. Otherwise the token and a flag are
 * saved, or the payload is appended to a JSON array, in the shared preferences that AirCommand
 * later drains with checkIfTokenRefreshed and getDataMessagesStack. sendNotification and
 * buildPendingIntent build a local notification whose tap opens a URI carrying a JSON payload, in
 * the same package-scheme form that MyFirebaseMessagingIntent produces.
 */
package com.zalvolio.firebase.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Opened lazily by whichever callback first needs to store data.
     */
    private SharedPreferences _prefs;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Only the newest token is kept: a later refresh before AIR starts overwrites it, and the
        // flag stays true.
        if(MyExtension.AS3_CONTEXT != null) {
            MyExtension.toDispatch(ExConsts.TOKEN_REFRESHED, token);
        } else {
            if(_prefs==null){
                _prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            }
            _prefs.edit().putString(ExConsts.KEY_TOKEN, token).apply();
            _prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, true).apply();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        toTrace("remoteMessage.toString() = "+remoteMessage.toString());
        toTrace("remoteMessage.getFrom() = "+remoteMessage.getFrom());
        toTrace("remoteMessage.getTo() = "+remoteMessage.getTo());
        toTrace("remoteMessage.getData() = "+remoteMessage.getData());
        toTrace("remoteMessage.getPriority() = "+remoteMessage.getPriority());
        toTrace("remoteMessage.getOriginalPriority() = "+remoteMessage.getOriginalPriority());
        // Notification fields are only logged; what reaches AIR below is the data map alone.
        if(remoteMessage.getNotification()!=null){
            toTrace("remoteMessage.getNotification().getBody() = "+remoteMessage.getNotification().getBody());
            toTrace("remoteMessage.getNotification().getClickAction() = "+remoteMessage.getNotification().getClickAction());
            toTrace("remoteMessage.getNotification().getTitle() = "+remoteMessage.getNotification().getTitle());
            toTrace("remoteMessage.getNotification().getSound() = "+remoteMessage.getNotification().getSound());
            toTrace("remoteMessage.getNotification().getChannelId() = "+remoteMessage.getNotification().getChannelId());
            toTrace("remoteMessage.getNotification().getImageUrl() = "+remoteMessage.getNotification().getImageUrl());
        }

        // dispatch the data payload right away if AIR is running, otherwise keep it for the next launch
        if(MyExtension.AS3_CONTEXT != null) {
            toTrace("MyExtension.AS3_CONTEXT != null so we can dispatch to AIR");
            // The data map becomes one JSON object; for example {score=5} is sent as
            // {"score":"5"}, since FCM data values are strings.
            MyExtension.toDispatch(ExConsts.ON_MESSAGE, new JSONObject(remoteMessage.getData()).toString());
        } else {
            toTrace("MyExtension.AS3_CONTEXT == null so we cannot dispatch to AIR");
            if(_prefs==null){
                _prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            }

            String currData = _prefs.getString(ExConsts.KEY_DATA_MSG, "[]");
            try {
                // Appends to the existing queue: a stored [{"a":"1"}] plus a message {b=2} becomes
                // [{"a":"1"},{"b":"2"}]. If the stored text fails to parse, nothing is written and
                // the message is only traced.
                JSONArray json = new JSONArray(currData);
                json.put(new JSONObject(remoteMessage.getData()));
                toTrace("save data for future AIR launch: "+json.toString());
                _prefs.edit().putString(ExConsts.KEY_DATA_MSG, json.toString()).apply();
            }catch (Exception e){
                toTrace(e.getMessage());
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // Tells AIR that the server dropped pending messages; the event carries no payload.
        MyExtension.toDispatch(ExConsts.DELETED_MESSAGES, "");
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    /**
     * Posts a notification with the app's icon, the default notification sound and the given title
     * and body; tapping it opens the URI built from $payload. It always uses id 0, so each call
     * replaces the previous notification.
     */
    private void sendNotification(String messageBody, String messageTitle, String $payload) {
        toTrace("sendNotification started...");

        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PackageInfo ai = null;
        try {
            android.content.pm.PackageManager pm = getApplicationContext().getPackageManager();
            // The package info supplies the application icon used as the small icon.
            ai = pm.getPackageInfo(this.getPackageName(), 0);

            toTrace("ai.packageName = "+ai.packageName);

        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            toTrace("e.getLocalizedMessage() = "+e.getLocalizedMessage());
        }


        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(ai.applicationInfo.icon)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(buildPendingIntent(this, getPackageName(), $payload));

        toTrace("NotificationCompat.Builder");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private PendingIntent buildPendingIntent(Context $context, String $scheme, String $jsonResult){
        toTrace("buildPendingIntent 01");
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme($scheme);
        uriBuilder.authority($jsonResult);
        Uri newUri = uriBuilder.build();

        toTrace("buildPendingIntent $scheme = " + $scheme);
        toTrace("buildPendingIntent $jsonResult = " + $jsonResult);

        Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
        // SINGLE_TOP with CLEAR_TOP lets a running target that is already on top receive the
        // payload through onNewIntent instead of starting a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toTrace("buildPendingIntent 02");

        return PendingIntent.getActivity($context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    // TOOLS
    ///////////////////////////////////////////////////////////////////////////////////////
    private void toTrace(String $msg){
        try{
            com.zalvolio.dependency.overrideAir.MyExtension.toTrace(
                    ExConsts.ANE_NAME,
                    this.getClass().getSimpleName(),
                    $msg
            );
        }catch (Error e){
            // Falls back to logcat, tagged with the extension name, when the extension logger
            // throws an Error.
            Log.d(ExConsts.ANE_NAME, this.getClass().getSimpleName()+"|||"+$msg);
        }

    }
}
