package com.raldefen.renrotix.ui.model;

import com.sforce.soap.metadata.CustomLabelTranslation;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a Metadata API Translations object and indexes its custom label translations by label
 * name.
 */
public class Translations 
{
	private com.sforce.soap.metadata.Translations translationsObject = null;
	private Map<String, CustomLabelTranslation> customLabelTranslations = null;

	/**
	 * Constructor that creates this wrapper around the passed Metadata API Translations object.
	 * 
	 * @param translations
	 */
	public Translations(com.sforce.soap.metadata.Translations translations) 
	{
		// The wrapped object must be non-null. The map is built once here, so labels changed on it
		// later are not seen.
		this.translationsObject = translations;
		buildMap();
	}

	// build the map of key/value pairs for easy access
	private void buildMap()
	{
		customLabelTranslations = new HashMap<String, CustomLabelTranslation>();
		for(CustomLabelTranslation trans : translationsObject.getCustomLabels())
		{
			// If a label name repeats, the last entry wins.
			customLabelTranslations.put(trans.getName(), trans);
		}
	}

	/**
	 * Returns the custom label translation given the custom label name
	 * 
	 * @param key
	 * @return
	 */
	public CustomLabelTranslation getCustomLabelTranslation(String key)
	{
		// Null when no label with that name was translated.
		return customLabelTranslations.get(key);
	}

	/**
	 * Returns the language code for this translation
	 * 
	 * @return
	 */
	public String getLanguageCode()
	{
		return translationsObject.getFullName();
	}
}
