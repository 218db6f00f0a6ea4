/*
 * Abstract base for fingerprint sign-in. It keeps a login token in a password-protected KeyStore
 * file in the app's private directory, builds encrypted request parameters from that token, and
 * gates authentication on device readiness. A token goes from generateToken into pendingToken, and
 * saveToken writes it only when no token is stored yet. loadStoredToken, hasStoredToken and
 * deleteStoredToken read or remove that file, and every file access is serialised on one static
 * lock. authenticateIfNeeded checks getErrorCode, then either hands over to a fallback or stores
 * the done, alternative and fallback Runnables that the callback field later runs for the dialog,
 * while subclasses supply hardware and enrollment checks, scanning, messages and cancel handling.
 */
package app.secure;

import android.content.Context;
import android.util.Log;

import com.Ostermiller.util.Base64;

import com.gartador.stocktrader.ui.utils.Callback;

import app.core.Trading;
import app.core.E2eeRequestBuilder;
import app.core.WatchListItem;
import app.core.Utility;

import app.security.Credentials;
import app.security.CryptoUtils;
import app.security.SecondaryCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TouchIdManager {
    
    /**
     * Alias of the single entry saved into and read from the key store file.
     */
    protected static String keyAlias = "sg.com.utrade.androidapp.touchid";
    
    /**
     * Shared monitor for every read, write and delete of the key store file; it is static, so all
     * instances in the process take turns.
     */
    private static String keyStoreLock = "example.touchid.lock";
    private static String keyStoreFileName = "store.jks";
    
    /**
     * Count of random bytes drawn for each AES key and salt; 32 bytes Base64-encode to a
     * 44-character string.
     */
    private static int keyLength = 32;
    
    /**
     * Selects which branch encryptParams takes: all request parameters encrypted, or only the
     * token. Being static, it applies to every instance.
     */
    private static boolean encryptionEnabled;
    
    protected Context appContext;
    
    /**
     * Token made by generateToken and not yet written; saveToken clears it after a successful
     * write.
     */
    private String pendingToken = null;
    
    /**
     * All three are set together by setCallbacks. handleFallback runs fallback, dialog dismissal
     * runs success, and the dialog being shown runs alternative.
     */
    private Runnable fallbackCallback;
    private Runnable successCallback;
    private Runnable alternativeCallback;
    
    
    /**
     * onShown runs the alternative Runnable, onDismissed runs done and onUsePassword runs
     * fallback. Cancelling also clears the WatchListItem busy flag.
     */
    protected FingerprintDialogCallback callback = new FingerprintDialogCallback() {
        @Override public void onShown() {
            if(alternativeCallback != null) {
                alternativeCallback.run();
            }
        }
        
        @Override public void onUsePassword() {
            handleFallback();
        }
        
        @Override public void showMessage(CharSequence message) {
            TouchIdManager.this.showMessage(message);
        }
        
        @Override public void onDismissed() {
            if(successCallback != null) {
                successCallback.run();
            }
        }
        
        @Override public void onCancel() {
            onCancelled();
            if(WatchListItem.getInstance().getBusy()){
                WatchListItem.getInstance().setBusy(false);
            }
        }
    };
    
    public TouchIdManager(Context appContext) {
        this.appContext = appContext;
    }
    
    /**
     * Path of the key store file inside the app's private "Org" directory, resolved from the
     * WatchListItem context rather than appContext.
     */
    private String getKeyStorePath() {
        return WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + keyStoreFileName;
    }
    
    /**
     * Concatenates the data parts and the key parts of both credential holders, secondary first,
     * and runs them through Utility.encryptString to form the store password. Loading and saving
     * both use it, so any change to those inputs makes an existing file unreadable.
     */
    private char[] getKeyStorePassword() {
        return Utility.getInstance().encryptString(String.format("%s%s", SecondaryCredentials.getInstance().getStorePasswordData(), Credentials.getInstance().getStorePasswordData()), String.format("%s%s", SecondaryCredentials.getInstance().getStorePasswordKey(), Credentials.getInstance().getStorePasswordKey())).toCharArray();
    }
    
    public boolean deleteStoredToken() {
        
        // hasStoredToken opens and decodes the file, so a file that exists but yields no readable
        // token is reported as not deleted and stays on disk.
        if(hasStoredToken()) {
            
            synchronized(keyStoreLock) {
                try {
                    // File.delete reports false rather than throwing when removal fails.
                    return new File(getKeyStorePath()).delete();
                } catch(Exception ex) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }
    
    public Map<String, String> encryptRequest(String tokenID, JSONObject params, Callback completion) {
        
        // Each early exit here calls completion with null before returning null, so completion
        // must not be null.
        if(params == null || tokenID == null || tokenID.length() == 0) {
            completion.doCallback(null);
            return null;
        }
        
        // Verify presence of Pubkey
        if(!params.has("pK")) {
            completion.doCallback(null);
            return null;
        }
        
        // Get Pubkey
        String pubKey;
        try {
            pubKey = params.getString("pK");
            // The public key is removed from the caller's params object, changing it in place, so
            // it is not sent inside the encrypted fields.
            params.remove("pK");
        } catch(JSONException exception) {
            completion.doCallback(null);
            return null;
        }
        
        return encryptParams(tokenID, params, pubKey, completion);
        
    }
    
    public Map<String, String> encryptParams(String tokenID, JSONObject params, String pub, Callback completion) {
        
        
        // When this flag is set, the token is replaced by its SHA-256 hash in Base64 before use.
        // The log lines print only labels, never the token.
        if(Trading.isVerboseLogging) {
            if (Trading.isFeatureDisabled) {
                Log.d("SLTouchIDManager", "TokenID before hash");
            }
            tokenID = CryptoUtils.sha256Base64(tokenID);
            if (Trading.isFeatureDisabled) {
                Log.d("SLTouchIDManager", "TokenID after hash");
            }
        }
        
        // This branch needs non-empty params and encryptionEnabled. Every field built by
        // buildLoginParams, which is given the token under the name hdnToken, is AES-encrypted
        // with one fresh key and salt.
        if(params != null && params.length() != 0 && encryptionEnabled) {
            // Generate HTTP Parameters with Token ID
            Map<String, String> httpParams = E2eeRequestBuilder.buildLoginParams(tokenID, "hdnToken", params);
            
            if(httpParams == null) {
                completion.doCallback(null);
            } else {
                
                // Generate AES/Salt
                String aes;
                String salt;
                
                try {
                    // Key and salt are each 32 random bytes as Base64 text, freshly drawn on every
                    // call.
                    aes = new String(Base64.encode(Utility.randomBytes(keyLength)), "UTF-8");
                    salt = new String(Base64.encode(Utility.randomBytes(keyLength)), "UTF-8");
                    
                } catch(Exception exception) {
                    completion.doCallback(null);
                    return null;
                }
                
                // Map all parameters using E2EE Algorithm
                
                Map<String, String> encryptedParams = new HashMap<>();
                
                // All values share one key and salt, so the two RSA-wrapped values added below are
                // the only key material in the result.
                for(String key : httpParams.keySet()) {
                    String value = httpParams.get(key);
                    encryptedParams.put(key, CryptoUtils.encryptAesWithSalt(value, aes, salt));
                }
                
                // Add AES and Salt
                encryptedParams.put("hdnAES", CryptoUtils.encryptRsa(aes, pub));
                encryptedParams.put("hdnSLT", CryptoUtils.encryptRsa(salt, pub));
                
                // The map reaches the caller only through completion; this branch then falls
                // through to return null.
                completion.doCallback(encryptedParams);
            }
            
        } else {
            
            // With encryption off, only the token is sent, AES-encrypted under hdnToken, alongside
            // the key and salt wrapped with the RSA public key. The params are left out, and the
            // map is both passed to completion and returned.
            if(!encryptionEnabled) {
                
                // Generate AES/Salt
                String aes;
                String salt;
                
                try {
                    aes = new String(Base64.encode(Utility.randomBytes(keyLength)), "UTF-8");
                    salt = new String(Base64.encode(Utility.randomBytes(keyLength)), "UTF-8");
                    
                } catch(Exception exception) {
                    completion.doCallback(null);
                    return null;
                }
                
                Map<String, String> encryptedParams = new HashMap<>();
                
                encryptedParams.put("hdnToken", CryptoUtils.encryptAesWithSalt(tokenID, aes, salt));
                encryptedParams.put("hdnAES", CryptoUtils.encryptRsa(aes, pub));
                encryptedParams.put("hdnSLT", CryptoUtils.encryptRsa(salt, pub));
                
                completion.doCallback(encryptedParams);
                return encryptedParams;
            }
            
            // Reached when encryption is on but params is null or empty.
            completion.doCallback(null);
        }
        return null;
    }
    
    public String generateToken(int n, String named) {
        
        String id = Utility.randomUuid();
        // The optional prefix counts toward the length n.
        if(named != null) {
            id = named.concat(id);
        }
        
        // Pad or truncate to the requested length
        if(n > 0 && id.length() != n) {
            if(id.length() < n) {
                id = id.concat(Utility.randomUuid());
            }
            
            if(id.length() > n) {
                id = id.substring(0, n);
            }
        }
        
        // Keep the token until it is saved
        pendingToken = id;
        return id;
    }
    
    public abstract boolean isHardwareSupported();
    
    public String loadStoredToken() {
        
        // The whole read runs under the lock, so it cannot interleave with saveToken writing the
        // file or deleteStoredToken removing it.
        synchronized(keyStoreLock) {
            String tokenID = null;
            try {
                File keyStoreFile = new File(getKeyStorePath());
                if(keyStoreFile.exists()) {
                    FileInputStream keyStoreFileInputStream = new FileInputStream(keyStoreFile);
                    try {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Throws if the store password no longer matches the one used when saving,
                    // which sends control to the catch below.
                    keyStore.load(keyStoreFileInputStream, getKeyStorePassword());
                    
                    if(keyStore.containsAlias(keyAlias)) {
                        
                        // The entry password is built like the store password, but from the entry
                        // data and key parts.
                        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, new KeyStore.PasswordProtection(Utility.getInstance().encryptString(String.format("%s%s", SecondaryCredentials.getInstance().getEntryPasswordData(), Credentials.getInstance().getEntryPasswordData()), String.format("%s%s", SecondaryCredentials.getInstance().getEntryPasswordKey(), Credentials.getInstance().getEntryPasswordKey())).toCharArray()));
                        // The secret key bytes are the Base64 form of the token written by
                        // saveToken, so decoding them yields the original UTF-8 token.
                        tokenID = new String(Base64.decode(keyEntry.getSecretKey().getEncoded()), "UTF-8");
                        
                    }
                    
                    } finally {
                        // The stream is closed whether or not loading succeeds.
                        keyStoreFileInputStream.close();
                    }
                    return tokenID;
                    
                }
                
            } catch(Exception exc) {
                // Any failure is printed and yields null, unless the token had already been
                // decoded.
                exc.printStackTrace();
                return tokenID;
            }
        }
        // Reached only when no key store file exists.
        return null;
    }
    
    public String getErrorCode() {
        
        // Checks run in a fixed order and the first failure wins: no hardware, then no network,
        // then no enrolled fingerprint. A null result means ready.
        if(!isHardwareSupported()) {
            return "E_FEATURE_DEVICE_NOT_AVAIL";
        }
        
        if(!Utility.isNetworkAvailable()) {
            return "E_NO_NETWORK";
        }
        if(!isEnrolled()) {
            return "E_TOUCHID_NOT_EROLLED";
        }
        return null;
    }
    
    public abstract boolean isEnrolled();
    
    public boolean hasStoredToken() {
        String tok = loadStoredToken();
        // An empty decoded token counts as no token.
        return (tok!=null) && (tok.length()!=0);
    }
    
    public abstract void startScan();
    
    protected abstract void showMessage(CharSequence message);
    
    protected abstract void onCancelled();
    
    protected void handleFallback() {
        // fallbackCallback must have been set through setCallbacks beforehand; the busy flag is
        // cleared after the fallback runs.
        fallbackCallback.run();
        WatchListItem.getInstance().setBusy(false);
    }
    
    public boolean saveToken() {
        
        // An existing token is never overwritten, so deleteStoredToken must run first to replace
        // it.
        if(hasStoredToken()) {
            return false;
        }
        
        if(pendingToken == null) {
            return false;
        }
        
        synchronized(keyStoreLock) {
            try {
                byte[] tokenID = Base64.encode(pendingToken.getBytes("UTF-8"));
                // The token's Base64 bytes only fill a SecretKeySpec so the token fits a KeyStore
                // secret-key entry; nothing is encrypted with it here.
                SecretKeySpec spec = new SecretKeySpec(tokenID, 0, tokenID.length, "AES");
                
                // Prepare Password
                KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(Utility.getInstance().encryptString(String.format("%s%s", SecondaryCredentials.getInstance().getEntryPasswordData(), Credentials.getInstance().getEntryPasswordData()), String.format("%s%s", SecondaryCredentials.getInstance().getEntryPasswordKey(), Credentials.getInstance().getEntryPasswordKey())).toCharArray());
                
                KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(spec);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading null starts an empty store, so the written file holds only this one
                // entry.
                keyStore.load(null);
                keyStore.setEntry(keyAlias, entry, protection);
                
                // Write the password-protected key store to disk
                
                FileOutputStream fos = new FileOutputStream(getKeyStorePath());
                try {
                    // Uses the same derived store password that loadStoredToken reads with.
                    keyStore.store(fos, getKeyStorePassword());
                } finally {
                    fos.close();
                }
                
            } catch(Exception exc) {
                exc.printStackTrace();
                return false;
            }
        }
        
        // Cleared only after a successful write, so a failed save can be retried with the same
        // token.
        pendingToken = null;
        return true;
    }
    
    /**
     * Replaces all three callbacks at once; the dialog callback skips a null done or alternative.
     */
    protected void setCallbacks(Runnable done, Runnable alternative, Runnable fallback) {
        successCallback = done;
        alternativeCallback = alternative;
        fallbackCallback = fallback;
    }
    
    public String authenticate(Runnable done, Runnable alternative, Runnable fallback, Runnable alternativeFallback) {
        // Passes true, so authentication is skipped whenever no token is stored.
        return authenticateIfNeeded(done, alternative, fallback, alternativeFallback, true);
    }
    
    public String authenticateIfNeeded(Runnable done, Runnable alternative, Runnable fallback, Runnable alternativeFallback, boolean skipIfNotNeeded) {
        // Readiness errors are returned as codes before any callback is stored or run.
        String error = getErrorCode();
        System.out.println("err ===== > " + error);
        if(error != null) {
            return error;
        }
        
        // No stored token: hand over to the alternative fallback
        if(skipIfNotNeeded && !hasStoredToken()) {
            // With skipIfNotNeeded set and no stored token, alternativeFallback runs and null is
            // returned; without one, E_TOUCHID_NOTFOUND is returned. Either way the stored
            // callbacks stay unchanged.
            if(alternativeFallback != null) {
                alternativeFallback.run();
            } else {
                return "E_TOUCHID_NOTFOUND";
            }
        } else {
            // Otherwise the callbacks are stored for the dialog to run; scanning is not started
            // here.
            setCallbacks(done, alternative, fallback);
        }
        
        return null;
    }
    
    
}
