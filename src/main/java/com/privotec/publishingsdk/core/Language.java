/*
 * Implemented by components whose content follows the current language, such as level data.
 */
package com.privotec.publishingsdk.core;

public interface Language {
    public void setLanguage(String language);
}
