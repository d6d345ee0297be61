/*
 * Builds and posts a local notification from a bundle whose keys match the JSON field names
 * (title, body, message, action, url, btns), while application meta-data supplies the activity,
 * channel id and icons. Each notification gets a time-based id that also selects a block of
 * PendingIntent request codes. A content tap opens the activity. Buttons open a URL or the
 * activity, or send a close or snooze broadcast to NotificationCloseReceiver, and dismissal sends
 * a close broadcast. Any exception prints a stack trace, and no notification is posted.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {
  private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
  /**
   * Offset of the content intent inside the request-code block. The delete intent uses this plus
   * 1, and buttons use this plus 2 plus their index.
   */
  private static final int DEFAULT_INTENT_RESPONSE_CODE = 1;

  private static final String JSON_KEY_TITLE = "title";
  private static final String JSON_KEY_BODY = "body";
  private static final String JSON_KEY_MESSAGE = "message";
  private static final String JSON_KEY_ACTION = "action";
  private static final String JSON_KEY_SNOOZE_DELAY = "delay";
  private static final String JSON_KEY_URL = "url";
  private static final String JSON_KEY_BUTTONS = "btns";
  private static final String JSON_KEY_BUTTON_TITLE = "title";
  private static final String JSON_KEY_BUTTON_ID = "id";

  /**
   * Serves as the snooze button id, the broadcast action, and the bundle key holding the snooze
   * delay in milliseconds.
   */
  public static final String ACTION_SNOOZE = "snooze";
  public static final String ACTION_CLOSE = "close";

  public static final String INTENT_NOTIFICATION = "notification";
  public static final String INTENT_NOTIFICATION_MESSAGE = "message";
  public static final String INTENT_NOTIFICATION_ID = "id";
  public static final String INTENT_BUNDLE = "bundle";

  private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = {"jpg", "png", "gif", "jpeg"};


  /**
   * Blocks while an attachment downloads. The snooze path calls this from a worker thread.
   */
  public static void onMessageReceived(final Bundle remoteMessage, final Context ctx) {
    try {
      // Missing meta-data strings default to empty and missing ints to 0.
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;

      // At day 31, 23:59:59 the id is 31235959 and requestCodes is 499775344, still below
      // Integer.MAX_VALUE.
      final int notificationId = createIdentifier();
      // Each notification's PendingIntents take request codes of their own, from a block of 16 by its id.
      final int requestCodes = notificationId * 16;
      final Intent intent = new Intent();
      final Bundle intentBundle = new Bundle();

      intentBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
      intentBundle.putString(INTENT_NOTIFICATION_MESSAGE, remoteMessage.getString(JSON_KEY_MESSAGE));
      String activityClass = bundle.getString(
          "com.obvovel.gcs.notification_activity", "");
      intent.setClassName(ctx.getApplicationContext().getPackageName(), activityClass);
      intent.putExtra(INTENT_NOTIFICATION, intentBundle);
      // CLEAR_TOP with SINGLE_TOP delivers the intent to a running instance of the activity
      // instead of stacking a new copy.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (remoteMessage.containsKey(JSON_KEY_ACTION)) {
        intent.setAction(remoteMessage.getString(JSON_KEY_ACTION));
      } else {
        intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
      }
      String channelId = bundle.getString(
          "com.obvovel.gcs.notification_channel_id", "");
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx.getApplicationContext(), channelId);
      if (remoteMessage.containsKey(JSON_KEY_URL)) {
        // The image fills both the large icon and the expanded big-picture style. A failed
        // download leaves the notification text-only.
        if (checkAttachmentExtension(remoteMessage.getString(JSON_KEY_URL))) {
          Bitmap attachment = getBitmapFromUrl(remoteMessage.getString(JSON_KEY_URL));
          if (null != attachment) {
            builder.setLargeIcon(attachment);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(attachment);
            builder.setStyle(bigPictureStyle);
          }
        }
      }
      if (remoteMessage.containsKey(JSON_KEY_BUTTONS)) {
        // btns is a JSON array string, e.g. [{"title":"Later","id":"snooze","delay":60000}]. A
        // button without a title throws JSONException, which stops the whole notification.
        JSONArray actions = new JSONArray(remoteMessage.getString(JSON_KEY_BUTTONS));
        for (int i = 0; i < actions.length(); i++) {
          JSONObject object = actions.getJSONObject(i);
          String title = object.getString(JSON_KEY_BUTTON_TITLE);

          Bundle notificationData = new Bundle();
          notificationData.putInt(INTENT_NOTIFICATION_ID, notificationId);
          notificationData.putString(INTENT_NOTIFICATION_MESSAGE, remoteMessage.getString(JSON_KEY_MESSAGE));
          int actionIconId = bundle.getInt("com.obvovel.gcs.notification_action_icon");
          // Buttons with an id other than snooze open something. Buttons with no id, or with id
          // snooze, send a broadcast to NotificationCloseReceiver instead.
          if (object.has(JSON_KEY_BUTTON_ID) && !object.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {

            Intent openAppIntent = null;
            final String buttonId = object.getString(JSON_KEY_BUTTON_ID);
            // An id that is a valid URL opens it in a viewer app. Any other id becomes the action
            // of an intent to the notification activity, so id shop opens it with action shop.
            if (URLUtil.isValidUrl(buttonId)) {
              openAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonId));
            } else {
              openAppIntent = new Intent();
              openAppIntent.setClassName(ctx.getApplicationContext().getPackageName(), activityClass);
              openAppIntent.setAction(buttonId);
              openAppIntent.putExtra(INTENT_NOTIFICATION, notificationData);
              openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // Request codes start at 3 plus the button index in the notification's block, so each
            // button keeps its own PendingIntent apart from the content (1) and delete (2) intents.
            PendingIntent openAppPendingIntent =
                PendingIntent.getActivity(ctx.getApplicationContext(),
                    requestCodes + DEFAULT_INTENT_RESPONSE_CODE + 2 + i,
                    openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(actionIconId, title, openAppPendingIntent);
          } else {
            // A button without an id behaves as close: it dismisses and records the tap without
            // snoozing.
            boolean isSnoozeTap = object.has(JSON_KEY_BUTTON_ID) && object.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);
            final Intent closeIntent =
                new Intent(ctx.getApplicationContext(), NotificationCloseReceiver.class);
            closeIntent.setAction(isSnoozeTap ? ACTION_SNOOZE : ACTION_CLOSE);
            closeIntent.putExtra(INTENT_NOTIFICATION, notificationData);
            closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (isSnoozeTap) {
              long snoozeTime = 0;
              // Without a delay key the snooze time stays 0, so the receiver only closes the
              // notification and never posts it again.
              if (object.has(JSON_KEY_SNOOZE_DELAY)) {
                snoozeTime = object.getLong(JSON_KEY_SNOOZE_DELAY);
              }
              notificationData.putLong(ACTION_SNOOZE, snoozeTime);
              // The original message bundle is kept so the receiver can rebuild the same
              // notification later, under a new id.
              notificationData.putBundle(INTENT_BUNDLE, remoteMessage);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier broadcast PendingIntent with this request
            // code, so stale extras such as an old delay are not reused.
            PendingIntent contentIntent =
                PendingIntent.getBroadcast(ctx.getApplicationContext(),
                    requestCodes + DEFAULT_INTENT_RESPONSE_CODE + 2 + i,
                    closeIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            builder.addAction(actionIconId, title, contentIntent);
          }
        }
      }
      if (remoteMessage.containsKey(JSON_KEY_TITLE)) {
        builder.setContentTitle(remoteMessage.getString(JSON_KEY_TITLE));
      }
      if (remoteMessage.containsKey(JSON_KEY_BODY)) {
        builder.setContentText(remoteMessage.getString(JSON_KEY_BODY));
      }

      builder.setSmallIcon(bundle.getInt(
          "com.obvovel.gcs.notification_icon"));
      builder.setPriority(NotificationCompat.PRIORITY_MAX);
      builder.setDefaults(NotificationCompat.DEFAULT_ALL);
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      builder.setContentIntent(PendingIntent.getActivity(ctx.getApplicationContext(), requestCodes + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
      builder.setOngoing(false);

      // Set notification close delete intent
      final Intent closeIntent = new Intent(ctx.getApplicationContext(), NotificationCloseReceiver.class);
      final Bundle notificationData = new Bundle();
      notificationData.putInt(INTENT_NOTIFICATION_ID, notificationId);
      notificationData.putString(INTENT_NOTIFICATION_MESSAGE, remoteMessage.getString(JSON_KEY_MESSAGE));
      closeIntent.setAction(ACTION_CLOSE);
      closeIntent.putExtra(INTENT_NOTIFICATION, notificationData);
      closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // For id 31235959, the dismissal code is 499775346, the content intent's is 499775345 and
      // the first button's is 499775347.
      PendingIntent closePendingIntent =
          PendingIntent.getBroadcast(ctx.getApplicationContext(),
              requestCodes + DEFAULT_INTENT_RESPONSE_CODE + 1,
              closeIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);
      builder.setDeleteIntent(closePendingIntent);
      final NotificationManager notificationManager =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting under the same id the extras carry lets the receiver cancel exactly this
      // notification.
      notificationManager.notify(notificationId, builder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lower-cases the whole url and checks only its ending, so photo.JPG matches jpg.
   */
  private static boolean checkAttachmentExtension(@NonNull String url) {
    for (String ext : AVAILABLE_ATTACHMENT_EXTENSIONS) {
      if (url.toLowerCase().endsWith(ext)) {
        return true;
      }
    }
    return false;
  }

  private static int createIdentifier() {
    // Formats the current day of month and time as eight digits. The 5th at 09:03:07 gives
    // 05090307, which parses to 5090307.
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddHHmmss", Locale.US);
    return Integer.parseInt(dateFormat.format(new Date()));
  }

  /**
   * Returns null on any failure, including a bad URL, a network error, or data BitmapFactory
   * cannot decode.
   */
  @Nullable
  private static Bitmap getBitmapFromUrl(@NonNull String strURL) {
    try {
      URL url = new URL(strURL);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream input = connection.getInputStream();
      return BitmapFactory.decodeStream(input);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
