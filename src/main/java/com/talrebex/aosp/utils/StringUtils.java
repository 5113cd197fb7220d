package com.talrebex.aosp.utils;

public class StringUtils {
	
	/**
	 * <p>Checks if a CharSequence is empty (""), null or whitespace only.</p>
	 *
	 * <p>Whitespace is defined by {@link Character#isWhitespace(char)}.</p>
	 *
	 * <pre>
	 * StringUtils.isBlank(null)      = true
	 * StringUtils.isBlank("")        = true
	 * StringUtils.isBlank(" ")       = true
	 * StringUtils.isBlank("bob")     = false
	 * StringUtils.isBlank("  bob  ") = false
	 * </pre>
	 * 
	 * @param cs  the CharSequence to check, may be null
	 * @return {@code true} if the CharSequence is null, empty or whitespace only
	 */
	public static boolean isBlank(CharSequence cs) {
	    int strLen;
	    if (cs == null || (strLen = cs.length()) == 0) {
	        return true;
	    }
	    for (int i = 0; i < strLen; i++) {
	        if (Character.isWhitespace(cs.charAt(i)) == false) {
	            return false;
	        }
	    }
	    return true;
	}

    /**
     * <p>
     * Checks if a CharSequence is not empty (""), not null and not whitespace only.
     * </p>
     */
    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }
    
    /**
     * 将输入的字符串根据num长度在每num个字符后面加<br/> 标签
     */
    public static String addCharBr(String sourceStr, int num) {
        // A null sourceStr throws here. Strings no longer than num need no break.
        if (sourceStr.length() <= num) {
            return sourceStr;
        }
        StringBuffer buffer = new StringBuffer();
        char[] ch = sourceStr.toCharArray();
        // Counting from 1 puts a break after every num-th character, e.g. "abcdefg" with num 3
        // gives "abc<br />def<br />g". A num of zero throws ArithmeticException in the modulo.
        int count = 1;
        for (char c : ch) {
            if (count % num != 0) {
                buffer.append(c);
            } else {
                buffer.append(c).append("<br />");
            }
            count++;
        }
        return buffer.toString();
    }

    /**
     * Like addCharBr, but also appends spaceNum "&nbsp;" after each break;
     * strings of up to 14 characters are returned unchanged.
     */
    public static String addCharBr(String sourceStr, int num, int spaceNum) {
        // The 14-character cutoff does not depend on num.
        if (sourceStr.length() <= 14) {
            return sourceStr;
        }
        StringBuffer buffer = new StringBuffer();
        char[] ch = sourceStr.toCharArray();
        int count = 1;
        for (char c : ch) {
            if (count % num != 0) {
                buffer.append(c);
            } else {
                buffer.append(c).append("<br />");
                // e.g. num 5 and spaceNum 2 put "<br />&nbsp;&nbsp;" after characters 5, 10 and
                // 15.
                for (int i = 0; i < spaceNum; i++) {
                    buffer.append("&nbsp;");
                }
            }
            count++;
        }
        return buffer.toString();
    }
	
}
