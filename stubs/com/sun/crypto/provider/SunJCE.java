// Compile-time stand-in for the JDK's own SunJCE provider, which javac --release cannot see (its
// package is not exported). At run time the JDK's real class is used (surefire exports the package).
package com.sun.crypto.provider;

public final class SunJCE extends java.security.Provider {

    public SunJCE() {
        super("SunJCE", "11", "SunJCE provider (compile-time stand-in)");
    }
}
