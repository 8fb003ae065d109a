/* Stand-in for the emojicon widgets: the listener the host activity of an EmojiconsFragment implements. */
package com.belrorix.emoji;

import com.belrorix.emoji.emoji.Emojicon;

public final class EmojiconListeners {

    public interface OnEmojiconClickListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
