/*
 * Acts as a pass-through activity. It copies the launching intent's extras into a JSON object,
 * puts that text in a view URI whose scheme is the app's package name, and starts whichever
 * activity handles that URI. Each lifecycle step is logged through toTrace, and the activity
 * finishes itself on pause, so it leaves no screen of its own behind.
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import nativeTestFirebaseFcm.ExConsts;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingIntent extends Activity{

    @Override
    protected void onCreate(Bundle $savedInstanceState) {
        super.onCreate($savedInstanceState);
        toTrace("onCreate");

        Bundle bundle = getIntent().getExtras();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            toTrace( "key = " + key + " value = " + value.toString());
        }

        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // JSONObject.wrap exists from API 19 and turns arrays, collections and maps into
                // JSON values; older devices store the raw object.
                if(Build.VERSION.SDK_INT >= 19){
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } else {
                    json.put(key, bundle.get(key));
                }
            } catch(JSONException e) {
                // keys that can't be stored as JSON are skipped
            }
        }

        toTrace("build intent start...");
        Uri.Builder uriBuilder = new Uri.Builder();
        // Example: an extra a with the string value 1 yields a URI with the package name as scheme
        // and {"a":"1"} as its percent-encoded authority, so the receiving activity must declare
        // that scheme.
        uriBuilder.scheme(getPackageName());
        uriBuilder.authority(json.toString());
        Uri newUri = uriBuilder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
        // NEW_TASK with CLEAR_TOP brings the target up in its task and removes activities stacked
        // above an existing instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toTrace("build intent finished");

        toTrace("startActivity started...");
        startActivity(intent);
        toTrace("startActivity finished");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toTrace("onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        toTrace("onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        toTrace("onPause");
        // Finishing here closes this activity as soon as the started one takes the foreground.
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        toTrace("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        toTrace("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        toTrace("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        toTrace("onStop");
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // TRACE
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
