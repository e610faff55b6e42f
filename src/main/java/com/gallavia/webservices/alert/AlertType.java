/*
 * Defines the flags that drive alert routing: whether a type raises a notification, bumps a
 * counter named after its key, counts as a chat message and is forwarded to an open chat, plus the
 * action tied to it. NormalAlertType supplies the built-in types from fixed constructor arguments.
 * AlertManager looks up other implementations, such as PSC.Type, alongside them through the same
 * interface.
 */
package com.gallavia.webservices.alert;

public interface AlertType
{
    public enum AlertAction
    {
        VIEW_PROFILE,
        CHAT_WITH
    }

    public enum NormalAlertType implements AlertType
    {
        /**
         * Constructor flags in order are notification, counter update, chat message and appears in
         * chat; for example, VISITOR only notifies and bumps its counter, while CHAT_STATE only
         * reaches the open chat.
         */
        CONNECTION("online", true, false, false, false, AlertAction.VIEW_PROFILE),
        PICTURE_LIKE("picture-like", true, false, true, true, AlertAction.CHAT_WITH),
        KISS("kiss", true, false, true, true, AlertAction.CHAT_WITH),
        VISITOR("visit", true, true, false, false, AlertAction.VIEW_PROFILE),
        PICTURE_AUTH("picture-authorization", true, false, true, true, AlertAction.CHAT_WITH),
        MESSAGE_READ("messageread", true, false, false, false, AlertAction.CHAT_WITH),
        CHAT_MESSAGE("message", true, false, true, false, AlertAction.CHAT_WITH),
        TEXT_CHAT_MESSAGE("", false, false, true, true, AlertAction.CHAT_WITH),
        CHAT_STATE("chat_state", false, false, false, true, AlertAction.CHAT_WITH);

        /**
         * Package-private and set only by the constructor, so each constant's routing is fixed.
         */
        String mKey;
        boolean mIsNotification;
        boolean mIsCounterUpdate;
        boolean mIsChatMessage;
        boolean mAppearInChat;
        AlertAction mAlertAction;

        NormalAlertType(String key, boolean isNotification, boolean isCounterUpdate, boolean isChatMessage, boolean appearInChat, AlertAction alertAction)
        {
            mKey = key;
            mIsNotification = isNotification;
            mIsCounterUpdate = isCounterUpdate;
            mIsChatMessage = isChatMessage;
            mAppearInChat = appearInChat;
            mAlertAction = alertAction;
        }

        /**
         * Matches case-insensitively in declaration order and returns the first hit, or null for
         * an unknown or null value.
         */
        public static NormalAlertType getType(String value)
        {
            NormalAlertType[] types = values();
            for (NormalAlertType type : types)
            {
                if (type.mKey != null && type.mKey.equalsIgnoreCase(value))
                {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String getKey()
        {
            return mKey;
        }

        @Override
        public boolean isNotification()
        {
            return mIsNotification;
        }

        @Override
        public boolean isCounterUpdate()
        {
            return mIsCounterUpdate;
        }

        @Override
        public boolean isChatMessage()
        {
            return mIsChatMessage;
        }

        @Override
        public boolean appearInChat()
        {
            return mAppearInChat;
        }

        @Override
        public AlertAction getAlertAction()
        {
            return mAlertAction;
        }
    }

    String getKey();

    boolean isNotification();

    boolean isCounterUpdate();

    boolean isChatMessage();

    boolean appearInChat();

    AlertAction getAlertAction();
}
