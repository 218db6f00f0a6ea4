/*
 * Bridges platform FingerprintManager callbacks to a FingerprintDialogCallback. startListening
 * runs authenticate with the stored crypto object and a fresh CancellationSignal. Results become
 * onCancel, showMessage or onUsePassword. stopListening and onAuthenticationError share the
 * cancelled flag, so errors that arrive after a requested stop are ignored.
 */
package app.auth.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import app.secure.FingerprintDialogCallback;
import app.secure.FingerprintLifecycleListener;
import app.core.WatchListItem;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import sg.com.utrade.androidapp.R;

public class FrameworkFingerprintHandler extends FingerprintManager.AuthenticationCallback implements FingerprintLifecycleListener
{
	private FingerprintManager fingerprintManager;
	private CancellationSignal cancellationCallbackSignal;
	private boolean cancelled;
	private FingerprintDialogCallback callback;
	private FingerprintManager.CryptoObject cryptoObject;
	
	public FrameworkFingerprintHandler(FingerprintManager manager, FingerprintDialogCallback callback)
	{
		fingerprintManager = manager;
		this.callback = callback;
	}
	
	@Override
	public void startListening()
	{
		cancellationCallbackSignal = new CancellationSignal();
		cancelled = false;
		// The platform call takes the cancellation signal before the flags, which is the reverse
		// of the support-library argument order.
		fingerprintManager.authenticate(cryptoObject, cancellationCallbackSignal, 0, this, null);
	}
	
	@Override
	public void stopListening()
	{
		if (cancellationCallbackSignal != null)
		{
			// Raised before cancel() because cancelling makes the manager report an error, and
			// that error must not turn into onCancel.
			cancelled = true;
			cancellationCallbackSignal.cancel();
			cancellationCallbackSignal = null;
		}
	}
	
	public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject)
	{
		this.cryptoObject = cryptoObject;
	}

	
	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString)
	{
		if (!cancelled)
		{
			// Lockout and no-space errors show the system message in an OK alert and set
			// WatchListItem busy before cancelling; other errors only cancel.
			if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errMsgId == FingerprintManager.FINGERPRINT_ERROR_NO_SPACE) {
                AlertViewDialog.getInstance().showCenterButton(errString.toString(), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
                WatchListItem.getInstance().setBusy(true);
            }
			callback.onCancel();
		}
	}
	
	@Override
	public void onAuthenticationFailed()
	{
		callback.showMessage("Try Again");
	}
	
	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
	{
		callback.showMessage(helpString);
	}
	
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		callback.onUsePassword();
	}
}
