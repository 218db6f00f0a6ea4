/*
 * Builds comma-separated encrypted credential strings for a login and for a PIN change, for a
 * given RSA-style public key and server challenge. Each helper parses the key, runs the matching
 * OBMUtil encryption with the algorithm id put in a Properties object, and joins the encoding
 * parameter and encrypted password with a colon. Every step writes its status into the shared
 * retCode field, and the public methods check it after each step and return null on any nonzero
 * value. Callers should read getRetCode after a null result to learn why.
 */
package com.galtenex.e2eea.client;

import com.syvatix.OBM2.EncryptedMessageException;
import com.syvatix.OBM2.OBMUtil;
import com.syvatix.OBM2.PublicKeyComponentsUtil;

import java.util.Properties;

public class AxMxE2EEClient {
	private int versionNo = 2;
	/**
	 * Last status written by a helper, where 0 means success; shared by all calls, so one instance
	 * should not serve concurrent requests.
	 */
	private int retCode;

	/**
	 * Passed to populateValuesToProperties: for example 0x14 becomes the hex string "14". All five
	 * ids are positive, so no sign-extended "ffffff.." strings arise.
	 */
	public static final byte ALGO_ID_3DES_SHA1 = (byte) 0x12;
	public static final byte ALGO_ID_3DES_SHA224 = (byte) 0x13;
	public static final byte ALGO_ID_3DES_SHA256 = (byte) 0x14;
	public static final byte ALGO_ID_3DES_SHA384 = (byte) 0x15;
	public static final byte ALGO_ID_3DES_SHA512 = (byte) 0x16;

	public String encryptForChangePin(byte algorithmId, String userName,
			String newPin, String oldPin, String pubKey, String challenge) {
		String retValue = null;
		Properties props = populateValuesToProperties(algorithmId);

		String loginRPin = generateRPinForLogin(pubKey, challenge,
				oldPin, props);
		// Stops before the reset step, so a failed login encryption leaves its own code in
		// retCode.
		if (getRetCode() != 0) {
			return null;
		}

		String resetRPin = generateRPinForResetPin(pubKey, challenge,
				newPin, oldPin, props);

		if (getRetCode() != 0) {
			return null;
		}

		// Result has the form userName,param:encrypted,param:encrypted; for user "u" it might read
		// "u,A:X,B:Y".
		retValue = userName + "," + loginRPin + "," + resetRPin;

		return retValue;
	}

	public String encryptForLogin(byte algorithmId, String userName,
			String pin, String pubKey, String challenge) {
		String retValue = null;
		Properties props = populateValuesToProperties(algorithmId);

		String rPin = generateRPinForLogin(pubKey, challenge,
				pin, props);

		if (getRetCode() != 0) {
			return null;
		}

		retValue = userName + "," + rPin;

		return retValue;

	}

	private Properties populateValuesToProperties(byte algorithmId) {
		Properties props = new Properties();
		// Algorithm_ID in Hexa String
		props.setProperty("AlgorithmID", Integer.toHexString(algorithmId));

		return props;
	}

	private String generateRPinForLogin(String pubKey, String challenge,
			String pin, Properties props) {
		String finalPin = "";

		PublicKeyComponentsUtil pubKeyComponets = getPublicKeyComponentsUtil(pubKey);

		// A null here means key parsing already failed and getPublicKeyComponentsUtil has stored
		// the mapped error code.
		if (pubKeyComponets != null) {
			if (null == pubKeyComponets.getPubModulus()
					|| null == pubKeyComponets.getPubExponent()) {
				retCode = OBMUtil.ERR_INVALID_PUBLIC_KEY;
				return null;
			}

		} else {
			return null;
		}

		OBMUtil obmUtil = new OBMUtil(pubKeyComponets.getPubExponent(),
				pubKeyComponets.getPubModulus());

		// Overwrites retCode with the encryption status; on failure finalPin stays "" and the
		// public caller returns null.
		retCode = obmUtil.OBM_EncryptPassword(pin, challenge, props);

		if (retCode == 0) {
			finalPin = obmUtil.OBM_GetEncodingParameter()
					+ ":" + obmUtil.OBM_GetEncryptedPassword();
		}

		return finalPin;

	}

	private String generateRPinForResetPin(String pubKey, String challenge,
			String newPin, String oldPin, Properties props) {
		String finalPin = "";

		PublicKeyComponentsUtil pubKeyComponets = getPublicKeyComponentsUtil(pubKey);

		if (pubKeyComponets != null) {
			if (null == pubKeyComponets.getPubModulus()
					|| null == pubKeyComponets.getPubExponent()) {
				retCode = OBMUtil.ERR_INVALID_PUBLIC_KEY;
				return null;
			}

		} else {
			return null;
		}

		OBMUtil obmUtil = new OBMUtil(pubKeyComponets.getPubExponent(),
				pubKeyComponets.getPubModulus());

		// Both the new and old PIN go into one change-password encryption, keyed by the same
		// challenge.
		retCode = obmUtil.OBM_EncryptChangePassword(newPin, oldPin, challenge, props);

		if (retCode == 0) {
			finalPin = obmUtil.OBM_GetEncodingParameter()
					+ ":" + obmUtil.OBM_GetEncryptedPassword();
		}

		return finalPin;

	}

	private PublicKeyComponentsUtil getPublicKeyComponentsUtil(String pubKey) {
		PublicKeyComponentsUtil pubkeyComponents = null;

		try {
			pubkeyComponents = new PublicKeyComponentsUtil(pubKey);
		} catch (EncryptedMessageException e) {
			// Turns the exception message into a numeric status through OBMUtil.getErrorCode.
			retCode = OBMUtil.getErrorCode(e.getMessage());
			return null;
		}

		return pubkeyComponents;
	}

	public int getVersionNo() {
		return versionNo;
	}

	public int getRetCode() {
		return retCode;
	}

	public boolean isInvalidPin(int retcode) {

		// Returns true only for codes 10 and 11; 0 and every other code give false.
		switch (retcode) {
		case 10:
		case 11:
			return true;
		default:
			return false;
		}

	}

	public boolean isError(int retcode) {
		return retcode != 0;
	}

}
