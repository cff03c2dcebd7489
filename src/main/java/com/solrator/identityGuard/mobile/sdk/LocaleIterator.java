package com.solrator.identityGuard.mobile.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Gives the keys under which a localized value is looked up, most specific first, then the
 * fallback key. Example: for fr_CA and "default" the keys are "fr_CA", "fr", "default".
 */
class LocaleIterator implements Iterator {

    private final Iterator keys;

    LocaleIterator(Locale locale, String fallback) {
        List list = new ArrayList();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        if (language.length() > 0) {
            if (country.length() > 0) {
                if (variant.length() > 0) {
                    list.add(language + "_" + country + "_" + variant);
                }
                list.add(language + "_" + country);
            }
            list.add(language);
        }
        if (fallback != null && !list.contains(fallback)) {
            list.add(fallback);
        }
        keys = list.iterator();
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public Object next() {
        return keys.next();
    }
}
