/*
 * Mutable holder grouping a type string, a From sender and an ImMessage body. Each field stays
 * null until its setter runs, and no accessor checks values.
 */
package io.agora.openvcall.model;

public class RtmModel {
    private String rtm_type;
    private From from;
    private ImMessage message;

    public String getRtm_type() {
        return rtm_type;
    }

    public void setRtm_type(String rtm_type) {
        this.rtm_type = rtm_type;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public ImMessage getMessage() {
        return message;
    }

    public void setMessage(ImMessage message) {
        this.message = message;
    }
}
