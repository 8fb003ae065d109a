package com.neusoft.snap.utils.mention;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A tappable mention or topic. It draws without the link underline; its colour comes from the
 * colour span laid over the same range.
 */
public abstract class MentionClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
