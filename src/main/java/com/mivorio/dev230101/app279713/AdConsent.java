/*
 * Keeps one static consent flag, read through hasPersonalizedConsent; the field has no setter
 * here, so it keeps its default of false.
 */
package com.mivorio.dev230101.app279713;

/**
 * The person's consent to personalized ads. The app has no consent screen, so consent is never
 * given and ads are requested non-personalized.
 */
public final class AdConsent {
    private static boolean personalizedConsent;

    private AdConsent() {}

    public static boolean hasPersonalizedConsent() {
        return personalizedConsent;
    }
}
