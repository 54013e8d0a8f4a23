/*
 * A transparent activity that launches a share to one of two apps and reports the outcome by
 * broadcast. onCreate sets an empty transparent layout and calls dispatchShare. For ShareType
 * 13217, or when the extra is absent, dispatchShare takes the ACTION_SEND path; for any other
 * value it takes the ACTION_VIEW share URI. Both launches use startActivityForResult with their
 * own request code, and onActivityResult sends the matching broadcast, limited to this app's
 * package, then finishes.
 */
package com.lornelio.moviebox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;

/**
 * 分享入口 Activity。根据 intent 中 ShareType 决定
 * 走 Twitter intent 还是 LINE share URI：
 * <ul>
 *   <li>13217：使用包名固定为 com.twitter.android 的 ACTION_SEND Intent</li>
 *   <li>其他：以 line.me/R/share?text= 的 ACTION_VIEW 唤起 LINE</li>
 * </ul>
 * 回流处理：
 * <ul>
 *   <li>13217 + data==null：仅 finish；</li>
 *   <li>13217 + data!=null：发出 {@code com.lornelio.moviebox.tweet.success} broadcast；</li>
 *   <li>14217：发出 {@code com.lornelio.moviebox.line.posted} broadcast；</li>
 * </ul>
 */
public class ShareActivity extends Activity
{
    private void shareToLine()
    {
        try
        {
            // The configured line_share_descr text has its newlines removed and is appended
            // directly after text= in the share URI.
            String shareUrl = MovieBoxApplication.getInstance().getConfigString("line_share_descr", "");
            shareUrl = shareUrl.replaceAll("\n", "");

            String lineUrl = "https://line.me/R/share?text=" + shareUrl;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(lineUrl));
            this.startActivityForResult(intent, 14217);
            return;
        }
        catch (ActivityNotFoundException exception)
        {
            // When no app can open the URI, a short toast is shown; any other exception returns
            // silently.
            Toast.makeText(this, this.getString(R.string.app_not_install),
                Toast.LENGTH_SHORT).show();
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    private void dispatchShare()
    {
        Intent intent = this.getIntent();
        if (intent == null)
        {
            this.finish();
            return;
        }
        // A missing ShareType defaults to 13217, so the ACTION_SEND path is also the default path.
        if (intent.getIntExtra("ShareType", 13217) == 13217)
        {
            this.shareToTwitter();
            return;
        }
        this.shareToLine();
    }

    private void shareToTwitter()
    {
        try
        {
            String text = MovieBoxApplication.getInstance().getConfigString("twit_app_descr", "");
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Because the package is fixed, the chooser lists only that app's share targets. Any
            // exception during the launch is swallowed.
            intent.setPackage("com.twitter.android");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("image/*");
            this.startActivityForResult(Intent.createChooser(intent, "Share Image"), 13217);
            return;
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // The two request codes are checked separately and cannot both match. Any other request
        // code does nothing.
        if (requestCode == 13217)
        {
            if (intent == null)
            {
                this.finish();
                return;
            }

            // This broadcast is sent whenever a result intent is present, regardless of
            // resultCode, and setPackage limits delivery to this app's own receivers.
            sendBroadcast(new Intent("com.lornelio.moviebox.tweet.success")
                .setPackage("com.lornelio.moviebox"));
            this.finish();
        }

        if (requestCode == 14217)
        {
            // This broadcast goes out for any resultCode, because only the request code is
            // checked.
            sendBroadcast(new Intent("com.lornelio.moviebox.line.posted")
                .setPackage("com.lornelio.moviebox"));
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An empty layout with a transparent background gives the activity a blank content view
        // while the other app is in front.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(ResourcesCompat.getColor(this.getResources(),
            R.color.transparent, this.getTheme()));
        this.setContentView(linearLayout);

        this.dispatchShare();
    }
}
