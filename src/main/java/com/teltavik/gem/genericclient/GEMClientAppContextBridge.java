/*
 * Passes app state from React Native to native Android parts: it saves status flags and the active
 * alert count in the "DATA" shared preferences, sends the current panic profile and user info as
 * JSON to every connected wearable node, and asks the home-screen widget to refresh. The
 * constructor builds a GoogleApiClient for the Wearable API and blocks until the connect attempt
 * ends; invalidate disconnects it. Each message goes out on its own MessageSenderThread, because
 * sending waits on Play services tasks.
 */
package com.teltavik.gem.genericclient;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.teltavik.gem.libraries.ReactNativeUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GEMClientAppContextBridge extends ReactContextBaseJavaModule {
    private static final String TAG = "GEMClient";
    private static ReactApplicationContext reactContext = null;

    /**
     * Only connected and disconnected here; messages are sent through the Wearable node and
     * message clients instead.
     */
    GoogleApiClient mGoogleApiClient;

    GEMClientAppContextBridge(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        initGoogleApiClient();
    }

    private void initGoogleApiClient() {
        Log.d(TAG, "Initializing google API client");
        GoogleApiClient client = new GoogleApiClient.Builder(getReactApplicationContext())
                .addApi(Wearable.API)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                                Log.d(TAG, "ConnectionCallback onConnected");
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                Log.d(TAG, "ConnectionCallback onConnectionSuspended");
                            }
                        })
                .build();
        mGoogleApiClient = client;

        // Blocks the thread that constructs the module until the connect attempt ends; the result
        // is only logged, so a failed connect does not stop the module from being created.
        ConnectionResult result = client.blockingConnect();
        Log.d(TAG, "Result was " + result.toString());
    }

    // React Native calls this when a reload replaces the context and its modules.
    @Override
    public void invalidate() {
        mGoogleApiClient.disconnect();
    }

    @ReactMethod
    public void setGEMClientAppContextInNativeApp(ReadableMap gemClientAppContext) {
        SharedPreferences.Editor editor = reactContext.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit();

        editor.putBoolean("APP_CONTEXT_HAS_VALID_CHECKIN_PROFILE", gemClientAppContext.getBoolean("hasValidCheckInProfile"));
        editor.putBoolean("APP_CONTEXT_HAS_VALID_PANIC_PROFILE", gemClientAppContext.getBoolean("hasValidPanicProfile"));
        editor.putBoolean("APP_CONTEXT_HAS_VALID_ALERT_SERVER_CONNECTION", gemClientAppContext.getBoolean("hasValidAlertServerConnection"));
        editor.putBoolean("APP_CONTEXT_IS_GUARD_MODE", gemClientAppContext.getBoolean("isGuardMode"));

        editor.putInt("APP_CONTEXT_ACTIVE_ALERTS_COUNT", gemClientAppContext.getInt("activeAlertsCount"));

        ReadableMap currentPanicProfile = gemClientAppContext.getMap("currentPanicProfile");
        ReadableMap currentPanicUserInfo = gemClientAppContext.getMap("currentPanicUserInfo");

        try {
            JSONObject panicProfileJson = null;
            JSONObject panicUserInfoJson = null;
            // Both maps are needed: if either is null, both messages are sent as "{}".
            if(currentPanicProfile != null && currentPanicUserInfo != null) {
                panicProfileJson = ReactNativeUtils.convertMapToJson(currentPanicProfile);
                panicUserInfoJson = ReactNativeUtils.convertMapToJson(currentPanicUserInfo);
            }
            String message = panicProfileJson == null ? "{}" : panicProfileJson.toString();
            String userInfoMessage = panicUserInfoJson == null ? "{}" : panicUserInfoJson.toString();

            // The threads start before the preferences are committed and run on their own, so the
            // order in which the messages arrive is not fixed.
            new MessageSenderThread("/panic_profile", message, reactContext).start();
            new MessageSenderThread("/panic_user_info", userInfoMessage, reactContext).start();

        } catch (JSONException e) {
            // Both conversions run before either thread starts, so a conversion error sends no
            // message at all, while the preferences are still committed.
            e.printStackTrace();
        }

        editor.commit();
        // Without a current activity the values are saved, but the widget is not told to refresh.
        if(getCurrentActivity() == null || getCurrentActivity().getApplicationContext() == null) {
            return;
        }

        Context context = getCurrentActivity().getApplicationContext();
        // Broadcasts an update action carrying the ids of all GEMClientWidget instances, so every
        // placed widget refreshes.
        Intent intent = new Intent(context, GEMClientWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GEMClientWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        context.sendBroadcast(intent);
    }

    @Override
    public String getName() {
        return "GEMClientAppContextBridge";
    }

    /**
     * Sends one message on one path to every wearable node connected when run starts.
     */
    class MessageSenderThread extends Thread {
        String path;
        String message;
        Context con;

        // Constructor to send a message to the data layer
        MessageSenderThread(String p, String msg, Context context) {
            path = p;
            message = msg;
            con = context;
        }

        /**
         * Waits for the list of connected nodes, then sends to each node in turn. A failure for
         * one node is logged and the loop goes on to the next; a failure to get the list ends the
         * thread after logging.
         */
        public void run() {

            Task<List<Node>> wearableList =
                    Wearable.getNodeClient(con).getConnectedNodes();
            try {
                List<Node> nodes = Tasks.await(wearableList);
                for (Node node : nodes) {
                    Task<Integer> sendMessageTask =
                            Wearable.getMessageClient(con)
                            .sendMessage(node.getId(), path, message.getBytes());

                    try {
                        // Block on a task and get the result synchronously (because this is on a background
                        // thread).
                        Integer result = Tasks.await(sendMessageTask);
                        Log.d(TAG, "Message sent: " + message +", result: " + result);
                    }
                    catch (java.util.concurrent.ExecutionException exception) {
                        Log.d(TAG, "Execution exception: " + exception.getMessage());
                    }
                    catch (InterruptedException exception) {
                        Log.d(TAG, "Interrupted exception: " + exception.getMessage());
                    }
                }
            } catch (java.util.concurrent.ExecutionException exception) {
                Log.d(TAG, "Execution exception: " + exception.getMessage());
            }
            catch (InterruptedException exception) {
                Log.d(TAG, "Interrupted exception: " + exception.getMessage());
            }
        }



    }
}
