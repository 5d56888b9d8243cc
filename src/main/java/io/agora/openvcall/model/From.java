/*
 * Identifies who sent a chat message by id, display name and avatar. The no-argument constructor
 * and the setters let fastjson build it, while the three-argument constructor sets all three
 * fields at once.
 */
package io.agora.openvcall.model;

/**
 * Sender of a chat message (fastjson bean).
 */
public class From {
    private String userId;
    private String displayName;
    private String avatar;

    public From() {
    }

    public From(String userId, String displayName, String avatar) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatar = avatar;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
