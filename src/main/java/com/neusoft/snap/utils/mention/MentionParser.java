/*
 * Splits text into plain, mention and topic pieces and turns them into LinkInfo records carrying
 * display text, offsets and a type. splitMentions runs a three-state scanner in which each state
 * has its own terminator set. parseMentions then replaces resolvable user ids with names through
 * MentionUtil, assigns consecutive inclusive offsets over the resulting display text, and demotes
 * unresolved mentions to plain text.
 */
package com.neusoft.snap.utils.mention;

import java.util.ArrayList;
import java.util.List;

public class MentionParser {
	
	/**
	 * Terminator set used inside a topic; it is much shorter than the other two sets, so a topic
	 * keeps characters that would end a mention or a plain run.
	 */
	public static char[] splitChars = new char[]{
		0x0020, 0x3000
	};
	
	/**
	 * Terminator set used inside a mention; it lacks two entries that defaultEndChars has, so
	 * those characters stay part of a user id.
	 */
	public static char[] mentionEndChars = new char[] {
		0x0020, 0x3000, 0x002C, 0x002F, 0x003C, 0x003E, 0x003F, 0x003B,
		0x0027, 0x003A, 0x0022, 0x005B, 0x005D, 0x007B, 0x007D, 0x007C,
		0x005C, 0x0060, 0x007E, 0x0021, 0x0024, 0x0025, 0x005E, 0x0026,
		0x002A, 0x0028, 0x0029, 0x002B, 0x002D, 0x003D, 0x3002, 0xFF01,
		0x2018, 0x2019, 0x3010, 0x3011, 0xFF5B, 0xFF5D, 0x3001, 0xFF0C,
		0xFF1F, 0xFF1A, 0xFF08, 0xFF09, 0x2014, 0x201C, 0x201D, 0x00D7,
		0xFF05, 0xFFE5, 0xFF03, 0xFF20, 0xFF0E, 0xFF07, 0xFF02, 0xFF3C,
		0xFF5C, 0xFFE3, 0xFF40, 0xFF04, 0xFF3E, 0xFF06, 0xFF0A
	};
	
	public static char[] defaultEndChars = new char[] {
		0x0020, 0x3000, 0x002C, 0x002E, 0x002F, 0x003C, 0x003E, 0x003F, 0x003B,
		0x0027, 0x003A, 0x0022, 0x005B, 0x005D, 0x007B, 0x007D, 0x007C,
		0x005C, 0x0060, 0x007E, 0x0021, 0x0024, 0x0025, 0x005E, 0x0026,
		0x002A, 0x0028, 0x0029, 0x005F, 0x002B, 0x002D, 0x003D, 0x3002, 0xFF01,
		0x2018, 0x2019, 0x3010, 0x3011, 0xFF5B, 0xFF5D, 0x3001, 0xFF0C,
		0xFF1F, 0xFF1A, 0xFF08, 0xFF09, 0x2014, 0x201C, 0x201D, 0x00D7,
		0xFF05, 0xFFE5, 0xFF03, 0xFF20, 0xFF0E, 0xFF07, 0xFF02, 0xFF3C,
		0xFF5C, 0xFFE3, 0xFF40, 0xFF04, 0xFF3E, 0xFF06, 0xFF0A
	};

	
	/**
	 * 将文本切分为普通文字、提到的人（以 @ 开头）和话题（以 # 包围）的片段。
	 * 状态 0 为普通文字，1 为提到的人，2 为话题，每种状态使用各自的结束字符。
	 */
	public static List<String> splitMentions(String text) {
		List<String> items = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		int state = 0;
		// Each character is tested against the terminator set chosen by the state left after the
		// previous character.
		for (int i = 0; i < text.length(); i++) {
			char[] endChars = new char[]{};
			if (1 == state) {
				endChars = mentionEndChars;
			} else if (2 == state) {
				endChars = splitChars;
			} else if (0 == state) {
				endChars = defaultEndChars;
			}
			if (0x0040 == text.charAt(i)) {
				if (sb.length() == 0) {
					sb.append(text.charAt(i));
					state = 1;
				} else {
					items.add(sb.toString());
					sb.replace(0, sb.length(), "");
					sb.append(text.charAt(i));
					state = 1;
				}
			} else if (0x0023 == text.charAt(i)) {
				// An empty buffer opens a topic, and a one-character buffer is flushed before one
				// opens. With a longer buffer, a topic in progress is closed and keeps both
				// delimiters in its item; any other buffer is flushed and a new topic starts.
				if (sb.length() == 0) {
					sb.append(text.charAt(i));
					state = 2;
				} else if (sb.length() == 1){
					items.add(sb.toString());
					sb.replace(0, sb.length(), "");
					sb.append(text.charAt(i));
					state = 2;
				} else {
					if (state == 2) {
						sb.append(text.charAt(i));
						items.add(sb.toString());
						sb.replace(0, sb.length(), "");
						state = 0;
					} else {
						items.add(sb.toString());
						sb.replace(0, sb.length(), "");
						sb.append(text.charAt(i));
						state = 2;
					}
				}
			} else if (containsChar(text.charAt(i), endChars)) {
				// A terminator ends the current item and begins the next plain item with itself.
				// No character is dropped, so joining the items reproduces the input.
				items.add(sb.toString());
				sb.replace(0, sb.length(), "");
				sb.append(text.charAt(i));
				state = 0;
			} else {
				sb.append(text.charAt(i));
			}
		}
		// Flushes the last item. The text must be non-null, because text.length() is read before
		// this point.
		if (sb.length() != 0) {
			items.add(sb.toString());
		}
		return items;
	}
	
