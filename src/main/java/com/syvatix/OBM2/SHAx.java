/*
 * Hashes a leading part of a byte buffer with SHA-1 or a SHA-2 variant, chosen by a one-byte
 * algorithm id at construction, and reports the digest length and an offset derived from it.
 */
package com.syvatix.OBM2;

import java.security.NoSuchAlgorithmException;

class SHAx {
	SHAx(byte AlgoId) throws NoSuchAlgorithmException {
		switch (AlgoId) {
		case (byte) 0x13:
			mSHA2 = new SHA2("SHA-224");
			mnDigestLen = (mSHA2.getDigestSize() / 8);
			break;
		case (byte) 0x14:
			mSHA2 = new SHA2("SHA-256");
			mnDigestLen = (mSHA2.getDigestSize() / 8);
			break;
		case (byte) 0x15:
			mSHA2 = new SHA2("SHA-384");
			mnDigestLen = (mSHA2.getDigestSize() / 8);
			break;
		case (byte) 0x16:
			mSHA2 = new SHA2("SHA-512");
			mnDigestLen = (mSHA2.getDigestSize() / 8);
			break;
		case (byte) 0x12:
			mSHA1 = new SHA1();
			mnDigestLen = (20);
			break;
		default:
			throw new NoSuchAlgorithmException("AlgoID=0x" + Integer.toHexString(AlgoId));
		}
	}

	byte[] digest(byte[] data, int pos) {
		if (mSHA1 != null) {
			return (new SHA1().doHash(data, pos));
		} else if (mSHA2 != null) {
			// Only the first pos bytes are hashed; a pos larger than data.length makes arraycopy
			// throw.
			byte[] hashtemp = new byte[pos];
			System.arraycopy(data, 0, hashtemp, 0, pos);
			return mSHA2.digest(hashtemp);
		}
		return null;
	}

	int getDigestLen() {
		return mnDigestLen;
	}

	int getShaOffsetInBytes() {
		// For SHA-1, 20 bytes gives (20 + 1) * 2 = 42.
		return (getDigestLen() + 1) * 2;
	}

	private SHA2 mSHA2;
	private SHA1 mSHA1;
	private int mnDigestLen;
}
