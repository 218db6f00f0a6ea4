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

final public class DESedeCipher
	extends CipherSpi
	implements SunJCE_n
{
    /**
     * Constants for the mode.
     */
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;
    protected static final int MODE_PCBC = 4;

    /**
     * Holds input that has not yet filled a block. It is sized 2 * 8 so that a padded decrypt can
     * keep up to 15 bytes.
     */
    private byte buffer[] = null;
    private int blockSize = 0;
    /**
     * Number of valid bytes at the start of buffer.
     */
    private int bufferedLen = 0; 
    private int padState = 8;	// state of padding 
    /**
     * A null value means NoPadding. Every padded path tests for null first.
     */
    private SunJCE_d padding = null;
    private SunJCE_e mode = null;
    /**
     * Set by engineInit, true for DECRYPT_MODE and UNWRAP_MODE.
     */
    private boolean decrypting = false;

    /**
     * Index of the current mode of operation (one of the MODE_ constants).
     */
    protected int modeIndex;
    protected SunJCE_e cipherEngine;

    public DESedeCipher() {

	// Verify the implementation and/or integrity of this object.
	if (!SunJCE.a(DESedeCipher.class)) {
	    throw new SecurityException
		("The SunJCE provider may have been tampered.");
	}
	try{
	    this.initEngine();
	    this.blockSize = 8;
	    this.buffer = new byte[2 * blockSize];
	    this.modeIndex = MODE_ECB;
	    SunJCE_s ecbMode = new SunJCE_s();
	    ecbMode.a(cipherEngine);
	    this.mode = ecbMode;
	    this.padding = new SunJCE_t();
	} catch(NoSuchAlgorithmException ex){ /* Do nothing */ }
    }
    /**
     * Constructs an implementation of the DESede Cipher by selecting the
     * desired mode of operation and padding.
     *
     * @param mode the desired mode of operation. The supported modes are:
     * "ECB", "CBC", "PCBC", "OFB+<bit-size>", and "CFB+<bit-size>".
     * @param padding the desired padding. The supported paddings are
     * "NoPadding" and "PKCS5Padding".
     *
     */
    public DESedeCipher(String mode, String padding)
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	// Verify the implementation and/or integrity of this object.
	if (!SunJCE.a(DESedeCipher.class)) {
	    throw new SecurityException
		("The SunJCE provider may have been tampered.");
	}
	this.initEngine();
	this.blockSize = 8;
	this.buffer = new byte[2 * blockSize];
	if (mode.equalsIgnoreCase("ECB")) {
	    modeIndex = MODE_ECB;
	    SunJCE_s ecbMode = new SunJCE_s();
	    ecbMode.a(cipherEngine);
	    this.mode = ecbMode;
	} else {
	    engineSetMode(mode);
	}
	// A padding other than PKCS5Padding goes through engineSetPadding, which leaves null for
	// NoPadding and throws for anything else.
	if (padding.equalsIgnoreCase("PKCS5Padding")) {
	    this.padding = new SunJCE_t();
	} else {
	    engineSetPadding(padding);
	}
    }

    /**
     * The underlying engine is capable of handling whatever
     * input is passed to it; the only possible problems would be illegal
     * input lengths in modes that require an integer number of blocks.
     */
    private int cipherBlocks(byte[] in,
                             int inOfs,
                             byte[] out,
                             int outOfs,
                             int len) throws IllegalBlockSizeException {
        // Null or empty input returns 0 without touching mode.
        if (in == null || len == 0)
            return 0;	// short-circuit

	// CFB and OFB accept any length. The other modes need whole 8-byte blocks, and the message
	// differs depending on whether padding is set.
	if (modeIndex != MODE_OFB && modeIndex != MODE_CFB)
	    if (len % blockSize != 0)
		if (this.padding != null)
		    throw new IllegalBlockSizeException("Input length " +
		        "(with padding) not multiple of " +
		        this.blockSize + " bytes");
		else
		    throw new IllegalBlockSizeException("Input length " +
		        "not multiple of " + this.blockSize + " bytes");

	// b is called when decrypting and a otherwise. The return value is always len.
	if (decrypting)
	    mode.b(in, inOfs, len, out, outOfs);
	else 
	    mode.a(in, inOfs, len, out, outOfs);
    return (len);
    }

    /**
     * Converts a fully-qualified type name (passed as a String) into
     * a Class object.
     */
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException cnfe) {
	    // The checked exception becomes an unchecked error, so callers need no handler.
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }
    protected void initEngine(){
	    cipherEngine = new SunJCE_v();
    }

    /**
     * Finishes a multiple-part operation.  The data is 
     * encrypted or decrypted, depending on how this cipher was initialized.
     *
     * <p> The result is stored in the <code>output</code> buffer, starting at
     * position <code>outOfs</code>.
     *
     * <p> Upon return, the internal buffer and the padding state of the
     * cipher are reset.
     *
     * @param input the input buffer
     * @param inOfs the offset in <code>input</code> where the input starts
     * @param inLen the input length
     * @param output the buffer for the result
     * @param outOfs the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    @Override
    protected int engineDoFinal(byte[] input, int inOfs, int inLen,
                                byte[] output, int outOfs)
            throws BadPaddingException, IllegalBlockSizeException,
                   ShortBufferException {

	// buffer for padding
	byte[] padBuffer = null;
	int totalLen;
	int paddingLen = 0;
	int finalOfs = 0;
	int finalLen = 0;
	byte[] finalBuf;

	// totalLen includes bytes buffered by earlier engineUpdate calls, which are processed ahead of
	// the new input.
	totalLen = inLen + bufferedLen;

	// calculate required size of (un)padded output
	if (blockSize != 8) {
	    /* block size other than 8 (CFB/OFB with a bit size) */
	    if (totalLen < padState) {
		paddingLen = padState - totalLen;
		padState -= totalLen;
	    } else {
		paddingLen = 8 - ((totalLen - padState) % 8);
		padState = paddingLen;
	    }
	} else if (padding != null) {
	    paddingLen = this.padding.a(totalLen);
	}
	// padState only moves away from 8 when blockSize is not 8, so this catches a padded decrypt in
	// CFB or OFB with a bit size whose total input was not a multiple of 8. With blockSize 8,
	// misaligned input is caught in cipherBlocks instead.
	if (padState > 0 && padState != 8 && padding != null && decrypting) {
	    throw new IllegalBlockSizeException
		    ("Input length must be multiple of 8 when decrypting " +
	    	"with padded cipher");
	}

	// Only a padded encrypt grows the output. A padded decrypt is sized at totalLen as an upper
	// bound.
	if (decrypting == false && padding != null) {
	    finalLen = totalLen+paddingLen;
	} else {
	    finalLen = totalLen;
	}

	// When decrypting with padding, the output size is only known after unpadding, so that size
	// check is deferred until after padding.c.
	if ((output == null) ||
		((output.length - outOfs) < finalLen) &&
		!(decrypting && padding != null)) {
	    throw new ShortBufferException
		("Output buffer too short: "
		+ (output.length - outOfs)
		+ " bytes given, " + finalLen
		+ " bytes needed");
	}

	if (padding != null && !decrypting) {
	    // Buffered bytes and new input are joined into one array of totalLen + paddingLen bytes.
	    // padding.b then works on the tail that starts at totalLen.
	    padBuffer = new byte[finalLen];
	    
	    if (bufferedLen != 0)
		System.arraycopy(buffer, 0, padBuffer, 0, bufferedLen);
	    if (inLen != 0)
		System.arraycopy(input, inOfs, padBuffer, bufferedLen, inLen);
	    this.padding.b(padBuffer, totalLen, paddingLen);

	    finalBuf = output;
	    finalOfs = outOfs;
	    finalLen = cipherBlocks(padBuffer, 0, finalBuf, finalOfs, finalLen);

	} else {

	    if (padding != null) {
		// A padded decrypt goes into a private array first, because padding.c decides how many
		// bytes reach output.
		finalBuf = new byte[totalLen];
		finalOfs = 0;
	    } else {
		finalBuf = output;
		finalOfs = outOfs;
	    }

	    if (bufferedLen == 0) {

		finalLen = cipherBlocks(input, inOfs, finalBuf, finalOfs,
		    inLen);

	    } else {

		padBuffer = new byte[totalLen];

		System.arraycopy(buffer, 0, padBuffer, 0, bufferedLen);
		if (inLen != 0)
		    System.arraycopy(input, inOfs, padBuffer, bufferedLen,
		    	inLen);

		finalLen = cipherBlocks(padBuffer, 0, finalBuf, finalOfs,
		    totalLen);
	    }
	}

	if (decrypting && padding != null) {

	    // A negative result from padding.c is taken as a bad final block.
	    finalLen = padding.c(finalBuf, 0, finalLen);
	    if (finalLen < 0) {
		throw new BadPaddingException
		    ("Given final block not properly padded");
	    }
	    // This is the deferred size check, now against the unpadded length.
	    if ((output.length - outOfs) < finalLen) {
		throw new ShortBufferException
		    ("Output buffer too short: "
		    + (output.length - outOfs)
		    + " bytes given, " + finalLen
		    + " bytes needed");
	    }
	    for (int i = 0; i < finalLen; i++)
		output[outOfs + i] = finalBuf[i];
	}

	/* Reset the Cipher object to its initial values */
	bufferedLen = 0;
	// Resetting the buffer and padState lets the same key start a new message without another
	// engineInit.
	padState = 8;

	// Only the non-ECB modes are cast to SunJCE_f and given d() here.
	if (this.modeIndex != MODE_ECB)
	    ((SunJCE_f) mode).d();

	return (finalLen);
    }

    /**
     * Finishes a multiple-part operation.  The data is
     * encrypted or decrypted, depending on how this cipher was initialized.
     *
     * <p> The result is stored in a new buffer.
     *
     * <p> Upon return, the internal buffer and the padding state of the
     * cipher are reset.
     *
     * @param input the input buffer
     * @param inOfs the offset in <code>input</code> where the input
     * starts
     * @param inLen the input length
     *
     * @return the new buffer with the result, or null if the output
     * could not be produced
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inOfs, int inLen)
            throws BadPaddingException, IllegalBlockSizeException {
        byte out[] = null;
        try {
            // The estimate can exceed the real result, for example after unpadding or when bytes
            // stay buffered, so the array is trimmed to the returned count.
            int estOutSize = engineGetOutputSize(inLen);
	    out = new byte[estOutSize];
	    int outSize = engineDoFinal(input, inOfs, inLen, out, 0);

	    if (outSize < out.length) {
	        byte[] outCopy = new byte[outSize];
	        if (outSize != 0) System.arraycopy(out, 0, outCopy, 0, 
				outSize);
	        out = outCopy;
	    }
        } catch (ShortBufferException e) {
            // A too-small estimate turns into a null result rather than an exception.
            out = null;
        }
        return out;
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return the block size (in bytes)
     */
    @Override
    protected int engineGetBlockSize() {
        // This is 8 in every mode, even when CFB or OFB process fewer bytes per step.
        return 8;
    }

    /**
     * Returns the initialization vector (IV) in a new buffer.
     *
     * <p> This is useful in the case where a random IV was created.
     *
     * @return the initialization vector in a new buffer, or null in
     * ECB mode.
     */
    @Override
    protected byte[] engineGetIV() {
        if (this.modeIndex == MODE_ECB)
            return null;
        return ((SunJCE_f)mode).c();
    }

    /**
     * Returns the key size of the given key object in bits.
     * Only keys with a 24-byte encoding are accepted.
     *
     * @exception InvalidKeyException if the key encoding is not 24 bytes long
     */
    @Override
    protected int engineGetKeySize(Key key)
    throws InvalidKeyException {
	byte[] encoded = key.getEncoded();
	// Any 24-byte encoding is accepted, and the reported size is always 112 bits.
	if (encoded.length != 24) {
	    throw new InvalidKeyException("Invalid key length: "  +
		encoded.length + " bytes");
	}
	return 112;
    }

    /**
     * Returns the size (in bytes) of a buffer large enough to hold the result
     * of the next <code>engineUpdate</code> or
     * <code>engineDoFinal</code> operation, given the input length
     * <code>inLen</code> (in bytes) and the number of input bytes that have
     * already been buffered.
     */
    @Override
    protected int engineGetOutputSize(int inLen) {
	// A padded decrypt reports totalLen, which is an upper bound, since unpadding can only shrink
	// the result.
	int totalLen = bufferedLen + inLen;

	if (this.padding == null)
	    return totalLen;

	if (this.decrypting)
	    return totalLen; 

	// This uses the same padState arithmetic as engineDoFinal without changing it. For example,
	// with padState 8, totalLen 3 gives 8 and totalLen 10 gives 10 + 8 - 2 = 16.
	if (blockSize != 8) {
	    /* block size other than 8 (CFB/OFB with a bit size) */
	    if (totalLen < padState) {
		return padState;
	    } else {
		return (totalLen + 8 - ((totalLen - padState) % 8));
	    }
	}
	else
	    return totalLen + this.padding.a(totalLen);
    }

    /**
     * Returns the parameters used with this cipher.
     *
     * @return the parameters used with this cipher, or null if this cipher
     * does not use any parameters.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
	// ECB has no IV, so there are no parameters. The other modes wrap the current IV as DESede
	// parameters from SunJCE.
	if (this.modeIndex == MODE_ECB)
	    return null;
	IvParameterSpec ivSpec = new IvParameterSpec(engineGetIV());
	AlgorithmParameters params;
	try {
	    params = AlgorithmParameters.getInstance("DESede", "SunJCE");
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException("SunJCE called, but not configured");
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException("SunJCE called, but not configured");
	}
	try {
	    params.init(ivSpec);
	} catch (InvalidParameterSpecException e) {
	    throw new RuntimeException("IvParameterSpec not supported");
	}
	return params;
    }

    private static boolean checked = false;

    /**
     * Initializes the cipher with a key, the IV taken from the given
     * AlgorithmParameters, and a source of randomness.
     *
     * @param opmode the operation mode of this cipher (this is one of the
     * following:
     * <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
     * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
     * @param key the encryption key
     * @param params the algorithm parameters (or null)
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if no key is given
     * @exception InvalidAlgorithmParameterException if the given algorithm
     * parameters do not contain an IV, or this cipher requires
     * algorithm parameters for decryption and <code>params</code> is null
     */
    @Override
    protected void engineInit(int opmode,
		Key key,
		AlgorithmParameters params,
		SecureRandom random)
	throws InvalidAlgorithmParameterException, InvalidKeyException
    {
	IvParameterSpec ivSpec = null;
	if (params != null) {
	    try {
		// The class is loaded once and then reused from the static field.
		if (ivSpecClass == null) {
		    ivSpecClass =
			loadClass("javax.crypto.spec.IvParameterSpec");
		}
		ivSpec = (IvParameterSpec)
		    params.getParameterSpec(ivSpecClass);
	    } catch (InvalidParameterSpecException e) {
		// Parameters that cannot yield an IvParameterSpec are rejected here.
		throw new InvalidAlgorithmParameterException
		    ("Wrong parameter type: IV expected");
	    }
	}
	engineInit(opmode, key, ivSpec, random);
    }

    /**
     * Cached IvParameterSpec class, loaded on first use.
     */
    static Class ivSpecClass = null;

    /**
     * Initializes this cipher with a key and a source of randomness.
     *
     * <p>In a mode other than ECB a random IV is generated for encryption
     * or key wrapping, and an <code>InvalidKeyException</code> is raised
     * for decryption or key unwrapping.
     *
     * @param opmode the operation mode of this cipher (this is one of the
     * following:
     * <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
     * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
     * @param key the encryption key
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if no key is given or parameters
     * are missing for decryption
     */
    @Override
    protected void engineInit(int opmode,
	 		      Key key,
			      SecureRandom random)
		    throws InvalidKeyException {

	// Without parameters there is no IV to decrypt or unwrap with, so only ECB may decrypt here.
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    if (this.modeIndex != MODE_ECB) {
		throw new InvalidKeyException
		    ("Parameters missing");
	    } else {
		decrypting = true; 
	    }
	} else {
	    decrypting = false;
	}
	if (key == null) {
	    throw new InvalidKeyException("No key given");
	}
	// Reinitialising discards any bytes and padding progress left over from an unfinished
	// operation.
	this.bufferedLen = 0;
	this.padState = 8;

	/*
	 * pick a random IV if no algorithm parameters have been
	 * specified and the mode is other than ECB
	 */
	if ((this.modeIndex != MODE_ECB) && (random != null)) {
		byte[] ivBytes = new byte[8];
		random.nextBytes(ivBytes);
		IvParameterSpec initialVectorParams = new IvParameterSpec(ivBytes);
		try {
			this.mode.a(key, initialVectorParams);
		} catch (InvalidAlgorithmParameterException e) {
			/* ignored */
		}
	} else {
		this.mode.a(key);
	}
    }

    @Override
    protected void engineInit(int opmode,
	 		      Key key,
		    	      AlgorithmParameterSpec params,
			      SecureRandom random) 
		    throws InvalidAlgorithmParameterException, InvalidKeyException {

	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    // A non-ECB decrypt must be given its IV. An ECB decrypt ignores params.
	    if (this.modeIndex != MODE_ECB && params == null) {
		throw new InvalidAlgorithmParameterException
		    ("Parameters missing");
	    } else {
		decrypting = true; 
	    }
	} else {
	    decrypting = false;
	}
	if (key == null) {
	    throw new InvalidKeyException("No key given");
	}
	this.bufferedLen = 0;
	this.padState = 8;
	if (this.modeIndex == MODE_ECB) {
	    this.mode.a(key);
	} else if (params != null) { 
	    // Only an IvParameterSpec is accepted as parameters in non-ECB modes.
	    if (!(params instanceof IvParameterSpec)) {
		throw new InvalidAlgorithmParameterException
		    ("Wrong parameter type: IV expected");
	    } 
	    this.mode.a(key, (IvParameterSpec)params);
	} else {
	    /*
	     * pick a random IV if no algorithm parameters have been
	     * specified and the mode is other than ECB
	     */
	    
	    if (random != null) {
	        byte[] ivBytes = new byte[8];
	        random.nextBytes(ivBytes);
	        IvParameterSpec initialVectorParams = new IvParameterSpec(ivBytes);
	        this.mode.a(key, initialVectorParams);
	    } else {
	        this.mode.a(key);
	    }
	}
    }

    /**
     * Sets the mode of this cipher.
     *
     * @param mode the mode
     */
    @Override
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
	int blockSize = 0;
	if (mode == null) {
	    throw new NoSuchAlgorithmException("null mode");
	}
	String modeUpperCase = mode.toUpperCase();
	// ECB returns without changing the mode. The constructors already install ECB.
	if (modeUpperCase.equals("ECB")) {
	    return;
	} else if (modeUpperCase.equals("CBC")) {
	    this.modeIndex = MODE_CBC;
	    SunJCE_g cbcMode = new SunJCE_g();
	    cbcMode.a(cipherEngine);
	    this.mode = cbcMode;
	} else if (modeUpperCase.startsWith("CFB")) {
	    this.modeIndex = MODE_CFB;
	    Integer bits =null;
	    // A bare "CFB" keeps blockSize 8 and uses the no-argument SunJCE_h. A suffix gives the bit
	    // size, so "CFB16" gives blockSize 2.
	    if (mode.length() > 3) {
		try {
		    bits = Integer.valueOf(mode.substring(3));
		} catch (NumberFormatException e) {
		    throw new NoSuchAlgorithmException("Algorithm mode: "
			+ mode
			+ " not implemented");
		}
	    }
	    // the block size is taken over before its range is checked
	    if (bits != null && bits % 8 == 0 &&
		(this.blockSize = blockSize = bits >> 3) <= 8) {
		SunJCE_h cfbMode = new SunJCE_h(blockSize);
		cfbMode.a(cipherEngine);
		this.mode = cfbMode;
	    } else if (bits == null) {
		SunJCE_h cfbMode = new SunJCE_h();
		cfbMode.a(cipherEngine);
		this.mode = cfbMode;
	    } else {
		throw new NoSuchAlgorithmException("Invalid algorithm mode: "
		    + mode);
	    }
	} else if (modeUpperCase.startsWith("OFB")) {
	    this.modeIndex = MODE_OFB;
	    Integer bits =null;
	    // Same rules as CFB. For example, "OFB32" gives blockSize 4, and a bare "OFB" keeps 8.
	    if (mode.length() > 3) {
		try {
		    bits = Integer.valueOf(mode.substring(3));
		} catch (NumberFormatException e) {
		    throw new NoSuchAlgorithmException("Algorithm mode: "
			+ mode
			+ " not implemented");
		}
	    }
	    // the block size is taken over before its range is checked
	    if (bits != null && bits % 8 == 0 &&
		(this.blockSize = blockSize = bits >> 3) <= 8) {
		SunJCE_i ofbMode = new SunJCE_i(blockSize);
		ofbMode.a(cipherEngine);
		this.mode = ofbMode;
	    } else if (bits == null) {
		SunJCE_i ofbMode = new SunJCE_i();
		ofbMode.a(cipherEngine);
		this.mode = ofbMode;
	    } else {
		throw new NoSuchAlgorithmException("Invalid algorithm mode: "
		    + mode);
	    }
	} else if (modeUpperCase.equals("PCBC")) {
	    this.modeIndex = MODE_PCBC;
	    SunJCE_j pcbcMode = new SunJCE_j();
	    pcbcMode.a(cipherEngine);
	    this.mode = pcbcMode;
	} else {
	    throw new NoSuchAlgorithmException
		("Cipher mode: " + mode + " not found");
	}
    }

    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism
     */
    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
	if (padding == null) {
	    throw new NoSuchPaddingException("null padding");
	}
	// PKCS5Padding returns without change. The constructors install SunJCE_t by default.
	if (padding.equalsIgnoreCase("PKCS5Padding")) {
	    return;
	} else if (padding.equalsIgnoreCase("NoPadding")) {
	    this.padding = null;
	} else {
	    throw new NoSuchPaddingException("Paddding: " + padding +
			" not implemented");
	}
    }

    /**
     * Unwraps a key.
     *
     * <p>The wrapped key material is decrypted with this cipher and the
     * result is turned into a key of the given algorithm and type.
     *
     * @param wrappedKeyArg a byte array containing the key material for
     * the key to be unwrapped
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped
     * key.
     * @param wrappedKeyType the type of the wrapped key.
     * This is one of <code>SECRET_KEY</code>, <code>PRIVATE_KEY</code> or
     * <code>PUBLIC_KEY</code>.
     * @return the unwrapped key, or null for an unknown key type
     *
     * @exception InvalidKeyException if the wrapped key cannot be decrypted
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKeyArg,
		       String wrappedKeyAlgorithm,
		       int wrappedKeyType)
	throws InvalidKeyException
    {

	byte[] temp = null;
	try {
	    // Padding and block-length failures both surface as InvalidKeyException.
	    temp = engineDoFinal(wrappedKeyArg, 0, wrappedKeyArg.length);
	} catch (BadPaddingException e) {
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}
	// The decrypted bytes are passed to SunJCE_k, using a, b or c by key type. An unknown type
	// returns null.
	switch (wrappedKeyType) {
	case Cipher.PUBLIC_KEY:
	    return SunJCE_k.a(temp, wrappedKeyAlgorithm);
	case Cipher.PRIVATE_KEY:
	    return SunJCE_k.b(temp, wrappedKeyAlgorithm);
	case Cipher.SECRET_KEY:
	    return SunJCE_k.c(temp, wrappedKeyAlgorithm);
	}
	return null;
    }

    /**
     * Continues a multiple-part update operation.  The data is encrypted or
     * decrypted, depending on how this cipher was initialized.
     *
     * <p> The first <code>inputLen</code> bytes in the <code>input</code> buffer, starting at
     * <code>inputOffset</code> inclusive, are processed, and the result is stored
     * in the <code>output</code> buffer, starting at <code>outputOffset</code> inclusive.
     * Bytes that do not fill a complete block are buffered for the next call.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result is
     * stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
	byte[] output, int outputOffset)
	throws ShortBufferException 
    {

	int totalLen, curLen;
	int startOutputOffset; 

	totalLen = bufferedLen + inputLen;
	// A padded decrypt holds back the last 8 bytes so that engineDoFinal always has the final
	// block to unpad.
	if (this.padding != null && decrypting)
	    totalLen -= 8;
	if (totalLen < 0) totalLen = 0 ;
	// Only whole blocks are processed. With padding, decrypting, bufferedLen 3 and inputLen 20:
	// totalLen is 23 - 8 = 15, so 8 bytes are processed and 15 are left buffered.
	startOutputOffset = totalLen - (totalLen % blockSize);
	if (output == null ||
	    output.length - outputOffset < startOutputOffset) {
	    throw new ShortBufferException
		("Output buffer must be (at least) "
		+ startOutputOffset + " bytes long");
	}

	if (startOutputOffset > 0) {
	    byte[] cipherText = new byte[startOutputOffset];
	    // number of buffered bytes used for this update
	    int curOfs = bufferedLen;
	    curLen = startOutputOffset - bufferedLen;

	    // This case arises only when more is buffered than is processed. For example, bufferedLen
	    // 15 and inputLen 1 in a padded decrypt process 8 buffered bytes, shift the other 7 down,
	    // and take no new input here.
	    if (curLen < 0) { 
		curOfs = startOutputOffset;
		curLen = 0;
	    }
	    if (bufferedLen != 0)
		System.arraycopy(buffer, 0, cipherText, 0, curOfs);

	    if (curLen > 0)
		System.arraycopy(input, inputOffset, cipherText, curOfs, curLen);

	    try {
		if (decrypting) {
		    this.mode.b(cipherText, 0, startOutputOffset, output, outputOffset);
		} else {
		    this.mode.a(cipherText, 0, startOutputOffset, output, outputOffset);
		}
	    } catch (IllegalBlockSizeException ex) { /* ignored */ }

	    // padState is kept in step with the bytes already processed, so engineDoFinal pads to an
	    // 8-byte boundary counted from the start. For example, padState 8 minus 3 bytes leaves 5.
	    if (blockSize != 8) {
		if (startOutputOffset < this.padState) {
		    this.padState -= startOutputOffset;
		} else
		    this.padState = 8 - ((startOutputOffset -
			this.padState) % 8);
	    }

	    // Whatever input was not consumed here is appended to the buffer below. bufferedLen stays
	    // below 16, the length of buffer: at most blockSize - 1 plus the 8 held back.
	    inputLen -= curLen;
	    inputOffset += curLen;
	    bufferedLen -= curOfs;
	    if (bufferedLen > 0)
		System.arraycopy(buffer, curOfs, buffer, 0, bufferedLen);
	}

	if (inputLen > 0)
	    System.arraycopy(input, inputOffset, buffer, bufferedLen, inputLen);

	bufferedLen += inputLen;

	return startOutputOffset >= 0 ? startOutputOffset : 0;
    }

    /**
     * Continues a multiple-part encryption or
     * decryption operation (depending on how this cipher was initialized),
     * processing another data part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code> buffer,
     * starting at
     * <code>inputOffset</code> inclusive, are processed, and the result is stored
     * in a new buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result, or null if the output
     * could not be produced
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] out = null;

        // The estimate may exceed what engineUpdate writes, so the result is trimmed to outSize.
        int estOutSize = engineGetOutputSize(inputLen);
        out = new byte[estOutSize];
	try {
            int outSize = engineUpdate(input, inputOffset,
		inputLen,
                out, 0);

            if (outSize < out.length) {
                byte[] outCopy = new byte[outSize];
                System.arraycopy(out, 0, outCopy, 0, outSize);
                out = outCopy;
            }
	} catch (ShortBufferException e) {
	    out = null; 
	}
        return out;
    }

    /**
     * Wrap a key.
     *
     * <p>The encoding of the given key is encrypted with this cipher.
     * The result of <code>engineWrap</code> may be passed to the
     * <code>engineUnwrap</code> operation to obtain the original key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key, or null if the padding failed.
     */
    @Override
    protected byte[] engineWrap(Key key)
	throws InvalidKeyException, IllegalBlockSizeException
    {

	byte[] encodedKey = null;
	try {
	    encodedKey = key.getEncoded();
	    // A key with no encoding, or an empty one, is rejected before anything is encrypted.
	    if ((encodedKey == null) || (encodedKey.length == 0)) {
		throw new InvalidKeyException("Cannot get an encoding of " +
		    "the key to be wrapped");
	    }
	    return engineDoFinal(encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException e) {
	    // A padding failure yields null instead of an exception.
	    return null;
	}
    }
}
