/*
 * Stand-in for Google Play services' SmsRetrieverClient: startSmsRetriever succeeds and, like the
 * real retriever when no matching SMS arrives, broadcasts SMS_RETRIEVED_ACTION with status
 * TIMEOUT to the app's package after five minutes (posted on the main Looper).
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(
                new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                        .setPackage(context.getPackageName())
                        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT))),
                TIMEOUT_MILLIS);
        return Tasks.forResult(null);
    }
}
