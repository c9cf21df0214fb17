/*
 * Builds a Java Faker for a locale tag, using en-US for blank input and Faker's own default if
 * construction throws.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.github.javafaker.Faker;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TestDataUtils {

    public static Faker createFaker(String locale) {
        try {
            Locale localeObj = StringUtils.isBlank(locale) ? null : Locale.forLanguageTag(locale);
            // Locale.forLanguageTag never returns null, so this fallback applies only to a blank
            // tag.
            if  (localeObj == null)
                localeObj = Locale.forLanguageTag("en-US");
            return new Faker(localeObj);
        } catch (Exception e) {
            return new Faker();
        }
    }
}
