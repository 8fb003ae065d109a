package com.neusoft.snap.views;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.neusoft.snap.vo.SelectBaseVO;

/**
 * Marks an "@name" in an input box: it carries the mentioned contact and draws the name in its
 * own colour and size. Removing the text removes the span, and with it the mention.
 */
public class MentionSpan extends MetricAffectingSpan {

    private SelectBaseVO contact;
    private String mentionText;
    private int color;
    private float textSize;

    public SelectBaseVO getContact() {
        return contact;
    }

    public void setContact(SelectBaseVO contact) {
        this.contact = contact;
    }

    /**
     * The "@name" text the span covers.
     */
    public void setMentionText(String mentionText) {
        this.mentionText = mentionText;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Size in pixels; 0 keeps the text's own size.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
        paint.setColor(color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }
    }

    @Override
    public String toString() {
        return mentionText;
    }
}
