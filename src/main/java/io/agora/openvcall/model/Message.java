/*
 * Pairs a sender with message text; both are fixed at construction, so a list line never changes
 * once built.
 */
package io.agora.openvcall.model;

/**
 * One line of the in-call message list.
 */
public class Message {
    private final User mSender;
    private final String mContent;

    public Message(User sender, String content) {
        mSender = sender;
        mContent = content;
    }

    public User getSender() {
        return mSender;
    }

    public String getContent() {
        return mContent;
    }
}
