package com.pelronor.hybird.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensRootPageAndClosesSplashes() throws Exception {
        AppDriver driver = new AppDriver().launch();
        System.out.println(driver.describe());
        assertEquals(1, driver.activities().size());
        assertTrue(driver.top() instanceof MDMainActivity);
        assertEquals("file:///android_asset/widget/index.html", driver.page().getUrl());
    }
}