	public static boolean containsChar(char c, char[] array) {
		boolean isContains = false;
		for (char item : array) {
			if (item == c) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	
	/**
	 * 返回提及列表
	 */
	public static List<LinkInfo> parseMentions(String text) {
		List<String> splitedMentions = splitMentions(text);
		List<LinkInfo> linkInfoList = new ArrayList<LinkInfo>();
		int start = 0;
		for (String mention : splitedMentions) {
			LinkInfo linkInfo = new LinkInfo();
			int end;
			
			// 起初如果是该item是提到人，进行转化和合适的截取，否则不做处理
			if (1 == mentionType(mention)) {
				linkInfo.setText(MentionUtil.normalizeMention(mention));
				linkInfo.setUserId(MentionUtil.dropFirstChar(mention));
				// Offsets follow the display text. For items "ab" and "@u1", where u1 resolves to
				// "Tom", "ab" spans 0..1 and "@Tom" spans 2..5, its length of 4 minus one.
				end = start + MentionUtil.normalizeMention(mention).length() - 1;
			} else {
				linkInfo.setText(mention);
				linkInfo.setTopic(TopicUtil.extractInnerText(mention));
				end = start + mention.length() - 1;
			}
			linkInfo.setStart(start);
			start = end + 1;
			linkInfo.setEnd(end);
			linkInfo.setType(mentionType(mention));
			if (mentionType(mention) == 1) {
				// When no name is found, normalizeMention returns the mention unchanged, which
				// equals "@" plus the id, so the item becomes type 0, plain text.
				if (MentionUtil.normalizeMention(mention).equals("@" + MentionUtil.dropFirstChar(mention))) {
					linkInfo.setType(0);
				} else {
					linkInfo.setType(mentionType(mention));
				}
			} else {
				linkInfo.setType(mentionType(mention));
			}
			linkInfoList.add(linkInfo);
		}
		return linkInfoList;
	}
	
	public static int mentionType(String text) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		// A lone "@" or "##" is too short and counts as plain text.
		if (text.charAt(0) == '@' && text.length() > 1) {
			return 1;
		}
		if (text.charAt(0) == '#' && text.length() > 2 && text.charAt(text.length() - 1) == '#') {
			return 2;
		}
		return 0;
	}

}
