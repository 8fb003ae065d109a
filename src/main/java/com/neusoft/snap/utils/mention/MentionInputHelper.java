/*
 * Inserts a mention or a topic marker at the EditText cursor and moves the cursor past it. The
 * text is compared before and after insertion to see whether anything was added.
 */
package com.neusoft.snap.utils.mention;

import android.text.Editable;
import android.widget.EditText;

public class MentionInputHelper {
	public static void insertMention(EditText editText, int mentionType, String name) {
		int cursorLocation = editText.getSelectionStart();
		Editable editable = editText.getEditableText();
		String current = editText.getText().toString();
		if (1 == mentionType) {
			editable.insert(cursorLocation, "##");
		} else if (0 == mentionType) {
			String mention = name == null ? "" : "@" + name + " ";
			editable.insert(cursorLocation, mention);
		}
		// A null name inserts nothing, so this check keeps name.length() from being reached.
		if (!current.equals(editText.getText().toString())) {
			if (1 == mentionType) {
				editText.setSelection(cursorLocation + 1);
			} else if (0 == mentionType) {
				// For example, cursor 3 and name "Tom" insert "@Tom " and move the cursor to 3 + 3
				// + 2 = 8, just past the space; type 1 leaves the cursor between the two inserted
				// characters.
				editText.setSelection(cursorLocation + name.length() + 2);
			}
		}
	}
}
