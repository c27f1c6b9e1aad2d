/*
 * Fills numbered placeholders in the given text: {0} of {1} files merged with 1 and 4 gives 1 of 4
 * files merged, and a null argument becomes null.
 */
package com.essex.core;

/**
 * The program's texts. There are no translations: the default text is given back with {0}, {1}...
 * replaced by the arguments in order.
 */
public class EssexLanguageBroker {

	public static String getText(String key, String defaultText, Object... args) {

		String text = defaultText;
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}

		return text;
	}
}
