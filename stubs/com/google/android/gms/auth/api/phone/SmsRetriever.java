/*
 * Stand-in for Google Play services' SmsRetriever: the SMS Retriever entry point and the
 * broadcast it sends (action and extras with their published values). No SMS is read here; a run
 * that wants to hand the app a text broadcasts SMS_RETRIEVED_ACTION to the app's package with
 * EXTRA_STATUS = new Status(CommonStatusCodes.SUCCESS) and EXTRA_SMS_MESSAGE = the text.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
