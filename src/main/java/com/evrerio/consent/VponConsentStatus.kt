package com.evrerio.consent

/**
 * The user's consent to personalized ads, stored by VponUCB as its value.
 */
enum class VponConsentStatus(val value: Int) {
    PERSONALIZED(1),
    NON_PERSONALIZED(0)
}
