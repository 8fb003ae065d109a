package com.neusoft.nmaf.im.ui.event;

/**
 * An event broadcast to the screens through UIEventManager, with its data.
 */
public class UIEvent extends BaseUIEvent {

    private UIEventType type;

    public UIEvent() {
    }

    public UIEvent(UIEventType type) {
        this.type = type;
    }

    public UIEventType getType() {
        return type;
    }

    public void setType(UIEventType type) {
        this.type = type;
    }
}
