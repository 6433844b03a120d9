package com.privotec.mobile.acs.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.I18nService;

// the language the game's files are looked up in
@Singleton
public class LanguageService {

    @Inject
    I18nService i18nService;

    public String getPreferredLanguage(boolean refresh) {
        return i18nService.currentLanguage();
    }
}
