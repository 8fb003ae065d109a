/*
 * Provides static string and date helpers: null-tolerant comparison and blank checks,
 * literal-separator splitting and joining, lenient number parsing, human-readable file sizes, and
 * relative-time labels. Date parsing and formatting use per-thread SimpleDateFormat instances with
 * the patterns "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd". formatRelativeTime depends on
 * parseDateTime, the default calendar and time zone, and the application context for one localized
 * string.
 */
package com.neusoft.nmaf.util;

import android.content.Context;

import com.artnchina.njwl.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {
	
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance through
	 * ThreadLocal instead of sharing one.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		       protected SimpleDateFormat initialValue() {
		           return createFormat();
		       };

		       protected SimpleDateFormat createFormat() {
		           return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		       }
		   };
	
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		       protected SimpleDateFormat initialValue() {
		           return createFormat();
		       };

		       protected SimpleDateFormat createFormat() {
		           return new SimpleDateFormat("yyyy-MM-dd");
		       }
		   };
		   
	/**
	 * Two nulls compare equal; one null and one non-null never do.
	 */
	public static boolean isEqual(String v1,String v2){
		return v1 == v2 || (v1!=null && v1.equals(v2));
	}
	
	
	/**
	 * Splits on the separator as literal text, not a regex, and keeps empty pieces: "a,,b" with
	 * "," gives ["a","","b"], and a trailing separator adds a trailing "". A null argument returns
	 * null.
	 */
	public static String[] splitString(String source,String seperator){
		if(source == null || seperator == null){
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		int index ;
		while ((index = source.indexOf(seperator)) != -1){
			result.add(source.substring(0,index));
			source = source.substring(index + seperator.length());
		}
		result.add(source);
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Returns null when the text does not match "yyyy-MM-dd HH:mm:ss".
	 */
	public static Date parseDateTime(String sdate){
		Date date = null;
		try {
			date = DATE_TIME_FORMAT.get().parse(sdate);
		} catch (ParseException ignored) {
		}
		return date;
	}
	
	/**
	 * Returns "" for unparsable input. Same calendar day gives whole hours ago; under an hour it
	 * gives minutes, clamped to at least 1, and exactly 1 uses the "just a moment ago" resource.
	 * Otherwise local day numbers are compared: one day gives 昨天, two gives 前天, and more gives
	 * "MM月dd日". A future date on another day yields a negative count and stays "".
	 */
	public static String formatRelativeTime(String sdate){
		Context context=SnapApplication.appContext;
		String result = "";
		long day = 0;
		int h=0;
		int m=0;
		Date date=parseDateTime(sdate);
		if(date==null){
			return result;
		}
		Calendar ca = Calendar.getInstance();
		String current=DATE_FORMAT.get().format(ca.getTime());
		String target=DATE_FORMAT.get().format(date);
		if (current.equals(target)) {
			// Integer division truncates, so 59 minutes gives h = 0 and falls through to the
			// minute branch.
			h = (int) ((ca.getTimeInMillis() - date.getTime()) / (1000 * 3600));
			if (h == 0) {
				m = (int) Math.max((ca.getTimeInMillis() - date.getTime()) / (1000 * 60), 1);
				if (m == 1) {
					result = context.getString(R.string.just_moment_ago);
				} else {
					result = m + "分钟前";
				}
			} else {
				result = h + "小时前";
			}
		} else {
		   // difference in whole days since the epoch
		   day = ((date.getTime() + ca.getTimeZone().getOffset(date.getTime())) / (1000 * 60 * 60 * 24));
		   // Adding each instant's zone offset before dividing by 86,400,000 turns it into a local
		   // day number; for example 23:30 yesterday against 00:10 today differ by 1 even though
		   // only 40 minutes passed.
		   int days=(int)((ca.getTimeInMillis() + ca.getTimeZone().getOffset(ca.getTimeInMillis())) / (1000 * 60 * 60 * 24)-day);
		   if(days==0){
				h = (int) ((ca.getTimeInMillis() - date.getTime()) / (1000 * 3600));
				if (h == 0) {
					m = (int) Math.max((ca.getTimeInMillis() - date.getTime()) / (1000 * 60), 1);
					if (m == 1) {
						result = context.getString(R.string.just_moment_ago);
					} else {
						result = m + "分钟前";
					}
				} else {
					result = h + "小时前";
				}
		   }else if(days==1){
			   result="昨天";
		   }else if(days==2){
			   result="前天";
		   }else if(days>2){
			   result=DateUtils.formatTime(date, "MM月dd日");
		   }
		}
		return result;
	}
	
	/**
	 * Only space, tab, CR and LF count as blank; other whitespace, such as a non-breaking space,
	 * makes the string non-blank.
	 */
	public static boolean isBlank(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ' ' && str.charAt(i) != '\t' && str.charAt(i) != '\r' && str.charAt(i) != '\n') {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
	
	public static String defaultIfBlank(String str, String defaultStr) {
		return isBlank(str) ? defaultStr : str;
	}
	
	/**
	 * Any failure, including a null or malformed string, leaves the default in place.
	 */
	public static double parseDoubleOr(String str, double defaultValue) {
		double value = defaultValue;
		try {
			value = Double.parseDouble(str);
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Returns 0 for null, non-numeric or out-of-range input, so a 0 result cannot be told apart
	 * from a literal "0".
	 */
	public static long parseLongSafe(String num) {
		long value = 0;
		try {
			value = Long.parseLong(num);
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Both sides are trimmed and uppercased before comparing; two nulls are equal and a single
	 * null is not.
	 */
	public static boolean equalsIgnoreCase(String str1, String str2) {
		return str1 == str2
				? true
				: (str1 == null || str2 == null) ? false : str1.trim().toUpperCase().equals(str2.trim().toUpperCase());
	}

	/**
	 * Picks the unit by 1024-based thresholds and always shows two decimals, e.g. 1536 gives
	 * "1.50KB" and 500 gives "500.00B". A size of exactly 0 gives "0B".
	 */
	public static String formatFileSize(long lSize){
		DecimalFormat df = new DecimalFormat("#.00"); 
		String fileSizeString = ""; 
		if (lSize == 0) { 
			fileSizeString = "0B"; 
		} else if (lSize < 1024) { 
			fileSizeString = df.format((double) lSize) + "B"; 
		} else if (lSize < 1048576) { 
			fileSizeString = df.format((double) lSize / 1024) + "KB"; 
		} else if (lSize < 1073741824) { 
			fileSizeString = df.format((double) lSize / 1048576) + "MB"; 
		} else { 
			fileSizeString = df.format((double) lSize / 1073741824) + "GB"; 
		} 
		return fileSizeString; 
	}
	
	/**
	 * Appends the separator after every element and then cuts the last one off by its length, e.g.
	 * ["a","b"] with ", " gives "a, b". A null or empty collection returns defaultValue.
	 */
	public static String joinWithSeparator(Collection<String> strs, String seperator, String defaultValue) {
		if (strs == null || strs.size() == 0)
			return defaultValue;
		StringBuffer result = new StringBuffer();
		for (String str : strs) {
			result.append(str).append(seperator);
		}
		if (result.length() > 0) {
			result.delete(result.length() - seperator.length(), result.length());
		}
		return result.toString();
	}
	
	public static List<String> wrapEach(Collection<String> strs, String prefix, String postfix) {
		List<String> result = new ArrayList<String>();
		if (strs == null || strs.size() == 0) {
			return result;
		}
		// A null prefix or postfix is treated as empty instead of being concatenated as "null".
		prefix = prefix == null ? "" : prefix;
		postfix = postfix == null ? "" : postfix;
		for (String str : strs) {
			result.add(prefix + str + postfix);
		}
		return result;
	}
	
	/**
	 * Splits by regex and keeps only non-blank pieces, e.g. "a,,b, " on "," gives ["a","b"].
	 */
	public static List<String> splitNonBlank(String str, String regex) {
		String[] strs = new String[0];
		List<String> result = new ArrayList<String>();
		if (isBlank(str))
			return result;
		String[] tmps = str.split(regex);
		if (tmps != null && tmps.length > 0) {
			for (String tmp : tmps) {
				if (StringUtils.isNotBlank(tmp)) {
					boolean isBlank = true;
					// strs is the empty array created above, so this loop never runs and duplicate
					// pieces are all kept.
					if (strs != null && strs.length > 0) {
						for (String strTmp : strs) {
							if (StringUtils.isEqual(strTmp, tmp)) {
								isBlank = false;
								break;
							}
						}
					}
					if (isBlank && !StringUtils.isEqual(tmp, "")) {
						result.add(tmp);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A null source gives false.
	 */
	public static boolean startsWithSafe(String source, String prefix) {
		if (source == null) {
			return false;
		}
		return source.startsWith(prefix) ? true : false;
	}
	
	/**
	 * Both sides are lowercased and either null gives false.
	 */
	public static boolean startsWithIgnoreCase(String source, String prefix) {
		return source != null && prefix != null && source.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/**
	 * Returns the first character as a one-character string, or the default for null or empty
	 * input.
	 */
	public static String firstCharOrDefault(String source, String defaultReturn) {
		if (source == null || source.length() < 1) {
			return defaultReturn;
		}
		return source.substring(0, 1);
	}
}
