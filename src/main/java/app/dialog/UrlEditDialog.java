/*
 * Shows a bookmark editor with the name as a label, the URL in an edit field that is fully
 * selected, and a favicon requested through the image loader. The icon address is the host derived
 * from name plus "/favicon.ico". Both buttons dismiss the dialog before calling the
 * RenameListener, with the edited URL on confirm and onCancel otherwise.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import app.browser2.MediaUtils;
import app.listener.RenameListener;
import app.media.RoundedImageLoader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class UrlEditDialog extends Dialog {

    private final Context context;
    private final String url;
    private final String name;
    private final RenameListener listener;
    private final RoundedImageLoader imageLoader;

    private EditText input = null;

    public UrlEditDialog(Context context, int themeResId, String u, String n, RenameListener l, RoundedImageLoader loader) {
        super(context, themeResId);
        this.context = context;
        url = u;
        name = n;
        listener = l;
        imageLoader = loader;
    }

    private void onCancelClick(View view) {
        // Dismisses before notifying, so the dialog is already closed when the listener runs.
        dismiss();
        listener.onCancel();
    }

    private void onConfirmClick(View view) {
        dismiss();
        listener.onRename(input.getText().toString());
    }

    protected void initViews() {
        ((TextView) findViewById(R.id.TextView_BookmarkName)).setText(name);
        input = (EditText) findViewById(R.id.EditText_AddBookmark);
        input.setText(url);
        // url must not be null, or length() throws.
        input.setSelection(0, url.length());
        input.setFocusable(true);

        ImageView icon = (ImageView) findViewById(R.id.bookmark_icon);
        try {
            // The host is derived from name, not from url.
            String iconUrl = MediaUtils.getHost2(name) + "/favicon.ico";
            imageLoader.display(ImageDownloader.Scheme.HTTP.wrap(iconUrl), icon, false);
        } catch (Exception e) {
            icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bookmarks));
        }

        ((TextView) findViewById(R.id.dialogBtn2)).setOnClickListener(this::onCancelClick);
        ((TextView) findViewById(R.id.dialogBtn1)).setOnClickListener(this::onConfirmClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bookmark_edit);

        initViews();
    }

}
