/*
 * Events a fingerprint dialog reports to its owner, plus a message sink.
 */
package app.secure;

public interface FingerprintDialogCallback {
	void onUsePassword();
	void onCancel();
	
	void onShown();
	void onDismissed();
	
	void showMessage(CharSequence message);
}
