/* Stand-in for the emojicon widgets: the emoji keyboard. A grid of emoji as plain text and a
 * backspace key, built in code; taps go to the host activity's OnEmojiconClickListener and
 * OnEmojiconBackspaceListener. */
package com.belrorix.emoji;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorix.emoji.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconsFragment extends Fragment {

    public interface OnEmojiconBackspaceListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /** Smileys U+1F600..U+1F64F. */
    private static final int FIRST_EMOJI = 0x1F600;
    private static final int LAST_EMOJI = 0x1F64F;

    /**
     * @param useSystemDefault whether to draw emoji with the system font; they are always plain
     *                         text here, so it changes nothing
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putBoolean("useSystemDefaults", useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts the emoji in place of the edit text's selection (or at its cursor).
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        Editable text = editText.getText();
        if (start < 0) {
            text.append(emojicon.getEmoji());
        } else {
            text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
        }
    }

    /**
     * Deletes the selection, or the character (a whole emoji) before the cursor.
     */
    public static void backspace(EditText editText) {
        if (editText == null) {
            return;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        Editable text = editText.getText();
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            // Edits the text directly, removing one code point before the cursor, so a surrogate
            // pair such as U+1F600 goes as a whole; the emojicon library instead sends the
            // EditText a delete key event.
            text.delete(Character.offsetByCodePoints(text, start, -1), start);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        final List<Emojicon> emojicons = new ArrayList<Emojicon>();
        List<String> texts = new ArrayList<String>();
        // Only this one range of 80 smileys, in a single grid, while the library's keyboard pages
        // through several emoji categories and a recent-emoji tab.
        for (int codePoint = FIRST_EMOJI; codePoint <= LAST_EMOJI; codePoint++) {
            Emojicon emojicon = new Emojicon(new String(Character.toChars(codePoint)));
            emojicons.add(emojicon);
            texts.add(emojicon.getEmoji());
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof EmojiconListeners.OnEmojiconClickListener) {
                    ((EmojiconListeners.OnEmojiconClickListener) getActivity()).onEmojiconClicked(emojicons.get(position));
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button backspace = new Button(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceListener) {
                    ((OnEmojiconBackspaceListener) getActivity()).onEmojiconBackspaceClicked(v);
                }
            }
        });
        root.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        ((LinearLayout.LayoutParams) backspace.getLayoutParams()).gravity = Gravity.END;
        return root;
    }
}
