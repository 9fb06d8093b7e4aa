/* Stand-in for the support library's TextViewCompat (com.android.support:support-compat, excluded here; the served
   tooltip library calls it): hands on to TextView. */
package android.support.v4.widget;

import android.widget.TextView;

public final class TextViewCompat {

    private TextViewCompat() {
    }

    public static void setTextAppearance(TextView textView, int resId) {
        textView.setTextAppearance(resId);
    }
}
