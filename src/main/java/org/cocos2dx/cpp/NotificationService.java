/*
 * Handles Firebase Cloud Messaging pushes. onMessageReceived copies the notification's title and
 * body, then every data entry, into one Bundle and hands it, with this service as context, to the
 * GCS service. showNotification builds the notification itself: it picks title, body and image
 * URL, creates the fs_channel channel on Android O and later if it is missing, and posts under id
 * 0. It adds a big picture that fetchImageForMessage downloads on an AsyncTask while the caller
 * waits up to five seconds. onNewToken only logs the token.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.fashion.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationService extends FirebaseMessagingService {
    final String TAG = "NotificationService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The GCS notification service shows the push, with its buttons, snooze and taps queued
        // for the game; the notification's fields are overridden by the data's.
        Bundle message = new Bundle();
        // Data-only pushes have no notification part, so the bundle then holds a title and body
        // only if the data carries them.
        if (remoteMessage.getNotification() != null) {
            message.putString("title", remoteMessage.getNotification().getTitle());
            message.putString("body", remoteMessage.getNotification().getBody());
        }
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
            message.putString(entry.getKey(), entry.getValue());
        com.obvovel.gcs.NotificationService.onMessageReceived(message, this);
    }

    /**
     * Shows the push as a plain notification with a picture; the GCS notification service does
     * this and more.
     */
    private void showNotification(RemoteMessage remoteMessage) {
    try {
        Log.d(TAG, "NotificationService onMessageReceived");
        String messageTitle = "";
        String messageBody = "";
        String imageUrl = "";

        RemoteMessage.Notification notification= remoteMessage.getNotification();

        if (notification!=null){
            messageTitle = notification.getTitle();
            messageBody = notification.getBody();
        }

        // Data payload values take precedence over the notification fields
        if (remoteMessage.getData().size() > 0) {
            // Any non-empty data map replaces all three values even when keys are missing: data
            // holding only url sets title and body to null, although the notification part had
            // them.
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            messageTitle=  data.get("title");
            messageBody=  data.get("body");
            // imageUrl stays empty when there is no data and is null when the data has no url key.
            // Only null skips the download, and an empty string fails URL parsing, so neither case
            // gives a picture.
            imageUrl=  data.get("url");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, AppActivity.class);
        // If AppActivity is already in the task, the activities above it are cleared and that
        // instance is reused rather than recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Raw notification sound resource
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131558400");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "fs_channel";
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Channel settings apply only when the channel is first created: its name is the title
            // of the push that created it, and later pushes keep that name and sound.
            if(channel==null){
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(CHANNEL_ID, messageTitle, importance);
                channel.setSound(soundUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fs_channel");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);


        notificationBuilder.setContentTitle(messageTitle)
                .setSmallIcon(R.mipmap.ic_stat_onesignal_default)
                .setLargeIcon(bitmap)
                .setContentText(messageBody)
                .setDefaults( Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS )
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(soundUri);
        // On O and later the channel's high importance sets urgency, while older versions read the
        // priority set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if (imageUrl!=null){
            Bitmap imageBitmap = fetchImageForMessage(imageUrl);
            if(imageBitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap));
            }
        }

        // A fixed id of 0 means each new push replaces the one still shown.
        notificationManager.notify(0, notificationBuilder.build());
    } catch (Exception e) {
        // Any failure while building or posting is logged, and that push is not shown.
        Log.e(TAG, TAG + ".onMessageReceived error:" + e.getLocalizedMessage());
    }


    }

    private @Nullable
    Bitmap fetchImageForMessage(@NonNull final String imageUrl) {
        URL url;
        try {
            url = new URL(imageUrl);
        } catch (final MalformedURLException e) {
            Log.e(TAG, "Malformed image URL in Push Payload: " + e.getLocalizedMessage());
            return null;
        }

        // The download runs off the calling thread, and get below blocks until the result arrives.
        final AsyncTask<URL, Void, Bitmap> task = new AsyncTask<URL, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final URL... parameters) {
                try {
                    final URL url = parameters[0];
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();
                    // For error statuses getInputStream throws an IOException, which ends in a
                    // null bitmap.
                    Log.e(TAG, "Response Code:" + connection.getResponseCode());
                    Log.e(TAG, "Response Msg:" + connection.getResponseMessage());
                    final InputStream input = connection.getInputStream();
                    // decodeStream yields null when the bytes are not a decodable image, and the
                    // caller then shows no picture.
                    return BitmapFactory.decodeStream(input);
                } catch (final IOException e) {
                    Log.e(TAG, "IO Error loading Message image:" + e.getLocalizedMessage());
                    return null;
                }
            }
        }.execute(url);

        try {
            // A timeout, an interruption or a failure inside the task is caught below and treated
            // as no image.
            return task.get(5, TimeUnit.SECONDS);
        } catch (final Exception e) {
            Log.e(TAG, "Failed to wait for Message Image in RichPushNotificationExtender: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is logged and not passed on anywhere in this class.
        Log.d(TAG, "Refreshed token: " + token);
    }
}
