/*
 * Turns Chinese text into pinyin, either full lowercase syllables without tones or just the first
 * letter of each. Characters with no reading are copied unchanged, and the pinyin4j library
 * supplies the readings.
 */
package com.neusoft.snap.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

    /**
     * 汉字转拼音
     */
    public static String toPinyin(String input) {
        char[] chars = input.toCharArray();
        String[] pinyins = new String[chars.length];
        HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
        outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        outputFormat.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        outputFormat.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_V);
        String output = "";

        for (char ch : chars) {
            try {
                // Only characters in the basic CJK range are looked up; for "ab中1" the output is
                // "abzhong1". A polyphonic character takes its first listed reading, and ü is
                // written as v.
                if (Character.toString(ch).matches("[\\u4E00-\\u9FA5]+")) {

                    String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, outputFormat);
                    output += readings != null ? readings[0] : Character.toString(ch);

                } else {
                    output += Character.toString(ch);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
                // A format error stops the loop; the text converted so far is returned.
                break;
            }
        }
        return output;
    }

    /**
     * 汉字转拼音首字母
     */
    public static String toPinyinInitials(String input) {
        String output = "";
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // Every character is looked up, with no range check. Only the first letter of the
            // first reading is kept, so tone marks do not matter: "中国" gives "zg", and characters
            // with no reading such as "A" stay as they are.
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(ch);
            if (pinyins != null) {
                output += pinyins[0].charAt(0);
            } else {
                output += ch;
            }
        }
        return output;
    }
}
