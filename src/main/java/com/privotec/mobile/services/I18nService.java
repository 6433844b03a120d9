/*
 * Chooses the app language once, at injection, from the device locale: Hebrew or English, and
 * English for anything else.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class I18nService
{
	
	@Inject
	public void internalInit()
	{
		String current = Locale.getDefault().getLanguage();
		// Java reports Hebrew as the legacy code "iw", so it is mapped to "he" before matching.
		if(current.equals("iw"))
			current = "he";
		
		boolean success = false;
		for(int i = 0; i < supportedLanguages.length; ++i)
		{
			if(supportedLanguages[i].equals(current))
			{
				success = true;
			}
		}
		
		if(!success)
			current = "en";
		
		currentLanguage = current;
	}
	
	public String currentLanguage()
	{
		return currentLanguage;
	}
	
	static String[] supportedLanguages = { "en", "he"};
	private String currentLanguage = null;

}
