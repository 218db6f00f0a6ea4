/*
 * Drives identification through passManager and turns its callbacks into FingerprintDialogCallback
 * calls. startListening starts passManager and marks authenticating; stopListening stops it only
 * while that flag is set, and c clears the flag when a result arrives. hasFailed links c to d. It
 * is reset at each start and set on results that allow another try, and d reads it to decide
 * whether to listen again.
 */
package app.auth.samsung;

import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.samsung.android.sdk.pass.b;

import app.secure.FingerprintDialogCallback;
import app.secure.FingerprintLifecycleListener;
import app.core.WatchListItem;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import sg.com.utrade.androidapp.R;

public class SamsungPassHandler  implements b.a, FingerprintLifecycleListener
{
	private boolean authenticating;
	private boolean hasFailed;
	private FingerprintDialogCallback callback;
	private b passManager;
	
	public SamsungPassHandler(b manager, FingerprintDialogCallback callback)
	{
		this.callback = callback;
		passManager = manager;
	}
	
	@Override
	public void startListening()
	{
		hasFailed = false;
		authenticating = true;
		try
		{
			passManager.n(this);
		}catch (SpassInvalidStateException exec){
			authenticating = false;
			hasFailed = true;
			AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_DIALOG_BLOCKED),WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),null,null);
			WatchListItem.getInstance().setBusy(true);
			callback.onCancel();
		}
	}
	
	@Override
	public void stopListening()
	{
		if (authenticating)
		{
			passManager.f();
			authenticating = false;
		}
	}

	
	// Result of an identify attempt: 0 succeeded, 4/8/13 cancel, anything else may retry
	@Override
	public void c(int status)
	{
		// Cleared first so that a later stopListening does not call f() once a result has arrived.
		authenticating = false;
		switch (status)
		{
			case 0:
				callback.onUsePassword();
				break;
			case 4:
			case 8:
            case 13:
                callback.onCancel();
                break;
            // For example, status 12 with k() returning null shows the try-again string, and
            // status 7 falls to default and shows the same string. Both set hasFailed, so d() then
            // starts listening again; statuses 0, 4, 8 and 13 leave it false.
            case 12:
                hasFailed = true;
                if (passManager.k() != null) {
                    callback.showMessage(passManager.k());
                } else {
                    callback.showMessage(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_DIALOG_TRYAGAIN));
                }
                break;
			default:
				hasFailed = true;
                callback.showMessage(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_DIALOG_TRYAGAIN));
				break;
		}
	}
	
	// Restarts listening on the main thread after a failed attempt
	@Override
	public void d()
	{
		if (hasFailed)
		{
			WatchListItem.getMainHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					startListening();
				}
			});
		}
	}
}
