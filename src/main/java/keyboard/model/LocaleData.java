/*
 * Supplies one locale's word lists, alternatives, mappings and symbols.
 */
package keyboard.model;

import java.util.HashMap;
import java.util.Locale;

public interface LocaleData {

	String[] getWordList();

	String[] getAlternatives();

	HashMap getMappings();

	String[] getSymbols();

	Locale getLocale();

	String[] getDictionaryWords();
}
