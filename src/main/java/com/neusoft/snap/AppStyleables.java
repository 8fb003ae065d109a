package com.neusoft.snap;

import com.artnchina.njwl.R;

/**
 * Attribute sets of the app's custom views, for obtainStyledAttributes. The views read the values
 * by index, so each array keeps the order noted on it.
 */
public class AppStyleables {

    public static class CommonHeadAttrs {

        /** 0 title, 1 show the middle number, 2 show the right text. */
        public static final int[] CommonHead = {
                R.attr.headTitle, R.attr.headShowMidNum, R.attr.headShowRightTxt};

        /** 0 left label text, 1 background colour. */
        public static final int[] PingAnItemView = {
                R.attr.itemLeftTxt, R.attr.itemBgColor};

        /** 0 arrow side, 1 corner radius, 2 fill colour, 3 arrow height, 4 arrow offset, 5 arrow width. */
        public static final int[] BubbleImageView = {
                R.attr.bubbleSide, R.attr.bubbleRadius, R.attr.bubbleFillColor,
                R.attr.bubbleArrowHeight, R.attr.bubbleArrowOffset, R.attr.bubbleArrowWidth};
    }
}
