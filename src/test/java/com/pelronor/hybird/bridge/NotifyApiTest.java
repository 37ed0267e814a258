/*
 * Registers a notifyclicked listener, posts local notifications, checks the title and text of one,
 * simulates a click on it and cancels first by id and then the rest. sendLocalNotification returns
 * the new id synchronously as a string, which the click and the cancel use.
 */
package com.pelronor.hybird.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelronor.hybird.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyApiTest {

    @Test
    public void localNotificationIsPostedClickedAndCancelled() throws Exception {
        AppDriver driver = new AppDriver().launch();
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        driver.call("md", "addEventListener", "{\"name\":\"notifyclicked\"}");
        String listener = driver.lastCallbackId();
        // Null params return "0" and post nothing, which is why two notifications are counted
        // after three calls.
        assertEquals("0", driver.call("md", "sendLocalNotification", null));
        String id = driver.call("md", "sendLocalNotification", "{\"title\":\"T\",\"content\":\"C\",\"extra\":\"x1\"}");
        driver.call("md", "sendLocalNotification", "{\"title\":\"T2\"}");
        assertEquals(2, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(id));
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));

        assertTrue(driver.describe().contains("notification " + id + " T: C\n"));
        driver.clickNotification(Integer.parseInt(id));
        assertEquals("x1", driver.callback(listener).getString("data"));

        driver.call("md", "cancelLocalNotification", "{\"id\":" + id + "}");
        assertEquals(1, shadowOf(nm).size());
        // Null params cancel every notification still posted.
        driver.call("md", "cancelLocalNotification", null);
        assertEquals(0, shadowOf(nm).size());
    }
}
