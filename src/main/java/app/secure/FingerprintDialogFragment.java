/*
 * Shows a frameless fingerprint prompt that cannot be cancelled by back press or outside touch,
 * anchored to the bottom of the screen, and passes its lifecycle to two collaborators. A
 * FingerprintDialogCallback hears shown, dismissed and cancel events. A
 * FingerprintLifecycleListener starts sensing on resume and stops on pause. Both must be set
 * before show(), because every method that relays events uses them without null checks. showError
 * swaps the idle icon for the failure icon, so it only works after onCreateView has bound the
 * views.
 */
package app.secure;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import sg.com.utrade.androidapp.R;

public class FingerprintDialogFragment extends DialogFragment {
	private TextView titleView;
	private ImageView iconView;
	private ImageView failedIconView;
	private FingerprintDialogCallback listener;
	private FingerprintLifecycleListener controller;
	
	public FingerprintLifecycleListener getController() {
		return controller;
	}
	
	public void setListener(FingerprintDialogCallback listener) {
		this.listener = listener;
	}
	
	public void setController(FingerprintLifecycleListener controller) {
		
		this.controller = controller;
	}
	
	public void showError(CharSequence error) {
		titleView.setText(error);
		failedIconView.setVisibility(View.VISIBLE);
		iconView.setVisibility(View.GONE);
	}
	
	/**
	 * Dismissal allows state loss, so it can run after the host has saved its state. The listener
	 * hears onDismissed only through this method, never from the cancel button.
	 */
	@Override
	public void dismiss() {
		super.dismissAllowingStateLoss();
		listener.onDismissed();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		listener.onCancel();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps listener and controller across configuration changes, since
		// they are plain fields that are not saved in the Bundle.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeFingerprintDialog);
		// Back presses and outside touches will not cancel the dialog, so the cancel button below
		// is the user's way out.
		setCancelable(false);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
		// The button closes the dialog directly rather than through dismiss(), so the listener
		// gets onCancel without an onDismissed.
		v.findViewById(R.id.fingerprint_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dismissAllowingStateLoss();
				listener.onCancel();
			}
		});
		titleView = (TextView) v.findViewById(R.id.fingerprint_title);
		iconView = (ImageView) v.findViewById(R.id.fingerprint_icon);
		failedIconView = (ImageView) v.findViewById(R.id.fingerprint_icon_failed);
		
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		return v;
	}
	
	/**
	 * Sensing stops whenever the fragment pauses and restarts when it resumes, so the sensor is
	 * not held while the prompt is off screen.
	 */
	@Override public void onPause() {
		super.onPause();
		controller.stopListening();
	}
	@Override public void onResume() {
		super.onResume();
		controller.startListening();
	}
	
	/**
	 * onShown fires as soon as the show transaction is committed, which may be before onCreateView
	 * has run.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		listener.onShown();
	}
}
