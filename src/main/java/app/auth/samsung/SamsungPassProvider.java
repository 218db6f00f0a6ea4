/*
 * Runs TouchIdManager's fingerprint flow through the imported a and b classes instead of the
 * Android fingerprint APIs. The constructor initialises spassFeature, creates passManager
 * conditionally, and binds a FingerprintDialogFragment to a SamsungPassHandler that reports to the
 * inherited callback. Unlike the keystore-based providers, setCallbacks shows the dialog at once
 * with no cipher step.
 */
package app.auth.samsung;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.a;
import com.samsung.android.sdk.pass.b;

import app.secure.FingerprintDialogFragment;
import app.secure.TouchIdManager;
import app.core.WatchListItem;

/**
 * Provides specific framework to implement fingerprint APIs.
 * This class contains methods specific to a particular API
 * @see TouchIdManager
 */
public class SamsungPassProvider extends TouchIdManager
{
    private b passManager = null;
    private com.samsung.android.sdk.pass.a spassFeature = new a();
    private FingerprintDialogFragment dialog;


    public SamsungPassProvider(Context context) throws SsdkUnsupportedException
    {
        super(context);

        spassFeature.a(appContext);
        // When this check fails, passManager stays null. isHardwareSupported then reports false,
        // and the handler is still built with the null manager.
        if (spassFeature.b(0))
        {
            passManager = new b(appContext);
        }

        dialog = new FingerprintDialogFragment();
        dialog.setController(new SamsungPassHandler(passManager, callback));
        dialog.setListener(callback);
    }

    @Override
    public boolean isEnrolled()
    {
        // Dereferences passManager, so callers need isHardwareSupported to be true first.
        return passManager.l();
    }

    @Override
    public boolean isHardwareSupported()
    {
        return passManager != null;
    }

    @Override
    protected void onCancelled()
    {
        dialog.dismiss();
    }

    @Override
    protected void showMessage(CharSequence message)
    {
        dialog.showError(message);
    }

    @Override
    protected void handleFallback()
    {
        super.handleFallback();
        dialog.dismiss();
    }

    @Override
    public void startScan()
    {
        // Passes the current activity and an anonymous b.b_2 that overrides nothing.
        passManager.m(WatchListItem.getInstance().getActivity(), new b.b_2()
        {

        });
    }

    @Override
    protected void setCallbacks(Runnable onComplete, Runnable onFallback, Runnable onFailure)
    {
        super.setCallbacks(onComplete, onFallback, onFailure);
        dialog.show(((FragmentActivity) WatchListItem.getInstance().getActivity()).
                getSupportFragmentManager(), "FingerprintDialog");
    }
}
