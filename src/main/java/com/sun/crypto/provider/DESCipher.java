/*
 * Provides DES encryption and decryption as a JCE cipher service. Input that does not fill a whole
 * processing unit is held in a small buffer between update calls. Whole units go to a CipherMode
 * object (ECB, CBC, CFB, OFB or PCBC) that wraps a DES core, and PKCS5 padding is added or
 * stripped in the final step when padding is enabled. Mode and padding are chosen first.
 * engineInit then sets the direction, clears the buffer counters and keys the mode object. Update
 * calls come next, and engineDoFinal flushes the buffer, resets the counters and resets any
 * feedback mode. Key wrapping and unwrapping run the same final path over a key's encoded bytes.
 */
package com.sun.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The class also implements BlockCipherHost, but no member here is marked as belonging to that
 * interface.
 */
public final class DESCipher
extends CipherSpi
implements BlockCipherHost
{
    /**
     * DES core built by createCore and handed to each new mode object through setCore, so every
     * mode uses the same core instance.
     */
    protected CipherMode cipherCore;
    /**
     * Holds one of the MODE_ constants. Any value other than MODE_ECB is treated as a FeedbackMode
     * when reading the IV or resetting after a final step.
     */
    protected int mode;
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;
    protected static final int MODE_PCBC = 4;
    /**
     * Input bytes not yet encrypted or decrypted; the valid bytes always start at index 0.
     */
    private byte[] buffer = null;
    /**
     * Size of the unit the mode processes. It is 8 for DES blocks, but CFB or OFB with a bit count
     * set it to bits/8, so "CFB16" makes it 2.
     */
    private int blockSize = 0;
    private int bufferedLength = 0;
    /**
     * Bytes still needed to reach the next 8-byte boundary of all data processed so far, with 8
     * meaning exactly on a boundary. It only changes while blockSize is not 8. For example, with
     * 2-byte units, processing 6 bytes from 8 leaves 2, and then 4 more bytes give 8 - (4-2)%8 =
     * 6.
     */
    private int lastUnit = 8;
    /**
     * A null value means NoPadding.
     */
    private CipherPadding padding = null;
    private CipherMode cipherMode = null;
    /**
     * Set by engineInit from the requested Cipher mode; both wrap and unwrap reuse the encrypt and
     * decrypt paths.
     */
    private boolean decrypting = false;
    /**
     * Lazily filled cache for the IvParameterSpec class object, used by the AlgorithmParameters
     * form of engineInit.
     */
    static Class ivParameterSpecClass;

    /**
     * The default setup is DES in ECB mode with PKCS5 padding.
     */
    public DESCipher()
    {

        // Refuse to run if the provider classes fail the integrity check.
        if (!SunJCE.checkIntegrity(com.sun.crypto.provider.DESCipher.class))
            throw new SecurityException("The SunJCE provider may have been tampered.");

        try {
            createCore();
            blockSize = 8;
            // Sixteen bytes is enough because engineUpdate leaves at most 15 bytes buffered. For
            // padded decryption it keeps between 8 and 15 bytes; otherwise it keeps fewer than
            // blockSize bytes.
            buffer = new byte[16];
            mode = MODE_ECB;
            cipherMode = new ECBMode();
            ((ECBMode)cipherMode).setCore(cipherCore);
            padding = new PKCS5Padding();
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * ECB and PKCS5Padding are built directly. Any other name is checked and built by
     * engineSetMode or engineSetPadding, which throw for names they do not know.
     */
    public DESCipher(String paramString1, String paramString2)
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {

        // Refuse to run if the provider classes fail the integrity check.
        if (!SunJCE.checkIntegrity(com.sun.crypto.provider.DESCipher.class))
            throw new SecurityException("The SunJCE provider may have been tampered.");

        createCore();
        blockSize = 8;
        // Sized for the same 15-byte worst case as the default constructor.
        buffer = new byte[16];

        if (paramString1.equalsIgnoreCase("ECB")) {
            mode = MODE_ECB;
            cipherMode = new ECBMode();
            ((ECBMode)cipherMode).setCore(cipherCore);
        } else {
            engineSetMode(paramString1);
        }

        if (paramString2.equalsIgnoreCase("PKCS5Padding")) {
            padding = new PKCS5Padding();
        } else {
            engineSetPadding(paramString2);
        }
    }

    /**
     * Sends one contiguous run through the mode object in the current direction and returns the
     * byte count it was given. Null input or a zero length returns 0 without calling the mode. CFB
     * and OFB accept any length; the other modes need a multiple of blockSize.
     */
    private int implCrypt(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, int paramInt3)
    throws IllegalBlockSizeException
    {
        if ((paramArrayOfByte1 == null) || (paramInt3 == 0))
            return 0;
        if ((mode != MODE_CFB) && (mode != MODE_OFB) && (paramInt3 % blockSize != 0)) {
            if (padding != null)
                throw new IllegalBlockSizeException("Input length (with padding) not multiple of " + blockSize + " bytes");
            throw new IllegalBlockSizeException("Input length not multiple of " + blockSize + " bytes");
        }

        if (decrypting) {
            cipherMode.decrypt(paramArrayOfByte1, paramInt1, paramInt3, paramArrayOfByte2, paramInt2);
        } else {
            cipherMode.encrypt(paramArrayOfByte1, paramInt1, paramInt3, paramArrayOfByte2, paramInt2);
        }

        return paramInt3;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class classForName(String paramString) {
        try {
            return Class.forName(paramString);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void createCore() {
        cipherCore = new DESCrypt();
    }

    /**
     * Finishes an operation over the buffered bytes plus this input. In this method, k is the
     * total input, i2 the pad length and i1 the output size needed. With 8-byte blocks and PKCS#5,
     * 13 bytes get 3 pad bytes and need 16. With smaller CFB/OFB units, the pad length is the
     * lastUnit distance to the next 8-byte boundary.
     */
    @Override
    protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws BadPaddingException, IllegalBlockSizeException, ShortBufferException
    {
        byte[] arrayOfByte = paramArrayOfByte2;
        int n = 0;
        int i2 = 0;
        int i1 = 0;
        int k = bufferedLength + paramInt2;

        if (blockSize != 8) {
            int i = lastUnit;
            lastUnit = ((k < i) ? i - k : 8 - (k - i) % 8);
            i2 = lastUnit;
        } else if (padding != null) {
            i2 = padding.padLength(k);
        }
        // When padded decryption ends off an 8-byte boundary, there can be no complete padded
        // block to strip.
        if ((lastUnit > 0) && (lastUnit != 8) && (padding != null) && decrypting)
        {
            throw new IllegalBlockSizeException("Input length must be multiple of 8 when decrypting with padded cipher");
        }

        if ((!decrypting) && (padding != null)) {
            i1 = k + i2;
        } else {
            i1 = k;
        }

        // The size check is skipped for padded decryption, because that output is staged in a
        // temporary array and checked after unpadding.
        if ((paramArrayOfByte2 == null) || (((paramArrayOfByte2.length - paramInt3 < i1) && ((!decrypting) || (padding == null)))))
        {
            throw new ShortBufferException("Output buffer too short: " + (paramArrayOfByte2.length - paramInt3) + " bytes given, " + i1 + " bytes needed");
        }

        // For padded encryption, the buffered bytes, the input and the pad bytes are joined into
        // one array of exactly i1 bytes, then encrypted straight into the caller's output.
        if ((padding != null) && (!decrypting))
        {
            byte[] arrayOfByte1 = new byte[i1];

            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, arrayOfByte1, 0, bufferedLength);
            }

            if (paramInt2 != 0) {
                System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte1, bufferedLength, paramInt2);
            }

            padding.pad(arrayOfByte1, k, i2);

            n = implCrypt(arrayOfByte1, 0, paramArrayOfByte2, paramInt3, i1);
        } else {
            // Padded decryption writes into a fresh k-byte array at offset 0, so the padding can
            // be stripped before anything reaches the caller.
            int i = paramInt3;

            if (padding != null) {
                arrayOfByte = new byte[k];
                i = 0;
            }

            // With nothing buffered, the input is processed in place; otherwise buffer and input
            // are first joined into one array.
            if (bufferedLength == 0) {
                n = implCrypt(paramArrayOfByte1, paramInt1, arrayOfByte, i, paramInt2);
            } else {
                byte[] arrayOfByte1 = new byte[k];
                System.arraycopy(buffer, 0, arrayOfByte1, 0, bufferedLength);

                if (paramInt2 != 0) {
                    System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte1, bufferedLength, paramInt2);
                }

                n = implCrypt(arrayOfByte1, 0, arrayOfByte, i, k);
            }
        }

        if (decrypting) {
            if (padding != null) {
                // unpad returns the length of the data without padding, or a negative value when
                // the pad bytes are malformed.
                n = padding.unpad(arrayOfByte, 0, n);
                if (n < 0) {
                    throw new BadPaddingException("Given final block not properly padded");
                }

                if (paramArrayOfByte2.length - paramInt3 < n)
                    throw new ShortBufferException("Output buffer too short: " + (paramArrayOfByte2.length - paramInt3) + " bytes given, " + n + " bytes needed");

                for (int i = 0; i < n; i++) {
                    paramArrayOfByte2[paramInt3 + i] = arrayOfByte[i];
                }
            }
        }

        // Clearing the counters and resetting the feedback mode lets the cipher start a new
        // operation with the same key without another init.
        bufferedLength = 0;
        lastUnit = 8;

        if (mode != MODE_ECB) {
            ((FeedbackMode)cipherMode).reset();
        }

        return n;
    }

    /**
     * Allocates the predicted output size, runs the buffer-based final step, and trims the array
     * when padding removal produced fewer bytes. A ShortBufferException gives a null result.
     */
    @Override
    protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws BadPaddingException, IllegalBlockSizeException
    {
        byte[] arrayOfByte = null;

        try {
            int i = engineGetOutputSize(paramInt2);
            arrayOfByte = new byte[i];
            int j = engineDoFinal(paramArrayOfByte, paramInt1, paramInt2, arrayOfByte, 0);
            if (j < i) {
                byte[] arrayOfByte1 = new byte[j];
                if (j != 0) {
                    System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, j);
                }
                arrayOfByte = arrayOfByte1;
            }
        } catch (ShortBufferException localShortBufferException) {
            arrayOfByte = null;
        }

        return arrayOfByte;
    }

    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    @Override
    protected byte[] engineGetIV() {
        return mode == MODE_ECB ? null : ((FeedbackMode)cipherMode).getIV();
    }

    @Override
    protected int engineGetKeySize(Key paramKey) throws InvalidKeyException {
        if (paramKey.getEncoded().length != 8) {
            throw new InvalidKeyException();
        }
        return 56;
    }

    @Override
    protected int engineGetOutputSize(int paramInt) {
        int i = bufferedLength + paramInt;
        if (padding == null) {
            return i;
        }
        if (decrypting) {
            return i;
        }
        if (blockSize != 8) {
            return (i < lastUnit) ? lastUnit : i + 8 - (i - lastUnit) % 8;
        }

        return i + padding.padLength(i);
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (mode == MODE_ECB)
            return null;

        IvParameterSpec localIvParameterSpec = new IvParameterSpec(engineGetIV());

        AlgorithmParameters localObject = null;
        try {
            localObject = AlgorithmParameters.getInstance("DES", "SunJCE");
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException1) {
            throw new RuntimeException("SunJCE called, but not configured");
        }
        catch (NoSuchProviderException localNoSuchProviderException) {
            throw new RuntimeException("SunJCE called, but not configured");
        }
        try
        {
            localObject.init(localIvParameterSpec);
        } catch (InvalidParameterSpecException localInvalidParameterSpecException) {
            throw new RuntimeException("IvParameterSpec not supported");
        }
        return localObject;
    }

    @Override
    protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        IvParameterSpec localIvParameterSpec = null;
        if (paramAlgorithmParameters != null)
            try {
                localIvParameterSpec = (IvParameterSpec)paramAlgorithmParameters.getParameterSpec(ivParameterSpecClass == null ? (ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec")) : ivParameterSpecClass);
            }
            catch (InvalidParameterSpecException localInvalidParameterSpecException) {
                throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
            }
        engineInit(paramInt, paramKey, localIvParameterSpec, paramSecureRandom);
    }

    @Override
    protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
    {
        if ((paramInt == Cipher.DECRYPT_MODE) || (paramInt == Cipher.UNWRAP_MODE))
        {
            if (mode != MODE_ECB) {
                throw new InvalidKeyException("Parameters missing");
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (paramKey == null) {
            throw new InvalidKeyException("No key given");
        }
        // Dropping leftovers before keying keeps input buffered under an earlier key from mixing
        // into the new operation.
        bufferedLength = 0;
        lastUnit = 8;
        if ((mode == MODE_ECB) || (paramSecureRandom == null)) {
            cipherMode.init(paramKey);
        } else {
            byte[] arrayOfByte = new byte[8];
            paramSecureRandom.nextBytes(arrayOfByte);
            IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte);
            try {
                cipherMode.init(paramKey, localIvParameterSpec);
            } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
            }
        }
    }

    @Override
    protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        if ((paramInt == Cipher.DECRYPT_MODE) || (paramInt == Cipher.UNWRAP_MODE))
        {
            if ((mode != MODE_ECB) && (paramAlgorithmParameterSpec == null)) {
                throw new InvalidAlgorithmParameterException("Parameters missing");
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (paramKey == null) {
            throw new InvalidKeyException("No key given");
        }
        bufferedLength = 0;
        lastUnit = 8;
        if (mode == MODE_ECB) {
            cipherMode.init(paramKey);
            return;
        }

        if (paramAlgorithmParameterSpec != null) {
            if ((paramAlgorithmParameterSpec instanceof IvParameterSpec)) {
                cipherMode.init(paramKey, (IvParameterSpec)paramAlgorithmParameterSpec);
                return;
            }

            throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
        }

        if (paramSecureRandom == null) {
            cipherMode.init(paramKey);
            return;
        }

        byte[] arrayOfByte = new byte[8];
        paramSecureRandom.nextBytes(arrayOfByte);
        IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte);
        cipherMode.init(paramKey, localIvParameterSpec);
    }

    @Override
    protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
    {
        if (paramString == null) {
            throw new NoSuchAlgorithmException("null mode");
        }
        String str1 = paramString.toUpperCase();
        CipherMode localCipherMode = null;

        if (str1.equals("ECB")) {
            return;
        }

        if (str1.equals("CBC")) {
            mode = MODE_CBC;
            localCipherMode = new CBCMode();
            ((CBCMode)localCipherMode).setCore(cipherCore);
        } else if (str1.startsWith("CFB"))
        {
            mode = MODE_CFB;
            // A numeric suffix gives the feedback size in bits. It must be a multiple of 8 and at
            // most 64, so "CFB16" yields 2-byte units and "CFB72" is rejected.
            if (paramString.length() > 3) {
                Integer localInteger = null;
                try {
                    localInteger = Integer.valueOf(paramString.substring(3));
                } catch (NumberFormatException localNumberFormatException) {
                    throw new NoSuchAlgorithmException("Algorithm mode: " + paramString + " not implemented");
                }

                if ((localInteger != null) && ((localInteger.intValue() % 8 != 0) || ((blockSize = localInteger.intValue() >> 3) > 8)))
                {
                    throw new NoSuchAlgorithmException("Invalid algorithm mode: " + paramString);
                }

                localCipherMode = new CFBMode(blockSize);
            } else {
                localCipherMode = new CFBMode();
            }
            ((CFBMode)localCipherMode).setCore(cipherCore);

        }
        else if (str1.startsWith("OFB"))
        {
            mode = MODE_OFB;
            // Same suffix rule as CFB: "OFB32" gives 4-byte units.
            if (paramString.length() > 3) {
                Integer localInteger = null;
                try {
                    localInteger = Integer.valueOf(paramString.substring(3));
                } catch (NumberFormatException localNumberFormatException1) {
                    throw new NoSuchAlgorithmException("Algorithm mode: " + paramString + " not implemented");
                }

                if ((localInteger != null) && ((localInteger.intValue() % 8 != 0) || ((blockSize = localInteger.intValue() >> 3) > 8)))
                {
                    throw new NoSuchAlgorithmException("Invalid algorithm mode: " + paramString);
                }

                localCipherMode = new OFBMode(blockSize);
            } else {
                localCipherMode = new OFBMode();
            }
            ((OFBMode)localCipherMode).setCore(cipherCore);

        }
        else if (str1.equals("PCBC")) {
            mode = MODE_PCBC;
            localCipherMode = new PCBCMode();
            ((PCBCMode)localCipherMode).setCore(cipherCore);
        } else {
            throw new NoSuchAlgorithmException("Cipher mode: " + paramString + " not found");
        }

        // The mode object is replaced only here, after the name has been fully parsed.
        cipherMode = localCipherMode;
    }

    @Override
    protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
    {
        if (paramString == null) {
            throw new NoSuchPaddingException("null padding");
        }
        if (paramString.equalsIgnoreCase("PKCS5Padding")) {
            return;
        }
        if (paramString.equalsIgnoreCase("NoPadding")) {
            padding = null;
            return;
        }

        throw new NoSuchPaddingException("Paddding: " + paramString + " not implemented");
    }

    @Override
    protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException
    {
        byte[] arrayOfByte = null;
        try {
            arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
        } catch (BadPaddingException localBadPaddingException) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException localIllegalBlockSizeException) {
            throw new InvalidKeyException();
        }

        switch (paramInt)
        {
        case Cipher.PUBLIC_KEY:
            return KeyUnwrapper.unwrapPublicKey(arrayOfByte, paramString);
        case Cipher.PRIVATE_KEY:
            return KeyUnwrapper.unwrapPrivateKey(arrayOfByte, paramString);
        case Cipher.SECRET_KEY:
            return KeyUnwrapper.unwrapSecretKey(arrayOfByte, paramString);
        }
        return null;
    }

    @Override
    protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
    {
        int j = bufferedLength + paramInt2;
        if ((padding != null) && (decrypting))
            j -= 8;
        int i;
        if (j < 0) {
            j = 0;
        }
        i = j - j % blockSize;

        if ((paramArrayOfByte2 == null) || (paramArrayOfByte2.length - paramInt3 < i))
        {
            throw new ShortBufferException("Output buffer must be (at least) " + i + " bytes long");
        }

        if (i > 0) {
            byte[] arrayOfByte = new byte[i];
            // k is the number of input bytes used and n the number of buffered bytes used. When
            // fewer bytes are processed than are buffered, k is clamped to 0 and the whole input
            // is left over.
            int k = i - bufferedLength;
            int n = bufferedLength;
            int m = 0;

            if (k < 0) {
                k = 0;
                n = i;
                m = paramInt2;
            } else {
                m = paramInt2 - k;
            }

            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, arrayOfByte, 0, n);
            }

            if (k > 0) {
                System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte, n, k);
            }
            try
            {
                if (decrypting) {
                    cipherMode.decrypt(arrayOfByte, 0, i, paramArrayOfByte2, paramInt3);
                } else {
                    cipherMode.encrypt(arrayOfByte, 0, i, paramArrayOfByte2, paramInt3);
                }
            }
            catch (IllegalBlockSizeException localIllegalBlockSizeException) {
            }
            // Carries the 8-byte boundary distance forward so that padded final steps for small
            // CFB/OFB units know how many pad bytes to add.
            if (blockSize != 8) {
                if (i < lastUnit) {
                    lastUnit -= i;
                } else {
                    lastUnit = 8 - (i - lastUnit) % 8;
                }
            }

            // Moves the input window past the bytes consumed and shifts any unused buffered bytes
            // down to index 0 before the leftover input is appended.
            paramInt2 = m;
            paramInt1 += k;
            bufferedLength -= n;
            if (bufferedLength > 0)
                System.arraycopy(buffer, n, buffer, 0, bufferedLength);
        }
        if (paramInt2 > 0) {
            System.arraycopy(paramArrayOfByte1, paramInt1, buffer, bufferedLength, paramInt2);
        }

        bufferedLength += paramInt2;
        return (i >= 0) ? i : 0;
    }

    @Override
    protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
        byte[] arrayOfByte1 = null;

        try {
            int i = engineGetOutputSize(paramInt2);
            byte[] arrayOfByte2 = new byte[i];
            int j = engineUpdate(paramArrayOfByte, paramInt1, paramInt2, arrayOfByte2, 0);
            arrayOfByte1 = arrayOfByte2;
            if (j < i) {
                arrayOfByte1 = new byte[j];
                System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 0, j);
            }
        } catch (ShortBufferException localShortBufferException) {
        }
        return arrayOfByte1;
    }

    @Override
    protected byte[] engineWrap(Key paramKey)
    throws InvalidKeyException, IllegalBlockSizeException
    {
        byte[] arrayOfByte = null;

        byte[] arrayOfByte1 = paramKey.getEncoded();
        if ((arrayOfByte1 == null) || ((arrayOfByte1.length == 0)))
            throw new InvalidKeyException("Cannot get an encoding of the key to be wrapped");
        try
        {
            arrayOfByte = engineDoFinal(arrayOfByte1, 0, arrayOfByte1.length);
        }
        catch (BadPaddingException localBadPaddingException) {
        }
        return arrayOfByte;
    }
}
