package io.agora.openvcall.model;

/**
 * Name and avatar of a meeting participant, keyed by uid in the screens.
 */
public class UserInfoData {
    private final String userId;
    private final String userName;
    private final String userAvatar;

    public UserInfoData(String userId, String userName, String userAvatar) {
        this.userId = userId;
        this.userName = userName;
        this.userAvatar = userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }
}
