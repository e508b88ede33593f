/*
 * Helpers for the signature code: reading a block as fully as the stream allows, computing a
 * block's weak sum and its MD4 or MD5 strong sum, formatting sums as hex, and sizing a long. The
 * weak-sum object and the MD5 digest are single static instances, so each use resets them first.
 */
package rdiff;

import com.google.common.primitives.UnsignedBytes;
import org.bouncycastle.crypto.digests.MD4Digest;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RdiffUtil {
	private static final RdiffAdler32 alder32 = new RdiffAdler32();

	private static final MessageDigest _md5;

	static {
		// If MD5 is unavailable, the message is printed and _md5 stays null.
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		}

		catch (NoSuchAlgorithmException e) {
			System.err.print(e.getMessage());
		}
		_md5 = md;
	}

	/**
	 * UnsignedBytes.toInt keeps negative bytes from sign-extending, so {0x01, (byte) 0xAB} gives
	 * "01ab".
	 */
	public final static String strongSumString(byte[] buf, int off, int len) {
		String s = "";
		for (int i = off; i < off + len; i++)
			s += String.format("%02x", UnsignedBytes.toInt(buf[i]));
		return s;
	}

	/**
	 * Loops because one read may return fewer bytes than asked. It returns len unless the stream
	 * ends first; at end of stream it returns 0.
	 */
	public final static int tryReadFully(InputStream stream, byte[] buf, int off, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		int count;
		while (n < len) {
			count = stream.read(buf, off + n, len - n);
			if (count < 0)
				break;
			n += count;
		}
		return n;
	}

	public final static int tryReadFully(RandomAccessFile stream, byte[] buf, int off, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		int count;
		while (n < len) {
			count = stream.read(buf, off + n, len - n);
			if (count < 0)
				break;
			n += count;
		}
		return n;
	}

	/**
	 * Reset first so sums from earlier blocks do not carry over.
	 */
	public final static int calcWeakSum(byte[] buf, int off, int len) {
		alder32.reset();
		alder32.update(buf, off, len);
		return alder32.getValue();
	}

	public static MessageDigest getMDInstance(RdiffSignature.StrongSumAlgorithm algorithm) {
		return _md5;
	}

	public final static byte[] calcStrongSum(RdiffSignature.StrongSumAlgorithm algorithm, byte[] buf, int off, int len) {
		byte[] md;
		// MD4 comes from a fresh BouncyCastle digest written into a 16-byte array; other values
		// use the shared MessageDigest.
		if (algorithm == RdiffSignature.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4) {
			MD4Digest MD4 = new MD4Digest();
			MD4.update(buf, off, len);
			md = new byte[16];
			MD4.doFinal(md, 0);
		} else {
			MessageDigest MD = getMDInstance(algorithm);
			// Clears any state left by an earlier call on the shared digest.
			MD.reset();
			MD.update(buf, off, len);
			md = MD.digest();
		}
		return md;
	}

	/**
	 * Picks the smallest of 1, 2, 4 or 8 bytes that holds val as an unsigned value: 0x1234 gives
	 * 2, 0x10000 gives 4, and any negative value gives 8.
	 */
	public final static int miniumBytesForLong(long val) {
		int len;
		if ((val & ~0xffL) == 0)
			len = 1;
		else if ((val & ~0xffffL) == 0)
			len = 2;
		else if ((val & ~0xffffffffL) == 0)
			len = 4;
		else
			len = 8;
		return len;
	}
}
