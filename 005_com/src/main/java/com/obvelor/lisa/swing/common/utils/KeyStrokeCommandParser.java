/*
 * Turns a string into the ordered "pressed NAME" / "released NAME" key stroke commands that type
 * it, using a character-to-key-name table built once when the class loads. For each character, the
 * table's key names are pressed in order and released in reverse, and uppercase letters are
 * wrapped in an extra SHIFT press and release.
 */
package com.obvelor.lisa.swing.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.KeyStroke;

/** Converts text into the pressed/released key stroke commands needed to type it. */
public class KeyStrokeCommandParser {
	/**
	 * Maps each typeable Character to the key names to hold down for it, in press order; a SHIFT
	 * entry, when present, comes first so it is pressed before and released after the base key.
	 */
	private static Map charToVirtualKeyNamesMap = new HashMap();

	static {
		populateVirtualKeyNameMap();
	}

	private static void populateVirtualKeyNameMap() {
		// Populate the 0-9 characters
		for (int i = 0; i <= 9; ++i) {
			// Digit key names are the digit itself, so '5' maps to {"5"}.
			String s = String.valueOf(i);
			charToVirtualKeyNamesMap.put(new Character(s.charAt(0)),
					new String[] { s });
		}

		// Populate the a-z characters
		for (int i = 'a'; i <= 'z'; ++i) {
			// Lowercase letters use the uppercase key name, so 'a' maps to {"A"} and no SHIFT is
			// added because 'a' is not uppercase.
			charToVirtualKeyNamesMap.put(new Character((char) i),
					new String[] { String.valueOf(Character
							.toUpperCase((char) i)) });
		}

		// Populate the A-Z characters
		for (int i = 'A'; i <= 'Z'; ++i) {
			// Uppercase letters map to the bare letter; the SHIFT for them is added in
			// parseKeyStrokeCommands through Character.isUpperCase, not from this table.
			charToVirtualKeyNamesMap.put(new Character((char) i),
					new String[] { String.valueOf((char) i) });
		}

		// Shifted symbols list SHIFT plus the unshifted key that carries them, as '~' becomes
		// SHIFT then BACK_QUOTE.
		charToVirtualKeyNamesMap.put(new Character('~'), new String[] { "SHIFT",
				"BACK_QUOTE" });

		charToVirtualKeyNamesMap.put(new Character('`'),
				new String[] { "BACK_QUOTE" });

		charToVirtualKeyNamesMap.put(new Character('!'), new String[] { "SHIFT",
				"1" });

		charToVirtualKeyNamesMap.put(new Character('@'), new String[] { "SHIFT",
				"2" });

		charToVirtualKeyNamesMap.put(new Character('#'), new String[] { "SHIFT",
				"3" });

		charToVirtualKeyNamesMap.put(new Character('$'), new String[] { "SHIFT",
				"4" });

		charToVirtualKeyNamesMap.put(new Character('%'), new String[] { "SHIFT",
				"5" });

		charToVirtualKeyNamesMap.put(new Character('^'), new String[] { "SHIFT",
				"6" });

		charToVirtualKeyNamesMap.put(new Character('&'), new String[] { "SHIFT",
				"7" });

		charToVirtualKeyNamesMap.put(new Character('*'), new String[] { "SHIFT",
				"8" });

		charToVirtualKeyNamesMap.put(new Character('('), new String[] { "SHIFT",
				"9" });

		charToVirtualKeyNamesMap.put(new Character(')'), new String[] { "SHIFT",
				"0" });

		charToVirtualKeyNamesMap.put(new Character('_'), new String[] { "SHIFT",
				"MINUS" });

		charToVirtualKeyNamesMap.put(new Character('-'),
				new String[] { "MINUS" });

		charToVirtualKeyNamesMap.put(new Character('+'), new String[] { "SHIFT",
				"EQUALS" });

		charToVirtualKeyNamesMap.put(new Character('='),
				new String[] { "EQUALS" });

		charToVirtualKeyNamesMap.put(new Character('{'), new String[] { "SHIFT",
				"OPEN_BRACKET" });

		charToVirtualKeyNamesMap.put(new Character('['),
				new String[] { "OPEN_BRACKET" });

		charToVirtualKeyNamesMap.put(new Character('}'), new String[] { "SHIFT",
				"CLOSE_BRACKET" });

		charToVirtualKeyNamesMap.put(new Character(']'),
				new String[] { "CLOSE_BRACKET" });

		charToVirtualKeyNamesMap.put(new Character('|'), new String[] { "SHIFT",
				"BACK_SLASH" });

		charToVirtualKeyNamesMap.put(new Character('\\'),
				new String[] { "BACK_SLASH" });

		charToVirtualKeyNamesMap.put(new Character(':'), new String[] { "SHIFT",
				"SEMICOLON" });

		charToVirtualKeyNamesMap.put(new Character(';'),
				new String[] { "SEMICOLON" });

		charToVirtualKeyNamesMap.put(new Character('"'), new String[] { "SHIFT",
				"QUOTE" });

		charToVirtualKeyNamesMap.put(new Character('\''),
				new String[] { "QUOTE" });

		charToVirtualKeyNamesMap.put(new Character('<'), new String[] { "SHIFT",
				"COMMA" });

		charToVirtualKeyNamesMap.put(new Character(','),
				new String[] { "COMMA" });

		charToVirtualKeyNamesMap.put(new Character('>'), new String[] { "SHIFT",
				"PERIOD" });

		charToVirtualKeyNamesMap.put(new Character('.'),
				new String[] { "PERIOD" });

		charToVirtualKeyNamesMap.put(new Character('?'), new String[] { "SHIFT",
				"SLASH" });

		charToVirtualKeyNamesMap
				.put(new Character('/'), new String[] { "SLASH" });

		charToVirtualKeyNamesMap.put(new Character('\n'),
				new String[] { "ENTER" });

		charToVirtualKeyNamesMap.put(new Character('\t'),
				new String[] { "TAB" });

		charToVirtualKeyNamesMap.put(new Character(' '),
				new String[] { "SPACE" });
	}

