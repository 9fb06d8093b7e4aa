/*
 * Language filter for book search that wraps Lang. ALL holds null, so getLang and getLangAsString
 * both return null for it, while VI gives "vi".
 */
package com.nortazo.tamarind.model;

public enum SearchBookLang {
    ALL(null),
    VI(Lang.vi),
    EN(Lang.en);

    private Lang lang;

    SearchBookLang(Lang lang) {
        this.lang = lang;
    }

    public Lang getLang() {
        return lang;
    }

    public String getLangAsString() {
        return lang == null? null : lang.name();
    }
}
