/*
 * Turns a stored secret into time-based passcodes. initialize loads the secret from SecureStore,
 * appends filler characters, Base64-decodes it into an HMAC-SHA256 key, and builds the step and
 * passcode objects. generateCode then maps a time to a counter and returns the passcode for it.
 * initialize must run first, since it is the only place both objects are set.
 */
package app.core;

import android.content.Context;

import com.Ostermiller.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import security.totp.PassCodeGenerator;
import security.totp.TimeStep;

public class OtpGenerator {

    PassCodeGenerator digester;
    TimeStep timeCounter;
    SecureStore secureStore;

    public OtpGenerator(Context context) {
        this.secureStore = new SecureStore(context);
    }

    public void initialize() {
        String sharedSecrete = secureStore.loadGeneratorSecret();
        // The count of 'A' characters appended comes from the linked pid's length, not the
        // secret's. A length of 6 gives (4 - 2) % 4 = 2, so "%02d" formats 0 as "00", which
        // becomes "AA". A length of 8 gives 0, and nothing is appended.
        int missing = ( 4 - (secureStore.loadLinkedPid().length() % 4));
        missing %= 4;

        if (missing != 0) {
            String lockHash = "0";
            String paddingSecrete = String.format("%0" + missing + "d", Integer.valueOf(lockHash)).replace("0", "A");
            sharedSecrete = sharedSecrete + paddingSecrete;
        }
        timeCounter = new TimeStep(30L);
        byte[] sharedSecretByte = Base64.decodeToBytes(sharedSecrete);
        // create a mac
        Mac mac = null;
        try {
            mac = Mac.getInstance("HMACSHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            mac.init(new SecretKeySpec(sharedSecretByte,"HMACSHA256"));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // digester to output our passcodes
        digester = new PassCodeGenerator(mac,6);
    }

    public String generateCode(long time) {
        String currentPasscode = "";
        try {
            currentPasscode = digester.generate(timeCounter.toCounter(time));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // An empty string comes back when generation throws.
        return currentPasscode;
    }
}