	/**
	 * An empty string yields an empty array; a character absent from the table makes the lookup
	 * return null, so reading its length throws NullPointerException.
	 */
	public static String[] parseKeyStrokeCommands(String stringToType) {
		List commands = new ArrayList();

		char[] ca = stringToType.toCharArray();

		// Example: "A!" gives pressed SHIFT, pressed A, released A, released SHIFT, then pressed
		// SHIFT, pressed 1, released 1, released SHIFT.
		for (int i = 0; i < ca.length; ++i) {
			// press shift if we're dealing with uppercase characters.
			if (Character.isUpperCase(ca[i])) {
				commands.add("pressed SHIFT");
			}

			// Get the string versions of the keys that need to be pressed
			String[] keyCodeNames = (String[]) charToVirtualKeyNamesMap
					.get(new Character(ca[i]));

			// Press the keys
			Stack pressedAwtKeyCodes = new Stack();
			for (int j = 0; j < keyCodeNames.length; ++j) {
				// Parsing the stroke rejects unknown key names; the result
				// itself is not used.
				KeyStroke.getAWTKeyStroke("pressed " + keyCodeNames[j]);

				commands.add("pressed " + keyCodeNames[j]);
				// The stack makes the release loop below undo the presses in reverse order, so a
				// modifier pressed first stays held until the base key is released.
				pressedAwtKeyCodes.push(keyCodeNames[j]);
			}

			// Release the keys
			int numberOfKeyNames = pressedAwtKeyCodes.size();
			for (int j = 0; j < numberOfKeyNames; ++j) {
				String keyCodeName = (String) pressedAwtKeyCodes.pop();
				// Builds the release stroke too, so a key name the parser rejects fails here as it
				// would on press, before the command is added.
				KeyStroke.getAWTKeyStroke("released " + keyCodeName);
				commands.add("released " + keyCodeName);
			}

			// Release the shift key if the character to be typed was uppercase
			if (Character.isUpperCase(ca[i])) {
				commands.add("released SHIFT");
			}
		}

		// The array is sized to the list, so toArray fills and returns this same array with no
		// extra elements.
		String[] commandsArray = new String[commands.size()];
		return (String[]) commands.toArray(commandsArray);
	}
}
