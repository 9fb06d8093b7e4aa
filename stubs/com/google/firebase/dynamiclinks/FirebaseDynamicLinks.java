/*
 * Stand-in for Firebase Dynamic Links: the served library builds short links and resolves opened
 * links through Google Play services and Google's link server, which cannot be had here. With no
 * server to keep short codes, the link it builds is the long form that carries everything itself,
 * <domain prefix>?link=<deep link>&apn=<package>&st=<title>&sd=<description>&si=<image>, and the
 * intent that opens the app hands the deep link back from its data's link parameter.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The deep link of the link that opened the app, or a null result when the intent has none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
