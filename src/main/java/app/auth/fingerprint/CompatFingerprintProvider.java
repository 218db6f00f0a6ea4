/*
 * Runs the fingerprint flow for TouchIdManager through the support-library manager, tying
 * authentication to an Android Keystore AES key. The constructor generates the key under the
 * inherited keyAlias and wires a FingerprintDialogFragment to a CompatFingerprintHandler that
 * reports to the inherited callback. setCallbacks then prepares an AES/CBC/PKCS7 cipher off the UI
 * thread and hands it to the handler as a crypto object. The dialog is shown only if that step
 * succeeded. onCancelled, showMessage and handleFallback all act on this one dialog, either
 * dismissing it or showing errors on it.
 */
package app.auth.fingerprint;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import app.secure.FingerprintDialogFragment;
import app.secure.TouchIdManager;
import app.core.WatchListItem;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Provides specific framework to implement fingerprint APIs.
 * This class contains methods specific to a particular API
 * @see TouchIdManager
 */
public class CompatFingerprintProvider extends TouchIdManager
{
	private FingerprintManagerCompat fingerprintManager;
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private Cipher cipher;
	private FingerprintDialogFragment dialog;
	
	public CompatFingerprintProvider(Context context)
	{
		super(context);
		fingerprintManager = FingerprintManagerCompat.from(appContext);
		createKey();
		
		dialog = new FingerprintDialogFragment();
		dialog.setController(new CompatFingerprintHandler(fingerprintManager, callback));
		dialog.setListener(callback);
	}
	
	private boolean prepareCipher()
	{
		// KeyProperties and KeyGenParameterSpec exist only from API 23, so older devices report
		// that no cipher is available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		try
		{
			cipher = Cipher.getInstance(
					KeyProperties.KEY_ALGORITHM_AES + "/" +
							KeyProperties.BLOCK_MODE_CBC + "/" +
							KeyProperties.ENCRYPTION_PADDING_PKCS7);
			// Any exception ends in false. That covers a null keyStore left by a failed createKey,
			// a missing key, or a key the keystore has invalidated.
			keyStore.load(null);
			SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	
	private void createKey()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}
		try
		{
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			
			keyStore.load(null);
			
			keyGenerator = KeyGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			
			// The key requires user authentication, so the cipher is only usable once a
			// fingerprint is accepted. Generating again under the same alias replaces the stored
			// key.
			keyGenerator.init(new KeyGenParameterSpec.Builder(
					keyAlias,
					KeyProperties.PURPOSE_ENCRYPT |
							KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			
			keyGenerator.generateKey();
		}
		catch (Exception exc)
		{
			// ignored; prepareCipher() fails without the key
		}
	}
	
	@Override
	public boolean isEnrolled()
	{
		return fingerprintManager.hasEnrolledFingerprints();
	}
	
	@Override
	public boolean isHardwareSupported()
	{
		return fingerprintManager.isHardwareDetected();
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
		// Opens the system security settings in a new task, started from the activity that
		// WatchListItem holds.
		final Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		WatchListItem.getInstance().getActivity().startActivity(intent);
	}
	
	@Override
	protected void setCallbacks(Runnable onComplete, Runnable onFallback, Runnable onFailure)
	{
		super.setCallbacks(onComplete, onFallback, onFailure);
		
		new AsyncTask<Integer, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Integer... integers)
			{
				// Runs on a background thread. The handler is reached through the dialog's
				// controller, so the crypto object is in place before onPostExecute shows the
				// dialog.
				if (prepareCipher())
				{
					((CompatFingerprintHandler)dialog.getController()).setCryptoObject(
							new FingerprintManagerCompat.CryptoObject(cipher));
					return 0;
				}
				else
				{
					// Try recreating the key and repeat
					createKey();
					
					if (prepareCipher())
					{
						((CompatFingerprintHandler)dialog.getController()).setCryptoObject(
								new FingerprintManagerCompat.CryptoObject(cipher));
						return 0;
					}
				}
				return -1;
			}
			
			@Override
			protected void onPostExecute(Integer status)
			{
				super.onPostExecute(status);
				// Status 0 means a cipher was prepared on the first or the second try; -1
				// dismisses the dialog instead of showing it.
				if (status == 0)
				{
					dialog.show(((FragmentActivity)WatchListItem.getInstance().getActivity()).
							getSupportFragmentManager(), "FingerprintDialog");
				}
				else
				{
					dialog.dismiss();
				}
			}
		}.execute(0);
	}
	
}
