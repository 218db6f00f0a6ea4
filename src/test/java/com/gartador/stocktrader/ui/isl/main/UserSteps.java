package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.Host;

import java.util.List;

/** What a user does on the main screen in the job tests: reading what a screen shows, a push token issued. */
public final class UserSteps {

    private UserSteps() {
    }

    /** The texts the activity's window shows. */
    public static List<String> screen(MainController main) {
        return Host.texts(main.requireActivity().getWindow().getDecorView());
    }

    /** Whether the window shows a text view with exactly this text. */
    public static boolean shows(MainController main, String text) {
        return screen(main).contains(text);
    }

    /** What the push platform does when it issues the app a token: hands it to the app's messaging service. */
    public static void issuePushToken(String token) {
        org.robolectric.Robolectric.buildService(com.gartador.stocktrader.services.SLFirebaseMessagingService.class)
                .create().get().onNewToken(token);
    }
}
