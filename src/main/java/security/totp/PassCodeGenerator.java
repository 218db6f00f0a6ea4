package security.totp;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;

public class PassCodeGenerator
{

	private static final int[] POWERS_OF_TEN =
	{ 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
	private final MacFunction macFunction;
	private final int passCodeLength;

	public PassCodeGenerator(final Mac mac, int passCodeLength)
	{
		this(new MacFunction()
		{
			@Override
			public byte[] digest(byte[] data)
			{
				// Calculate the hmac of the message
				return mac.doFinal(data);
			}
		}, passCodeLength);
	}

	interface MacFunction
	{
		/**
		 * Calculate the message digest of the given data based on a previously
		 * given key.
		 *
		 */
		byte[] digest(byte[] data);
	}

	public PassCodeGenerator(MacFunction macFunction, int passCodeLength)
	{
		// The upper bound keeps indexing into POWERS_OF_TEN within its ten entries and keeps every
		// modulus within int range.
		if (passCodeLength < 0 || passCodeLength > 9)
		{
			throw new IllegalArgumentException("PassCodeLength must be between 1 and 9 digits.");
		}
		this.macFunction = macFunction;
		this.passCodeLength = passCodeLength;
	}

	private int readTruncated(byte[] hash, int offset)
	{
		// Reads four big-endian bytes starting at offset. If fewer than four bytes remain, readInt
		// throws EOFException, which is rethrown unchecked.
		DataInput input = new DataInputStream(new ByteArrayInputStream(hash, offset, hash.length - offset));
		try
		{
			return input.readInt();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String padToLength(int passCode)
	{
		// Put a string of base10 numbers, padded with leading 0's
		// up to passCodeLength.
		String result = Integer.toString(passCode);
		// Length 6 and code 4321 give "004321".
		for (int i = result.length(); i < passCodeLength; i++)
		{
			result = "0" + result;
		}
		return result;
	}

	public String generate(long counter) throws GeneralSecurityException
	{
		// Encode the counter to the message digest
		byte[] counterBytes = ByteBuffer.allocate(8).putLong(counter).array();
		return generateFromHash(counterBytes);
	}

	public String generateFromHash(byte[] hashData)
	{
		final byte[] hash = macFunction.digest(hashData);

		// The offset is the low nibble of the last byte, in range [0, 15].
		// Make sure the value is non-negative
		final int offset = hash[hash.length - 1] & 0xF;
		// Offset can reach 15, so a digest shorter than 19 bytes can make readTruncated fail.
		int truncated = readTruncated(hash, offset);
		// Use the last 31 bits.
		truncated &= 0x7FFFFFFF;
		// Make the representation not exceeding the specified passCodeLength
		truncated %= POWERS_OF_TEN[passCodeLength];

		return padToLength(truncated);
	}
}
