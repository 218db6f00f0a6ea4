package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gartador.stocktrader.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/** The start and the log-in jobs, from the launcher against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void startShowsTheLoginForm() throws Exception {
        Login login = Host.launchLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_buttonLogin).getVisibility());
        assertTrue(Host.screenshot(login, "LoginJobsTest-start").length() > 0);
    }

    @Test
    public void logInOpensTheMainScreen() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.logIn(login, "DEMO01", "pass1234");
        assertNotNull(main.getView().findViewById(R.id.main_layout));
    }
}
