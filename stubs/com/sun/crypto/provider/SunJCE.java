// Compile-time stand-in for the JDK's own SunJCE provider, which javac --release cannot see (its
// package is not exported). At run time on the JVM the JDK's real class is used (surefire exports the
// package). It holds what the tree's DESCipher and DESedeCipher ask of their provider: the integrity
// check (checkIntegrity, old name a) and the "DES"/"DESede" AlgorithmParameters that carry their IV.
package com.sun.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

public final class SunJCE extends java.security.Provider {

    private static final String PACKAGE = "com.sun.crypto.provider.";

    public SunJCE() {
        super("SunJCE", "11", "SunJCE provider (compile-time stand-in)");
        put("AlgorithmParameters.DES", IvParameters.class.getName());
        put("AlgorithmParameters.DESede", IvParameters.class.getName());
    }

    /** Whether c is a class of this provider: a top-level class of its package, from its class loader. */
    static boolean checkIntegrity(Class<?> c) {
        return c != null && c.getClassLoader() == SunJCE.class.getClassLoader()
                && c.getName().startsWith(PACKAGE) && c.getName().indexOf('.', PACKAGE.length()) < 0
                && c.getName().indexOf('$') < 0;
    }

    /** The old name of checkIntegrity. */
    static boolean a(Class<?> c) {
        return checkIntegrity(c);
    }

    /** The IV of a DES or DESede cipher in CBC/CFB/OFB/PCBC, encoded as a DER OCTET STRING. */
    public static final class IvParameters extends AlgorithmParametersSpi {

        private static final int IV_LENGTH = 8;
        private byte[] iv;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
            if (!(spec instanceof IvParameterSpec)) {
                throw new InvalidParameterSpecException("IvParameterSpec expected");
            }
            byte[] given = ((IvParameterSpec) spec).getIV();
            if (given.length != IV_LENGTH) {
                throw new InvalidParameterSpecException("IV not " + IV_LENGTH + " bytes long");
            }
            iv = given;
        }

        @Override
        protected void engineInit(byte[] encoded) throws IOException {
            if (encoded.length != IV_LENGTH + 2 || encoded[0] != 0x04 || encoded[1] != IV_LENGTH) {
                throw new IOException("Not a DER octet string of " + IV_LENGTH + " bytes");
            }
            iv = Arrays.copyOfRange(encoded, 2, encoded.length);
        }

        @Override
        protected void engineInit(byte[] encoded, String format) throws IOException {
            if (format != null && !format.equalsIgnoreCase("ASN.1")) {
                throw new IOException("Only ASN.1 format supported");
            }
            engineInit(encoded);
        }

        @Override
        protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec)
                throws InvalidParameterSpecException {
            if (!spec.isAssignableFrom(IvParameterSpec.class)) {
                throw new InvalidParameterSpecException("Inappropriate parameter specification");
            }
            return spec.cast(new IvParameterSpec(iv));
        }

        @Override
        protected byte[] engineGetEncoded() {
            byte[] encoded = new byte[IV_LENGTH + 2];
            encoded[0] = 0x04;
            encoded[1] = IV_LENGTH;
            System.arraycopy(iv, 0, encoded, 2, IV_LENGTH);
            return encoded;
        }

        @Override
        protected byte[] engineGetEncoded(String format) throws IOException {
            if (format != null && !format.equalsIgnoreCase("ASN.1")) {
                throw new IOException("Only ASN.1 format supported");
            }
            return engineGetEncoded();
        }

        @Override
        protected String engineToString() {
            StringBuilder sb = new StringBuilder("Initialization vector:");
            for (byte b : iv) {
                sb.append(' ').append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        }
    }
}
