/*
 * Start and stop hooks the fingerprint dialog calls on resume and pause.
 */
package app.secure;

public interface FingerprintLifecycleListener {
	 void startListening();
	 void stopListening();
}
