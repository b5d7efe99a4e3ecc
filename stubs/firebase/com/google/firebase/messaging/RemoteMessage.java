// Stand-in for Firebase Cloud Messaging's message class (firebase-messaging is not served by the
// registry here): a message with a target, an id, a data map and an optional notification part.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final String messageType;
    private final long sentTime;
    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(String from, String messageId, String messageType, long sentTime, Map<String, String> data, Notification notification) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = messageType;
        this.sentTime = sentTime;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() { return from; }
    public String getMessageId() { return messageId; }
    public String getMessageType() { return messageType; }
    public long getSentTime() { return sentTime; }
    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String tag;
        private final String title;
        private final String body;

        public Notification(String tag, String title, String body) {
            this.tag = tag;
            this.title = title;
            this.body = body;
        }

        public String getTag() { return tag; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();
        private String messageId;

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, messageId, null, System.currentTimeMillis(), data, null);
        }
    }
}
