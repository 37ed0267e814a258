/*
 * Covers toast, alert, confirm, prompt, progress, actionSheet and openPicker through AppDriver.
 * Dialog buttons are pressed either by label through driver.tap or through the latest dialog's
 * positive button in clickOk, and the answer is data of the latest callback. sorted() copies the
 * keys into a TreeMap so comparisons do not depend on JSONObject's key order. Button indices are
 * counted from 1: the third confirm button answers 3, and the prompt's confirm answers 2.
 */
package com.pelronor.hybird.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelronor.hybird.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class UiApiTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver().launch();
    }

    /**
     * Reads data of the callback for the last call; valid only after the dialog for that call has
     * answered.
     */
    private JSONObject answer() throws Exception {
        return driver.callback(driver.lastCallbackId()).getJSONObject("data");
    }

    /**
     * Example: {"year":2020,"month":5,"day":6} becomes "{day=6, month=5, year=2020}".
     */
    private static String sorted(JSONObject o) throws Exception {
        Map<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, o.get(key));
        }
        return map.toString();
    }

    private JSONObject clickOk() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        return answer();
    }

    @Test
    public void toastAlertConfirmPromptAndProgress() throws Exception {
        driver.call("md", "toast", null);
        driver.call("md", "toast", "{\"msg\":\"hi\"}");
        // Null params show no toast, so only one toast is counted after two calls.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        driver.call("md", "alert", "{\"title\":\"A\",\"msg\":\"m1\"}");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(driver.describe().contains("[m1]"));
        assertTrue(driver.tap("确定"));
        assertFalse(alert.isShowing());

        driver.call("md", "confirm", "{\"msg\":\"Go?\",\"buttons\":[\"Yes\",\"No\",\"Later\"]}");
        driver.tap("Later");
        assertEquals(3, answer().getInt("buttonIndex"));

        driver.call("md", "prompt", "{\"msg\":\"Name\",\"text\":\"abc\"}");
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("typed");
        driver.tap("确定");
        JSONObject prompt = answer();
        assertEquals(2, prompt.getInt("buttonIndex"));
        assertEquals("typed", prompt.getString("text"));

        driver.call("md", "showProgress", "{\"content\":\"Loading\",\"modal\":false}");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(driver.describe().contains("[Loading]"));
        driver.call("md", "hideProgress", null);
        assertFalse(progress.isShowing());
    }

    @Test
    public void actionSheetCancelDestructiveAndItem() throws Exception {
        String sheet = "{\"title\":\"S\",\"buttons\":[\"A\",\"B\"],\"destructiveTitle\":\"Del\",\"cancelTitle\":\"Back\"}";
        // In the action sheet the listed buttons answer from 1 ("B" gives 2), the destructive
        // button answers 0 with destructiveClicked true, and the cancel button sets cancelClicked
        // and dismisses the sheet.
        driver.call("md", "actionSheet", sheet);
        assertTrue(driver.tap("B"));
        assertEquals("{buttonIndex=2, cancelClicked=false, destructiveClicked=false}", sorted(answer()));
        driver.call("md", "actionSheet", sheet);
        driver.tap("Del");
        assertEquals("{buttonIndex=0, cancelClicked=false, destructiveClicked=true}", sorted(answer()));
        driver.call("md", "actionSheet", sheet);
        driver.tap("Back");
        assertTrue(answer().getBoolean("cancelClicked"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Empty params leave no dialog showing.
        driver.call("md", "actionSheet", "{}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickersAnswerDateTimeAndBoth() throws Exception {
        driver.call("md", "openPicker", "{\"type\":\"date\",\"date\":\"2020-05-06\"}");
        assertEquals("{day=6, month=5, year=2020}", sorted(clickOk()));
        driver.call("md", "openPicker", "{\"type\":\"time\",\"date\":\"08:30\"}");
        assertEquals("{hour=8, minute=30}", sorted(clickOk()));
        // date_time first shows the date dialog; its positive click and settle bring up the time
        // dialog, whose confirm answers with all five fields together.
        driver.call("md", "openPicker", "{\"type\":\"date_time\",\"date\":\"2021-01-02 03:04\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("{day=2, hour=3, minute=4, month=1, year=2021}", sorted(clickOk()));
    }
}
