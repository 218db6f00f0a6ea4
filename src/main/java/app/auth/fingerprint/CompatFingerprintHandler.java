/*
 * Bridges support-library fingerprint callbacks to a FingerprintDialogCallback. startListening
 * begins an authenticate call with the crypto object that setCryptoObject last stored, so
 * setCryptoObject must come first for the key to take part. Each outcome is forwarded as onCancel,
 * showMessage or onUsePassword. The cancelled flag is cleared by startListening and set by
 * stopListening, and onAuthenticationError reads it to drop errors that follow a requested stop.
 */
package app.auth.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import app.secure.FingerprintDialogCallback;
import app.secure.FingerprintLifecycleListener;
import app.core.WatchListItem;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import sg.com.utrade.androidapp.R;

public class CompatFingerprintHandler extends FingerprintManagerCompat.AuthenticationCallback implements FingerprintLifecycleListener
{
	private FingerprintManagerCompat fingerprintManager;
	private CancellationSignal cancellationSignal;
	private FingerprintManagerCompat.CryptoObject cryptoObject;
	private boolean cancelled;
	private FingerprintDialogCallback callback;
	
	public CompatFingerprintHandler(FingerprintManagerCompat manager, FingerprintDialogCallback callback)
	{
		fingerprintManager = manager;
		this.callback = callback;
	}
	
	@Override
	public void startListening()
	{
		cancellationSignal = new CancellationSignal();
		cancelled = false;
		// A new signal is made for every attempt because a cancelled CancellationSignal stays
		// cancelled; flags are 0 and the handler is null.
		fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
	}
	
	@Override
	public void stopListening()
	{
		if (cancellationSignal != null)
		{
			// Set before cancel() because cancelling makes the manager report an error, and that
			// error must not reach callback.onCancel().
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}
	
	public void setCryptoObject(FingerprintManagerCompat.CryptoObject obj)
	{
		cryptoObject = obj;
	}
	
	
	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString)
	{
		if (!cancelled)
		{
			// Lockout and no-space errors also show the system message in an alert with an OK
			// button and set WatchListItem busy; every other error goes straight to onCancel.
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
	public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
	{
		callback.onUsePassword();
	}
}
