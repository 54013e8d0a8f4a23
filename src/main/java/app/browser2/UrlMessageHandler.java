/*
 * Turns each posted message into a page load: it reads the "url" string from the message's data
 * bundle and passes it to the controller's loadUrl on this handler's thread.
 */
package app.browser2;

import app.controller.BrowserController;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

public class UrlMessageHandler extends Handler {

    private final BrowserController controller;

    UrlMessageHandler(BrowserController controller) {
        try {
            this.controller = controller;
        } catch (ClassCastException ex) {
            throw new ClassCastException(controller + " must implement BrowserController");
        }
    }

    @Override
    public void handleMessage(@NonNull final Message msg) {
        super.handleMessage(msg);
        // If the bundle has no "url" key, getString returns null, and that null is passed to
        // loadUrl.
        final String url = msg.getData().getString("url");
        controller.loadUrl(url);
    }

}
