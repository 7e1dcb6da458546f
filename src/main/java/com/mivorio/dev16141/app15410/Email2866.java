/*
 * Composes an email from the address, subject and body stored in resources, then records an
 * analytics event and a legacy screen view for it.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.content.res.Resources;

public class Email2866 {
    public void runIntent(Context context) {

        // Strings come from the application context's resources, while the caller's own context is
        // still the one passed to composeEmail.
        Resources resources = context.getApplicationContext().getResources();

        String address = resources.getString(R.string.Email2866_address);
        String subject = resources.getString(R.string.Email2866_subject);
        String text = resources.getString(R.string.Email2866_text);

        BrowserUtils.composeEmail(context, address, subject, text);
        Analytics.trackEvent("Email", address, subject);
        Analytics.trackLegacyScreen("Email");
    }
}
