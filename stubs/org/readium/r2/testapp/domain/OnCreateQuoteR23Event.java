/* Stand-in for the Readium test app's quote event (module absent): posted by the reader when the user quotes the
   shown text; the context is the reader screen, the locator the position's Locator JSON. */
package org.readium.r2.testapp.domain;

import android.content.Context;

public class OnCreateQuoteR23Event {

    private final Context context;
    private final String content;
    private final String locator;

    public OnCreateQuoteR23Event(Context context, String content, String locator) {
        this.context = context;
        this.content = content;
        this.locator = locator;
    }

    public Context getContext() {
        return context;
    }

    public String getContent() {
        return content;
    }

    public String getLocator() {
        return locator;
    }
}
