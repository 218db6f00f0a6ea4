package com.gartador.stocktrader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests of the app: the host (stand-in broker, key store) before the class, the app's process followed during each
 * test and ended after it.
 */
public abstract class AppTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Before
    public void followTheProcess() {
        Host.track();
    }

    @After
    public void endTheProcess() throws Exception {
        Host.close();
    }
}
