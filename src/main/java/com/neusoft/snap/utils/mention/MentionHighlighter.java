/*
 * Turns raw text into clickable display text: MentionParser splits it into LinkInfo items, their
 * texts are joined, and each link item gets a click span and a blue colour span.
 */
package com.neusoft.snap.utils.mention;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MentionHighlighter {
	public synchronized static void highlight(TextView textView, String text, LinkListener listener) {
		if (text == null) {
			return;
		}
		// 目标链接列表
		List<LinkInfo> linkInfoList = new ArrayList<LinkInfo>();
		
		linkInfoList = MentionParser.parseMentions(text);
		
		// 要显示的文字
		StringBuffer sb = new StringBuffer();
		// The shown string is rebuilt from the item texts, which carry resolved names rather than
		// ids, so the parser's offsets refer to this string and not to the input.
		for (LinkInfo linkInfo : linkInfoList) {
			sb.append(linkInfo.getText());
		}
		
		if (sb.length() != 0) {
			Spannable spanable = new SpannableString(sb.toString());
			
			for (LinkInfo item : linkInfoList) {
				if (item.getType() != 0) {
					// End offsets are inclusive, hence the +1 for the exclusive span end. The text
					// is set only when some item is a link, so input with no links leaves the
					// TextView unchanged.
					spanable.setSpan(new MentionClickHandler(item, listener), item.getStart(), item.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					spanable.setSpan(new ForegroundColorSpan(Color.BLUE), item.getStart(), item.getEnd() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					textView.setText(spanable);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
	}
}
