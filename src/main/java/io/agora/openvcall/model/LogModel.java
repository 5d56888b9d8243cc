package io.agora.openvcall.model;

/**
 * One call log entry sent to the server (fastjson bean): the record and user it belongs to, the
 * engine uid, a message and an optional JSON payload.
 */
public class LogModel {
    private String recordId;
    private String userId;
    private String uid;
    private String message;
    private String json;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
