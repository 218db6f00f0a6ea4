/*
 * Retry button handler for the connection error dialog: re-enables dividends on the fragment's
 * manager and clears dialogShown so a later error can show the dialog again.
 */
package com.ralmeto.sdk.marketdividend;

import android.content.DialogInterface;

class ContinueDialogListener implements DialogInterface.OnClickListener 
{
  final MarketDividendFragment.DividendDataCallback callback;
    
  ContinueDialogListener(MarketDividendFragment.DividendDataCallback callback)
  {
  	this.callback = callback;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) 
  {
  	callback.fragment.getDividendManager().setDividendsEnabled(true);
  	callback.fragment.dialogShown = false;
  }
}
