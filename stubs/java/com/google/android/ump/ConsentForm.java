// Stand-in for Google User Messaging Platform com.google.android.ump.ConsentForm (SDK not served by
// any registry): only the members this app calls. The form shows nothing and is dismissed at once,
// without error, on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    /**
     * UMP displays the form here and calls back only once the user dismisses it.
     */
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
