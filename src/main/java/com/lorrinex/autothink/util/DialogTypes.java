/*
 * Names four dialog kinds as plain enum constants without data.
 */
package com.lorrinex.autothink.util;

public enum  DialogTypes {
    APP_DISABLE,
    FORCE_UPDATE_ENABLE,
    NO_NETWORK_ENABLE,
    RESPONSE_FAILED
}
