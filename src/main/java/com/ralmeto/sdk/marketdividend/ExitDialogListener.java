/*
 * Exit button handler for the connection error dialog: disables dividends on the fragment's
 * manager, clears dialogShown, then finishes the hosting activity; requireActivity throws if the
 * fragment is detached.
 */
package com.ralmeto.sdk.marketdividend;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener 
{
  final MarketDividendFragment.DividendDataCallback callback;
      
  ExitDialogListener(MarketDividendFragment.DividendDataCallback callback)
  {
  	this.callback = callback;
  }
  	
  @Override
  public void onClick(DialogInterface dialog, int which) 
  {
  	callback.fragment.getDividendManager().setDividendsEnabled(false);
  	callback.fragment.dialogShown = false;
  	callback.fragment.requireActivity().finish();
  }
}
