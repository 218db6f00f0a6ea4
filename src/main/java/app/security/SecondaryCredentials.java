/*
 * Holds a second fixed set of string key parts in its own lazily created shared object, with the
 * same getter layout as Credentials but different values. Callers obtain it through getInstance,
 * then read parts either by letter or through the named accessors at the end. Those accessors map
 * onto the same lettered fields as in Credentials.
 */
package app.security;

public class SecondaryCredentials {
    /**
     * Null until the first getInstance call, after which every caller shares this one object.
     */
    private static SecondaryCredentials instance = null;
    private String keyA = "JcDPDL7E4EW!24ke";
    private String keyB = "9wkAUJpWLN1o4XDV";
    private String keyC = "BbfcSZiEtZR0AWbO";
    private String keyD = "DCCigVOQNC8J!azz";
    private String keyE = "URpdNg9WGOMqOLMX";
    private String keyF = "nSOeUEwZdEbj40kP";
    private String keyG = "NjM3MzI3MjAz";
    private String keyH = "Nn0UcH5cfav2cIfr";
    private String keyI = "SAm1Qx6JYBGpsjz8";
    private String keyJ = "BZiRjrjjxOXvHl1T";
    private String keyK = "TCbvRsANdd2c40WH";
    /**
     * Private, so objects can only come from getInstance.
     */
    private SecondaryCredentials() {}
    /**
     * Synchronized so concurrent first calls cannot each build an object.
     */
    public static synchronized SecondaryCredentials getInstance() {
        if(null == instance){
            instance = new SecondaryCredentials();
        }
        return instance;
    }


    public String getKeyD() {
        return keyD;
    }


    public String getKeyA() {
        return keyA;
    }

    public String getKeyF() {
        return keyF;
    }

    public String getKeyG() {
        return keyG;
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
