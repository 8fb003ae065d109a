package com.neusoft.saca.cloudpush.sdk.service.aidl;

/**
 * An upstream message handed to ICloudPushService.sendMessage.
 */
public class Message {
}
