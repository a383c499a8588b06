/*
 * Shares a title and link on Twitter through one stored activity. Share uses the installed app
 * when the package manager has a launch intent for it, sending URL-decoded text through a chooser;
 * otherwise it opens the web tweet intent in a browser with the arguments as given. Init must be
 * called before Share, and the activity is held weakly, so it has to be alive when Share runs.
 */
package com.dalvetra.libtwitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class CSNSTwitter {
    private WeakReference<Activity> mAct;

    // Implement a singleton
    private static final CSNSTwitter instance = new CSNSTwitter();
    private CSNSTwitter()
    {
    }
    // Call-aside instance
    public static CSNSTwitter shared()
    {
        return instance;
    }

    public void Init(Activity act)
    {
        mAct = new WeakReference<Activity>(act);
    }
    public void Share(String title, String url)
    {
        Context ctx = mAct.get().getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.twitter.android");
        // The launch intent only tests that the app is installed; the text itself goes out through
        // a generic ACTION_SEND chooser, so the user may pick any text target.
        if (launchIntent != null)
        {
            try
            {
                String strTitle = "";
                // Null arguments become empty strings, so title "a" with a null url gives the text
                // "a " with a trailing space.
                if(title != null) strTitle = URLDecoder.decode(title, "UTF-8");
                String strUrl = "";
                if(url != null) strUrl = URLDecoder.decode(url, "UTF-8");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        strTitle + " " + strUrl);
                mAct.get().startActivity(Intent.createChooser(shareIntent, null));
            }
            catch (UnsupportedEncodingException e)
            {
                CUtils.LOGD(e.getMessage());
            }
        }
        else
        {
            String tweetUrl = "https://twitter.com/intent/tweet?text=" + title + "&url=" + url;
            Uri uri = Uri.parse(tweetUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri );
            mAct.get().startActivity(i);
        }
    }
}
