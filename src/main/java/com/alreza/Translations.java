/*
 * Looks up UI text by key in a JSON object held in a static field.
 */
package com.alreza;

import org.json.JSONException;
import org.json.JSONObject;

public class Translations {

	public static JSONObject Translations;


	public static String GetTranslation(String textKey){
		String text = "";
		try {
			// Translations must be assigned before the first call; a missing key yields
			// Translation is missing.
			text = Translations.get(textKey).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			text = "Translation is missing";
		}
		return text;
	}
	
}
