package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase Cloud Messaging's push (see FirebaseMessagingService): its data and, if it has one, its notification. */
public class RemoteMessage
{
    public static class Notification
    {
        private final String title;
        private final String body;

        Notification(String title, String body)
        {
            this.title = title;
            this.body = body;
        }

        public String getTitle()
        {
            return title;
        }

        public String getBody()
        {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    /** A push with this data and, when the title or body is given, a notification. */
    public RemoteMessage(Map<String, String> data, String title, String body)
    {
        this.data = data;
        this.notification = title != null || body != null ? new Notification(title, body) : null;
    }

    public Map<String, String> getData()
    {
        return data;
    }

    public Notification getNotification()
    {
        return notification;
    }
}
