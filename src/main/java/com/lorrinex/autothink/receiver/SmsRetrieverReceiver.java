/*
 * Receives SMS Retriever broadcasts and reports to the StatusListener given at construction: the
 * message text on success, and onDone on timeout. Other actions and status codes are ignored, and
 * a null listener simply drops the result.
 */
package com.lorrinex.autothink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrinex.autothink.listener.StatusListener;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsRetrieverReceiver extends BroadcastReceiver {

    private StatusListener listener;

    public SmsRetrieverReceiver(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // On success the full SMS body is passed on unparsed, and any extraction from
                    // it is left to the listener.
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (this.listener != null)
                        this.listener.onMessage(message);
                    break;
                case CommonStatusCodes.TIMEOUT:
                    if (listener != null)
                        listener.onDone();
                    break;
            }
        }
    }
}
