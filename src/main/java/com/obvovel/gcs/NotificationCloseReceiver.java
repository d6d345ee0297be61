/*
 * Handles taps on a notification's close or snooze buttons and the notification's dismissal. It
 * records the tapped action and message in shared preferences as a JSON list, then cancels the
 * notification by the id NotificationService stored. For a snooze, it schedules
 * NotificationService.onMessageReceived to rebuild the notification from the original message
 * after the delay.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCloseReceiver extends BroadcastReceiver {

  public static final String PREFERENCES_NAME = "GCS::SHARED";
  public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

  @Override
  public void onReceive(final Context context, Intent intent) {
    final Bundle data = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
    if (data != null) {
      final String action = intent.getAction();
      final String message = data.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE);
      JSONArray jsonArray = null;
      if (action != null && message != null) {
        final SharedPreferences sharedPreferences = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty array. An unparsable stored value is replaced by a new
        // empty array, so the old entries are dropped on this write.
        final String notificationsArr = sharedPreferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
        try {
          jsonArray = new JSONArray(notificationsArr);
        } catch (Exception ex) {
          jsonArray = new JSONArray();
        }
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("message", message);
          jsonObject.put("action", action);
          // Each tap that carries both an action and a message appends one object, e.g.
          // {"message":"hi","action":"close"}.
          jsonArray.put(jsonObject);
          final SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putString(PREFERENCES_NOTIFICATION_KEY, jsonArray.toString());
          editor.apply();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // A missing id reads as -1, which skips the cancel.
      int id = data.getInt(NotificationService.INTENT_NOTIFICATION_ID,-1);
      if (id >= 0){
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
          notificationManager.cancel(id);
        }
      }
      // The delay shares its key with the snooze action name. Close taps and dismissals carry
      // none, so it reads 0 and snooze returns at once.
      long snoozeTime = data.getLong(NotificationService.ACTION_SNOOZE, 0);
      snooze(context, data, snoozeTime);
    }
  }

  private void snooze(final Context context, final Bundle data, long time) {
    if (time <= 0) {
      return;
    }
    final Bundle bundle = data.getBundle(NotificationService.INTENT_BUNDLE);
    if (bundle == null) {
      return;
    }

    // The Handler uses the looper of the thread running onReceive. The rebuild then runs on a new
    // thread because onMessageReceived may block while downloading an attachment.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              NotificationService.onMessageReceived(bundle, context);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }).start();
      }
    }, time);
  }
}
