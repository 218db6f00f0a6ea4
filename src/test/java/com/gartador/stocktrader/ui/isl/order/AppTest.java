package com.gartador.stocktrader.ui.isl.order;

import com.gartador.stocktrader.Host;

import org.junit.After;
import org.junit.BeforeClass;

/** Job tests of the app: the host (stand-in broker, key store) before, the app's screens taken away after each test. */
public abstract class AppTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @After
    public void closeApp() throws Exception {
        Screens.close();
    }
}
