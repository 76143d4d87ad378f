package net.telvelin.forcelink.mobile.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.telvelin.forcelink.mobile.model.MobileTranslation;

// A language the stored translations are in; its code is what the "languageCode" setting holds.
public class Language {

    private final String code;

    public Language(String code) {
        this.code = code;
    }

    // The languages of the active translations held on the device, by code.
    public static List<Language> getLanguages() {
        TreeSet<String> codes = new TreeSet<>();
        for (MobileTranslation translation : new MobileTranslation().getModelData().cache.values()) {
            if (translation.isActive() && !MobileStringUtils.isBlank(translation.getLanguageCode())) {
                codes.add(translation.getLanguageCode().trim().toLowerCase(Locale.ROOT));
            }
        }
        List<Language> languages = new ArrayList<>();
        for (String code : codes) languages.add(new Language(code));
        return languages;
    }

    public String getCode() {
        return code;
    }

    // The language's own name for itself, e.g. "Deutsch" for "de".
    @Override
    public String toString() {
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        return MobileStringUtils.isBlank(name) ? code : MobileStringUtils.capitalize(name);
    }
}
