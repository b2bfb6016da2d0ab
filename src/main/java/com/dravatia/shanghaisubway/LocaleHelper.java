/*
 * Holds process-wide locale style flags and builds display strings from comma-separated fields.
 * The getters return false until setLocaleStyle runs. makeLineName reads the flags to choose
 * number-then-unit or unit-then-number order.
 */
package com.dravatia.shanghaisubway;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleHelper {
	static final boolean LOGV = false;
	private static boolean isChineseStyle = false;
	private static boolean isJapaneseStyle = false;
	private static boolean isKoreanStyle = false;
	
	/**
	 * The flags are static and shared by all callers. Until this runs all are false, and callers
	 * use the English names. Each call sets every flag from the current locale alone. Japanese
	 * sets both isChineseStyle and isJapaneseStyle.
	 */
	public static void setLocaleStyle() {
		Locale locale = Locale.getDefault();
		
		if( isLocaleJa(locale) || isLocaleZhCN(locale) ){
			isChineseStyle = true;
			isKoreanStyle = false;
			
			if (isLocaleJa(locale)) {
				isJapaneseStyle = true;
			} else {
				isJapaneseStyle = false;
			}
		} else if( isLocaleKo(locale) ) {
			isChineseStyle = false;
			isJapaneseStyle = false;
			isKoreanStyle = true;
		} else {
			isChineseStyle = false;
			isJapaneseStyle = false;
			isKoreanStyle = false;
		}
	}
	
	public static boolean isChineseStyle() {
		return isChineseStyle;
	}
	
	public static boolean isJapaneseStyle() {
		return isJapaneseStyle;
	}

	public static boolean isKoreanStyle() {
		return isKoreanStyle;
	}

	private static boolean isLocaleJa(Locale loc) {
		String language = loc.getLanguage();

		// compare only the two-letter language code
		char[] b = new char[2];
		language.getChars(0, 2, b, 0);
		
		String result = new String(b);
		
		if( result.equals(Locale.JAPANESE.toString()) ) {
			return true;
		}
		
		return false;
	}
	
	private static boolean isLocaleZhCN(Locale loc) {
		// Needs an exact match with zh_CN or bare zh; other Chinese locales such as zh_TW fall to
		// the English default.
		if( loc.equals(Locale.CHINA) || loc.equals(Locale.CHINESE) ){
			return true;
		}
		
		return false;
	}
	
	private static boolean isLocaleKo(Locale loc) {
		// Only an exact ko_KR matches; a bare ko locale gets English names.
		if( loc.equals(Locale.KOREA) ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * str holds comma-separated line numbers; a token that is not an integer throws
	 * NumberFormatException. "2,10" gives 2+unit, 10+unit in Chinese or Korean style and unit 2,
	 * unit 10 otherwise; "0" gives the maglev string.
	 */
	public static CharSequence makeLineName(Context context, final String str) {
		Resources res = context.getResources();
		
    	String lineName = "";

		StringTokenizer st = new StringTokenizer(str, ",");
        
        String lineNumber = "";
    	
        while (st.hasMoreTokens()) {
        	lineNumber = st.nextToken();
        	
        	// line number 0 stands for the maglev
        	if( Integer.parseInt(lineNumber) == 0 ){
        		lineName += res.getString(R.string.map_maglev);
        	} else {
	        	if( isChineseStyle() ){
	    			lineName += lineNumber;
	    			lineName += res.getString(R.string.map_line_unit);
	    		} else if( isKoreanStyle() ) {
	    			lineName += lineNumber;
	    			lineName += res.getString(R.string.map_line_unit);
	    		} else {
	    			lineName += res.getString(R.string.map_line_unit);
	    			lineName += " ";
	    			lineName += lineNumber;
	    		}
        	}
    		
    		// countTokens counts only the tokens still left, so ", " follows every line except the
    		// last.
    		if( st.countTokens() >= 1 ){
    			lineName += ", ";
    		}
        }
		
		return lineName;
	}
	
	/**
	 * Only the first comma-separated token is used, after the title and a space; "x,y" yields the
	 * title plus " x". An empty str makes nextToken throw NoSuchElementException.
	 */
	public static String makeFirstTrainName(Context context, final String str) {
		Resources res = context.getResources();
		
		StringTokenizer st = new StringTokenizer(str, ",");
        String firstTrain = st.nextToken();
		firstTrain = res.getString(R.string.first_train_title) + " " + firstTrain;
		
		return firstTrain;
	}
	
	/**
	 * Same rule as makeFirstTrainName, using the last-train title.
	 */
	public static String makeLastTrainName(Context context, final String str) {
		Resources res = context.getResources();
		
		StringTokenizer st = new StringTokenizer(str, ",");
        String lastTrain = st.nextToken();
		lastTrain = res.getString(R.string.last_train_title) + " " + lastTrain;
		
		return lastTrain;
	}
}
