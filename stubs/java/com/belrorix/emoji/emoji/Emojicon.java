/* Stand-in for the emojicon widgets: one emoji, kept as its text. */
package com.belrorix.emoji.emoji;

import java.io.Serializable;

public class Emojicon implements Serializable {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
