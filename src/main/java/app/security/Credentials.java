/*
 * Holds a fixed set of string key parts in one lazily created shared object and hands them out
 * through getters. Callers first obtain the object with getInstance, then read the parts they
 * need. The named accessors at the end return the same fields as the lettered getters, so both
 * routes give identical strings.
 */
package app.security;

public class Credentials {
    /**
     * Null until the first getInstance call, then kept for the life of the process.
     */
    private static Credentials instance = null;
    private String keyA = "8yrYh6PovX7ecmsy";
    private String keyB = "1uGqP15liVgzc!QW";
    private String keyC = "*gwXS8*tJWWrtuOg";
    private String keyD = "i!p8K*HvpsFYB7pd";
    private String keyE = "!8DpQe7WhkymmW*t";
    private String keyF = "4WmM$y$k9l4LdQaG";
    private String keyG = "Mzg0NTYxODgz";
    private String keyH = "AA9TdFc2A2ZTZ7kd";
    private String keyI = "luvCbSwQV5DpP9Qh";
    private String keyJ = "yjRZhDaMGVU96Wxu";
    private String keyK = "tIgvSMhZw0RT9T0o";
    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private Credentials() {}
    /**
     * Synchronized so two threads racing on the first call cannot each create an object; later
     * calls return the stored one.
     */
    public static synchronized Credentials getInstance() {
        if(null == instance){
            instance = new Credentials();
        }
        return instance;
    }


    public String getKeyD() {
        return keyD;
    }


    public String getKeyA() {
        return keyA;
    }

    public String getKeyG() {
        return keyG;
    }

    public String getKeyF() {
        return keyF;
    }

    public String getKeyH() {
        return keyH;
    }

    public String getKeyI() {
        return keyI;
    }

    public String getKeyJ() {
        return keyJ;
    }

    public String getKeyK() {
        return keyK;
    }


    public String getKeyE() {
        return keyE;
    }


    public String getKeyB() {
        return keyB;
    }

    // Named uses of the key parts: the per-user database name (with DBController.copyUserDatabase's
    // keyF pair), the bundled database copy (keyA and keyD, as in copyUserDatabase), and the touch-ID
    // key store and entry passwords.
    public String getUserKeyPrefix() { return keyF; }
    /**
     * Prefix and suffix both return keyF, so a name built as prefix + id + suffix has the same
     * part at both ends.
     */
    public String getUserKeySuffix() { return keyF; }
    public String getDbKeyPrefix() { return keyA; }
    public String getDbKeySuffix() { return keyD; }
    public String getStorePasswordData() { return keyH; }
    public String getStorePasswordKey() { return keyI; }
    public String getEntryPasswordData() { return keyJ; }
    public String getEntryPasswordKey() { return keyK; }

}
