/*
 * Opens three dialogs on a Robolectric activity, clicks their views, and reads what their
 * callbacks store in the shared result array. The timer writes type and seconds into the two
 * slots. The confirm prompt counts confirms and cancels there. The purchase choice writes its type
 * into the first slot. JUnit creates a new instance for each test, so each test starts with both
 * slots at zero.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.customize.wheelwidget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.callback.ConfirmCallback;
import app.timer.TimerListener;

/** The sleep timer's choice, the paywall prompt that stays open, and the purchase choice, as the player and the screens open them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    private final int[] result = new int[2];

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void sleepTimerReportsSecondsAndTheLastSlotAsTheWholeDay() {
        TimerPopup popup = new TimerPopup(activity, new TimerListener() {
            @Override
            public void onTimerSelected(int type, int seconds) {
                result[0] = type;
                result[1] = seconds;
            }

            @Override
            public void onCancel() {
            }
        }, 1, "Timer", 86400);
        View view = popup.getContentView();
        View set = view.findViewById(R.id.tv_right);

        // With the wheels untouched, the set button reports type 1 and 300 seconds.
        set.performClick();
        assertEquals(1, result[0]);
        assertEquals(300, result[1]);

        ((WheelView) view.findViewById(R.id.picker_hour)).setCurrentItem(23);
        ((WheelView) view.findViewById(R.id.picker_min)).setCurrentItem(59);
        // Hour 23 and minute 59 are the last wheel slots. Instead of 23 × 3600 + 59 × 60 = 86340,
        // the popup reports 86400, the value passed to its constructor.
        set.performClick();
        assertEquals(86400, result[1]);
    }

    @Test
    public void promptWhoseCancelKeepsItOpenStillReportsTheCancel() {
        ConfirmDialog dialog = new ConfirmDialog(activity, 0, "Premium", "Watch an ad?", "Buy", "Ad",
                0xff2e7d32, 0xff1565c0, true, false, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                result[0]++;
            }

            @Override
            public void onCancel() {
                result[1]++;
            }
        });
        dialog.show();
        // Cancel reaches onCancel, yet the dialog stays showing. Only the OK click below dismisses
        // it.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertEquals(1, result[1]);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(1, result[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void purchaseChoiceReportsItsTypeOnlyWhenBought() {
        PurchaseChoiceDialog closed = new PurchaseChoiceDialog(activity, 0, 2, type -> result[0] = type);
        closed.show();
        closed.findViewById(R.id.iv_purchase_close).performClick();
        // Closing reports -1 instead of the offered type 2. Only the purchase view reports 2.
        assertEquals(-1, result[0]);

        PurchaseChoiceDialog bought = new PurchaseChoiceDialog(activity, 0, 2, type -> result[0] = type);
        bought.show();
        bought.findViewById(R.id.iv_purchase).performClick();
        assertEquals(2, result[0]);
    }
}
