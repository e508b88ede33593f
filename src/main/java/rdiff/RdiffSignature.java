/*
 * Builds rdiff-style signature data: a header of magic number, block size and strong-sum length,
 * followed by one record per input block holding a 4-byte weak sum and the first strongSumLen
 * bytes of an MD4 or MD5 digest. Both generateSignature variants, one for files and one for caller
 * streams, run the same loop: read a block with RdiffUtil.tryReadFully, sum it through RdiffUtil,
 * write the record, and return a CRC32 kept alongside the output. Instance methods expose header
 * fields and forward loading, block lookup and unloading to the object in _implement.
 */
package rdiff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.zip.CRC32;

public class RdiffSignature {
	/**
	 * Default block length of 2048 bytes; the last block of a file may be shorter.
	 */
	public final static int DEFAULT_BLOCK_SIZE = 2 * 1024;
	public final static int DEFAULT_STRONG_SUM_LEN = 8;
	public final static StrongSumAlgorithm DEFAULT_STRONG_SUM_ALGORITHM = StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4;

	public enum StrongSumAlgorithm {
		STRONG_SUM_ALGORITHM_MD4, STRONG_SUM_ALGORITHM_MD5,
	}

	/**
	 * signature file format: RSYNC_SIG_MAGIC, block size, strong sum len, block weak
	 * sum, block strong sum,
	 */
	private final static int RDIFF_SIG_MAGIC_MD4 = (('r' << 24) | ('s' << 16) | ('\01' << 8) | 0x36); // Magic
																										// for
																										// md4
	private final static int RDIFF_SIG_MAGIC_MD5 = (('r' << 24) | ('s' << 16) | ('\05' << 8) | 0x36); // Magic
																										// for
																										// md5

	private final static int RDIFF_MD_LENGTH = 16;

	private int _blockSize;
	private int _strongSumLen;
	private StrongSumAlgorithm _strongSumAlgorithm;
	private long _crc32Value;
	private LoadSearchInterface _implement;

	/**
	 * Splits use of a signature into loading, lookup by weak sum together with the candidate
	 * bytes, and release; the public methods at the end forward to it.
	 */
	private interface LoadSearchInterface {
		boolean loadFromFile(File inSigFile) throws IOException, IllegalArgumentException;

		long searchForBlock(int weakSum, byte[] buf, int off, int len);

		void unload() throws IOException;
	}

	// raw file
	public static long generateSignature(File inBasisFile, File outSigFile)
			throws IllegalArgumentException, IOException {
		// Uses 2048-byte blocks, 8-byte strong sums and MD4.
		return generateSignature(inBasisFile, outSigFile, DEFAULT_BLOCK_SIZE, DEFAULT_STRONG_SUM_LEN,
				DEFAULT_STRONG_SUM_ALGORITHM);
	}

