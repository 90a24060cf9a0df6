/*
 * Lists the three states an event can be in: completed, active or inactive.
 */
package com.lorrinex.autothink.model;

public enum EventStatus {
    COMPLETED, ACTIVE, INACTIVE
}
