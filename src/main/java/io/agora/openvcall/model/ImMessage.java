/*
 * Holds one chat message as a mutable bean. The empty constructor with the setters serves JSON
 * binding, and the three-argument constructor fills every field at once for a message built
 * locally.
 */
package io.agora.openvcall.model;

/**
 * A chat message: content, send time ("yyyy-MM-dd HH:mm:ss") and type "text", "file" or "image"
 * (fastjson bean).
 */
public class ImMessage {
    private ImContent content;
    private String sendTime;
    private String type;

    public ImMessage() {
    }

    /**
     * Stores the arguments as given, without checking sendTime's format or type's value.
     */
    public ImMessage(ImContent content, String sendTime, String type) {
        this.content = content;
        this.sendTime = sendTime;
        this.type = type;
    }

    public ImContent getContent() {
        return content;
    }

    public void setContent(ImContent content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
