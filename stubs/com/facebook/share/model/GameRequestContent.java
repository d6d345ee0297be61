package com.facebook.share.model;

import java.util.List;

/** Stand-in for the Facebook SDK's game request (see com.facebook.FacebookSdk). */
public class GameRequestContent
{
    /**
     * Only SEND and ASKFOR here; the SDK's enum also has TURN.
     */
    public enum ActionType
    {
        SEND,
        ASKFOR
    }

    /**
     * Public fields stand in here for the SDK's getters, such as getTitle().
     */
    public final String title;
    public final String message;
    public final String data;
    public final String objectId;
    public final List<String> recipients;
    public final ActionType actionType;

    private GameRequestContent(Builder builder)
    {
        title = builder.title;
        message = builder.message;
        data = builder.data;
        objectId = builder.objectId;
        recipients = builder.recipients;
        actionType = builder.actionType;
    }

    public static class Builder
    {
        private String title;
        private String message;
        private String data;
        private String objectId;
        private List<String> recipients;
        private ActionType actionType;

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        public Builder setData(String data)
        {
            this.data = data;
            return this;
        }

        public Builder setObjectId(String objectId)
        {
            this.objectId = objectId;
            return this;
        }

        public Builder setRecipients(List<String> recipients)
        {
            this.recipients = recipients;
            return this;
        }

        public Builder setActionType(ActionType actionType)
        {
            this.actionType = actionType;
            return this;
        }

        public GameRequestContent build()
        {
            return new GameRequestContent(this);
        }
    }
}
