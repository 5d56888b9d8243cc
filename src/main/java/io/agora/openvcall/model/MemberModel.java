/*
 * Mutable holder for one meeting member's profile, role, meeting identifiers and live call state.
 * It has a getter and setter for each field, with no validation or logic between them. String
 * fields start null, roleCode starts at 0 and isJoined at false. uid and audioStatus are boxed
 * Integers, so they stay null until set, and callers that unbox them must check first. Nothing is
 * synchronized, so instances shared across threads need outside coordination.
 */
package io.agora.openvcall.model;

public class MemberModel {
    /**
     * Leaves every field at its default, so the object can be built empty and then filled through
     * the setters.
     */
    public MemberModel() {
    }

    private String officeName;
    private String buName;
    /**
     * This is a String and is separate from the int roleCode below; no setter keeps the two in
     * step, so each must be written on its own.
     */
    private String roleCodes;
    private String email;
    private String avatar;
    private String empName;
    private String evaluateStatus;
    private String evaluateText;
    private String intStatus;
    private String memberId;
    private String participantUserCode;
    private String presenterUserCode;
    private String talkRoomId;
    private String type;
    private String userCode;
    private String userName;

    /**
     * A primitive, so it reads 0 rather than null when never set, and 0 cannot be told apart from
     * an explicit 0.
     */
    private int roleCode;

    /**
     * Exposed as the "joined" property through isJoined() and setJoined(); it reads false until
     * set.
     */
    private boolean isJoined;
    /**
     * Boxed, unlike roleCode, so it reads null until setUid is called.
     */
    private Integer uid;
    private Integer audioStatus;


    public String getOfficeName() {
        return officeName;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public String getBuName() {
        return buName;
    }

    public void setBuName(String buName) {
        this.buName = buName;
    }

    public String getRoleCodes() {
        return roleCodes;
    }

    public void setRoleCodes(String roleCodes) {
        this.roleCodes = roleCodes;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public String getEvaluateStatus() {
        return evaluateStatus;
    }

    public void setEvaluateStatus(String evaluateStatus) {
        this.evaluateStatus = evaluateStatus;
    }

    public String getEvaluateText() {
        return evaluateText;
    }

    public void setEvaluateText(String evaluateText) {
        this.evaluateText = evaluateText;
    }

    public String getIntStatus() {
        return intStatus;
    }

    public void setIntStatus(String intStatus) {
        this.intStatus = intStatus;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getParticipantUserCode() {
        return participantUserCode;
    }

    public void setParticipantUserCode(String participantUserCode) {
        this.participantUserCode = participantUserCode;
    }

    public String getPresenterUserCode() {
        return presenterUserCode;
    }

    public void setPresenterUserCode(String presenterUserCode) {
        this.presenterUserCode = presenterUserCode;
    }

    public String getTalkRoomId() {
        return talkRoomId;
    }

    public void setTalkRoomId(String talkRoomId) {
        this.talkRoomId = talkRoomId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(int roleCode) {
        this.roleCode = roleCode;
    }

    public boolean isJoined() {
        return isJoined;
    }

    public void setJoined(boolean joined) {
        isJoined = joined;
    }

    /**
     * Auto-unboxing this result into an int throws NullPointerException while uid is unset.
     */
    public Integer getUid() {
        return uid;
    }



    public void setUid(Integer uid) {
        this.uid = uid;
    }

    /**
     * Like getUid, this returns null until set, so unboxing it without a check can throw.
     */
    public Integer getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(Integer audioStatus) {
        this.audioStatus = audioStatus;
    }
}
