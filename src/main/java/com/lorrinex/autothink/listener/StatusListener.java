/*
 * Callback pair for passing text messages and signalling completion.
 */
package com.lorrinex.autothink.listener;

public interface StatusListener {

    void onMessage(String message);
    void onDone();

}