	// raw file
	public static long generateSignature(File inBasisFile, File outSigFile, int blockSize, int strongSumLen,
			StrongSumAlgorithm algorithm) throws IllegalArgumentException, IOException {
		// The strong sum is cut from a 16-byte digest, so more than 16 bytes cannot be written.
		if (blockSize <= 0 || strongSumLen > RDIFF_MD_LENGTH)
			throw new IllegalArgumentException();

		CRC32 crc32 = new CRC32();

		DataInputStream fpIn = null;
		DataOutputStream fpOut = null;
		try {
			fpIn = new DataInputStream(new BufferedInputStream(new FileInputStream(inBasisFile)));
			fpOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outSigFile)));

			// write file header firstly
			int magic;
			// Any algorithm value other than MD5 gets the MD4 magic.
			if (algorithm == StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5)
				magic = RDIFF_SIG_MAGIC_MD5;
			else
				magic = RDIFF_SIG_MAGIC_MD4;

			// DataOutputStream writes each int big-endian, so the header is 12 bytes.
			fpOut.writeInt(magic);
			fpOut.writeInt(blockSize);
			fpOut.writeInt(strongSumLen);

			// CRC32.update(int) takes only the low eight bits of each value.
			crc32.update(magic);
			crc32.update(blockSize);
			crc32.update(strongSumLen);

			byte[] buf = new byte[blockSize];
			int len = 0;
			int weak;
			byte[] strongSum = null;
			// Each pass reads up to blockSize bytes, and a short count marks the tail. For
			// example, a 5000-byte file with 2048-byte blocks gives records for 2048, 2048 and 904
			// bytes; with 8-byte strong sums that is 3 × 12 bytes after the 12-byte header, 48
			// bytes in all.
			while ((len = RdiffUtil.tryReadFully(fpIn, buf, 0, blockSize)) > 0) {
				weak = RdiffUtil.calcWeakSum(buf, 0, len);
				fpOut.writeInt(weak);

				strongSum = RdiffUtil.calcStrongSum(algorithm, buf, 0, len);
				// Only the leading strongSumLen bytes of the 16-byte digest are stored.
				fpOut.write(strongSum, 0, strongSumLen);

				crc32.update(weak);
				crc32.update(strongSum, 0, strongSumLen);
			}
		}

		finally {
			// Close streams
			if (fpIn != null)
				fpIn.close();
			// Closing flushes the BufferedOutputStream; without it the tail of the signature would
			// stay in the buffer.
			if (fpOut != null)
				fpOut.close();
		}

		return crc32.getValue();

	}

	// raw stream
	public static long generateSignature(InputStream inBasisFile, OutputStream outSigFile, int blockSize,
			int strongSumLen, StrongSumAlgorithm algorithm) throws IllegalArgumentException, IOException {
		// Same format and checksum as the file variant, but the streams belong to the caller and
		// are still closed in the finally block.
		if (blockSize <= 0 || strongSumLen > RDIFF_MD_LENGTH)
			throw new IllegalArgumentException();

		CRC32 crc32 = new CRC32();

		DataInputStream fpIn = null;
		DataOutputStream fpOut = null;
		try {
			fpIn = new DataInputStream(new BufferedInputStream(inBasisFile));
			fpOut = new DataOutputStream(new BufferedOutputStream(outSigFile));

			// write header firstly
			int magic;
			if (algorithm == StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5)
				magic = RDIFF_SIG_MAGIC_MD5;
			else
				magic = RDIFF_SIG_MAGIC_MD4;

			fpOut.writeInt(magic);
			fpOut.writeInt(blockSize);
			fpOut.writeInt(strongSumLen);

			crc32.update(magic);
			crc32.update(blockSize);
			crc32.update(strongSumLen);

			byte[] buf = new byte[blockSize];
			int len = 0;
			int weak;
			byte[] strongSum = null;
			while ((len = RdiffUtil.tryReadFully(fpIn, buf, 0, blockSize)) > 0) {
				weak = RdiffUtil.calcWeakSum(buf, 0, len);
				fpOut.writeInt(weak);

				strongSum = RdiffUtil.calcStrongSum(algorithm, buf, 0, len);
				fpOut.write(strongSum, 0, strongSumLen);

				crc32.update(weak);
				crc32.update(strongSum, 0, strongSumLen);
			}
		}

		finally {
			// Close streams
			if (fpIn != null)
				fpIn.close();
			if (fpOut != null)
				fpOut.close();
		}

		return crc32.getValue();

	}

	public static String toHex(byte[] bytes) {
		// Signum 1 reads the bytes as an unsigned magnitude, and the width of twice the length
		// keeps leading zeros, e.g. {0x0A, 0xFF} gives "0AFF".
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public int getBlockSize() {
		return _blockSize;
	}

	public int getStrongSumLen() {
		return _strongSumLen;
	}

	public StrongSumAlgorithm getStrongSumAlgorithm() {
		return _strongSumAlgorithm;
	}

	public long getCRC32Value() {
		return _crc32Value;
	}

	public boolean loadFromFile(File inSigFile) throws IOException, IllegalArgumentException {
		return _implement.loadFromFile(inSigFile);
	}

	public long searchForBlock(int weak, byte[] buf, int off, int len) {
		return _implement.searchForBlock(weak, buf, off, len);
	}

	public void unload() throws IOException {
		_implement.unload();
	}
}
