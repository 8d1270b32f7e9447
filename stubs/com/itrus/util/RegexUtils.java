// Stand-in for iTrus' crypto API: regular expressions.
package com.itrus.util;

import java.util.regex.Pattern;

public class RegexUtils {
	public static boolean matchesIgnoreCase(String input, String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).matches();
	}
}
