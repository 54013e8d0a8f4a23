/*
 * Shows a purchase or review prompt whose title, message and button text are chosen by an int
 * type. onCreate inflates the layout and calls init, which fills the texts and wires the close and
 * purchase icons. Both icons close through the overridden dismiss, which reports to the listener.
 * It reports the type when the purchase icon set mbPressedPurchase first, and -1 otherwise.
 * Because Dialog.cancel also ends in dismiss, any close without a purchase tap reports -1.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import app.media.PrefsHelper;

public class PurchaseChoiceDialog extends Dialog {

    public static final int PURCHASE_DIALOG_SETTING_LIMIT = 1;
    public static final int PURCHASE_DIALOG_SETTING_AD = 2;
    public static final int PURCHASE_DIALOG_REVIEW = 3;

    /**
     * Private, so a caller reaches it only by passing 0. It shares the limit-release text with
     * SETTING_LIMIT but gets its own button label.
     */
    private static final int PURCHASE_DIALOG_DOWNLOAD = 0;


    public interface OnPurchaseListener {
        public void onPurchase(int nType);
    }

    private OnPurchaseListener m_listener;
    private int m_type;

    private Context m_context;

    /**
     * Set only by the purchase icon and read in dismiss, so it must be set before dismiss runs.
     */
    private boolean mbPressedPurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_purchase_dialog);
        init();
    }

    public PurchaseChoiceDialog(Context context, int theme, int type, OnPurchaseListener listener) {
        super(context, theme);
        m_context = context;
        m_listener = listener;
        m_type = type;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mbPressedPurchase) {
            // Reports the type the dialog was built with, for example 2 after the purchase tap on
            // an ad dialog.
            m_listener.onPurchase(m_type);
        }
        else {
            m_listener.onPurchase(-1);
        }
    }

    protected void init() {
        TextView tvTitle = findViewById(R.id.tv_purchase_title);
        String strContent = "";

        // A type outside 0 to 3 leaves the title as laid out and the message empty.
        switch (m_type) {
            case PURCHASE_DIALOG_SETTING_LIMIT:
            case PURCHASE_DIALOG_DOWNLOAD:
                tvTitle.setText(m_context.getString(R.string.label_setting_store));
                // The price is read from the MovieBox preferences and defaults to 480 when unset,
                // then formatted into the release text.
                int nProductPrice = PrefsHelper.getIntPref(m_context, "MovieBox", "productPrice", 480);
                strContent = String.format(m_context.getString(R.string.label_limit_release), nProductPrice);
                break;
            case PURCHASE_DIALOG_SETTING_AD:
                tvTitle.setText(m_context.getString(R.string.label_setting_store));
                int nADOFFPrice = PrefsHelper.getIntPref(m_context, "MovieBox", "adOffPrice", 120);
                strContent = String.format(m_context.getString(R.string.label_ad_limit), nADOFFPrice);
                break;

            case PURCHASE_DIALOG_REVIEW:
                tvTitle.setText(m_context.getString(R.string.label_review));
                strContent = m_context.getString(R.string.message_review);
                break;
        }

        TextView tvContent = findViewById(R.id.tv_purchase_limit_release);
        tvContent.setText(strContent);

        TextView tvPurchaseButtonTitle = findViewById(R.id.tv_purchase_button_title);
        // The button label has its own switch because DOWNLOAD and SETTING_LIMIT share a message
        // but differ here. A type outside 0 to 3 keeps the layout's label.
        switch (m_type) {
            case PURCHASE_DIALOG_SETTING_LIMIT:
            case PURCHASE_DIALOG_SETTING_AD:
                tvPurchaseButtonTitle.setText(m_context.getString(R.string.label_buy_now));
                break;
            case PURCHASE_DIALOG_REVIEW:
                tvPurchaseButtonTitle.setText(m_context.getString(R.string.label_btn_review));
                break;
            case PURCHASE_DIALOG_DOWNLOAD:
                tvPurchaseButtonTitle.setText(m_context.getString(R.string.label_go_to_buy));
                break;
        }

        ImageView ivPurchaseClose = findViewById(R.id.iv_purchase_close);
        ivPurchaseClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView ivPurchase = findViewById(R.id.iv_purchase);
        ivPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must come before dismiss(), which reads the flag to pick between the type and
                // -1.
                mbPressedPurchase = true;
                dismiss();
            }
        });
    }
}
