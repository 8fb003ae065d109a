/*
 * Wire codes for message types; valueOf(int) maps a code back to its constant.
 */
package com.neusoft.saca.cloudpush.sdk.message;

public enum MessageType {
    /** 通知类消息 */
    NOTIFICATION(1),

    /** 指令类消息 */
    COMMAND(2),

    /** 确认消息类消息 */
    CONFIRM(4),

    /** 自定义消息（延伸类） */
    USERDEF(3),

    /**
     * Codes 65 and above are the types for which CloudPushMessage.getContentObj parses content.
     */
    WEBLINK(65),
    
    IMAGE(66),
    
    AUDIO(67),

    VIDEO(68),
    
    FILE(69),
    
    LOCATION(70),

    TXT(71);
    
    private int value = 0;

    private MessageType(int value) {
        this.value = value;
    }

    /**
     * Unknown codes fall back to NOTIFICATION, so valueOf(5) returns NOTIFICATION. Declaration
     * order differs from code order, so ordinal() is not the code.
     */
    public static MessageType valueOf(int value) {
        switch (value) {

        case 1:
            return NOTIFICATION;
        case 2:
            return COMMAND;
        case 65:
            return WEBLINK;

        case 3:
            return USERDEF;
            
        case 4:
            return CONFIRM;
        case 66:
            return IMAGE;

        case 67:
            return AUDIO;
        case 68:
            return VIDEO;
        case 69:
            return FILE;
        case 70:
            return LOCATION;
        case 71:
            return TXT;
        default:
            return NOTIFICATION;
        }
    }

    public int value() {
        return this.value;
    }
    
    
}
