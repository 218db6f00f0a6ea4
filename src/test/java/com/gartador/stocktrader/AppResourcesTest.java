package com.gartador.stocktrader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.com.utrade.androidapp.R;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void appStringsComeFromTheResourcePackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("sg.com.utrade.androidapp", context.getPackageName());
        assertEquals("OK", context.getString(R.string.button_ok));
    }
}
