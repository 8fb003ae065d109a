package com.neusoft.snap.vo;

/**
 * The user's message settings: new-message notification, sound, vibration, and voice playback through the speaker.
 */
public class PersonalSettingVO {
    // Everything is on until the user or the server settings turn it off.
    private boolean acceptNewMsgNotification = true;
    private boolean acceptNewMsgSound = true;
    private boolean acceptNewMsgVibrate = true;
    private boolean modeVoicePlaySpaker = true;

    public boolean isAcceptNewMsgNotification() {
        return acceptNewMsgNotification;
    }

    public void setAcceptNewMsgNotification(boolean acceptNewMsgNotification) {
        this.acceptNewMsgNotification = acceptNewMsgNotification;
    }

    public boolean isAcceptNewMsgSound() {
        return acceptNewMsgSound;
    }

    public void setAcceptNewMsgSound(boolean acceptNewMsgSound) {
        this.acceptNewMsgSound = acceptNewMsgSound;
    }

    public boolean isAcceptNewMsgVibrate() {
        return acceptNewMsgVibrate;
    }

    public void setAcceptNewMsgVibrate(boolean acceptNewMsgVibrate) {
        this.acceptNewMsgVibrate = acceptNewMsgVibrate;
    }

    public boolean isModeVoicePlaySpaker() {
        return modeVoicePlaySpaker;
    }

    public void setModeVoicePlaySpaker(boolean modeVoicePlaySpaker) {
        this.modeVoicePlaySpaker = modeVoicePlaySpaker;
    }
}
