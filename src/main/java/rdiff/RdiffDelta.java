/*
 * Writes a delta that describes a new file as COPY ranges taken from the file a signature was
 * built from, plus LITERAL runs of new bytes. generateDelta optionally checks the signature's
 * CRC32, then slides a rolling-checksum window over the new file and asks the signature for a
 * matching block at each position. A match becomes a COPY, merged with the previous COPY when the
 * two ranges touch, and bytes passed over while sliding become literals. The output is a 4-byte
 * magic number, then the commands, then an end byte.
 */
package rdiff;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RdiffDelta {

    private static final int DEFAULT_OUT_BUFFER_LEN = 16000;
    private static final int MAX_OUT_BUFFER_LEN = 4194304;

    public static final int RDIFF_DELTA_MAGIC = (0x72730236);
    /* Instruction Codes */
    public static final byte RS_OP_END         = 0;
    public static final byte RS_OP_LITERAL_N1       = 65;
    public static final byte RS_OP_LITERAL_N2       = 66;
    public static final byte RS_OP_LITERAL_N4       = 67;
    public static final byte RS_OP_LITERAL_N8       = 68;
    public static final byte RS_OP_COPY_N1_N1       = 69; 
    public static final byte RS_OP_COPY_N1_N2       = 70;
    public static final byte RS_OP_COPY_N1_N4       = 71;
    public static final byte RS_OP_COPY_N1_N8       = 72;
    public static final byte RS_OP_COPY_N2_N1       = 73;
    public static final byte RS_OP_COPY_N2_N2       = 74;
    public static final byte RS_OP_COPY_N2_N4       = 75;
    public static final byte RS_OP_COPY_N2_N8       = 76;
    public static final byte RS_OP_COPY_N4_N1       = 77;
    public static final byte RS_OP_COPY_N4_N2       = 78;
    public static final byte RS_OP_COPY_N4_N4       = 79;
    public static final byte RS_OP_COPY_N4_N8       = 80;
    public static final byte RS_OP_COPY_N8_N1       = 81;
    public static final byte RS_OP_COPY_N8_N2       = 82;
    public static final byte RS_OP_COPY_N8_N4       = 83;
    public static final byte RS_OP_COPY_N8_N8       = 84;

    public static void generateDelta(File inSigFile, File inNewFile, File outDeltaFile)
	throws IOException, IllegalArgumentException {
	generateDelta(inSigFile, null, inNewFile, outDeltaFile, DEFAULT_OUT_BUFFER_LEN);
    }

    public static void generateDelta(File inSigFile, Long sigCRC32, File inNewFile, File outDeltaFile)
	throws IOException, IllegalArgumentException {
	generateDelta(inSigFile, sigCRC32, inNewFile, outDeltaFile, DEFAULT_OUT_BUFFER_LEN);
    }

    private static void emitHeader(DataOutputStream out) throws IOException {
	// Written as four big-endian bytes, which RdiffPatch reads back with readInt.
	out.write(Ints.toByteArray(RDIFF_DELTA_MAGIC), 0 , 4);
    }

    private static void emitEndCommand(DataOutputStream out) throws IOException	{
	out.writeByte(RS_OP_END);
    }

    private static void emitCopyingCommand(DataOutputStream out, long pos, long len)
	throws IOException {
	int	posBytes = RdiffUtil.miniumBytesForLong(pos);
	int	lenBytes = RdiffUtil.miniumBytesForLong(len);
	byte   cmd = RS_OP_COPY_N1_N1;
	
	if (posBytes == 1)
	    cmd = RS_OP_COPY_N1_N1;
	else if (posBytes == 2)
	    cmd = RS_OP_COPY_N2_N1;
	else if (posBytes == 4)
	    cmd = RS_OP_COPY_N4_N1;
	else if (posBytes == 8)
	    cmd = RS_OP_COPY_N8_N1;
	else
	    assert (false);

	// The opcode is the COPY base for the position width plus 0 to 3 for the length width; if both
	// widths are 2, this gives 73 + 1 = 74, COPY_N2_N2.
	if (lenBytes == 1)
	    cmd += 0;
	else if (lenBytes == 2)
	    cmd += 1;
	else if (lenBytes == 4)
	    cmd += 2;
	else if (lenBytes == 8)
	    cmd += 3;

	out.writeByte(cmd);
	// Longs.toByteArray is big-endian, so its last posBytes bytes hold pos; RdiffPatch
	// right-aligns them into eight bytes to read the value back.
	out.write(Longs.toByteArray(pos), 8 - posBytes, posBytes);
	out.write(Longs.toByteArray(len), 8 - lenBytes, lenBytes);
    }

    private static void emitLiteralCommand(DataOutputStream out, byte[] buf, int off, int l)
	throws IOException {
	int   lenBytes =  RdiffUtil.miniumBytesForLong(l);
	byte   cmd = RS_OP_LITERAL_N1;
	
	if (lenBytes == 1)
	    cmd = RS_OP_LITERAL_N1;
	else if (lenBytes == 2)
	    cmd = RS_OP_LITERAL_N2;
	else if (lenBytes == 4)
	    cmd = RS_OP_LITERAL_N4;
	else if (lenBytes == 8)
	    cmd = RS_OP_LITERAL_N8;
	else
	    assert (false);
	
	out.writeByte(cmd);
	// Writes the low lenBytes bytes of l in big-endian order, followed by the literal data.
	out.write(Ints.toByteArray(l), 4 - lenBytes, lenBytes);
	out.write(buf, off, l);
    }

    public static void generateDelta(File inSigFile, Long sigCRC32, File inNewFile, File outDeltaFile, int outBufLen)
	throws IOException, IllegalArgumentException {
	RdiffSignature signature = null;
	DataInputStream in = null;	
	DataOutputStream out = null;	

	if (outBufLen <= 0 || outBufLen > MAX_OUT_BUFFER_LEN)
	    throw new IllegalArgumentException("Invalid out buffer length");

	try {
	    signature = new RdiffSignature();
	    boolean result = signature.loadFromFile(inSigFile);
	    if (!result) {
		throw new IllegalArgumentException("Rdiff DELTA: failed to load signature file");
	    }
	    // A null sigCRC32 skips this check.
	    if ((sigCRC32 != null) && signature.getCRC32Value() != sigCRC32.longValue()) {
		throw new IllegalArgumentException("Rdiff DELTA: signature CRC32 mismatch");
	    }

	    in = new DataInputStream(new BufferedInputStream(new FileInputStream(inNewFile)));
	    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outDeltaFile)));

	    emitHeader(out);

	    int block_len = signature.getBlockSize();

	    // Buffer of input data with reserved space of block_len
	    byte[] buf = new byte[outBufLen + block_len];

	    long copy_offset = 0;
	    long copy_len = 0;
	    int out_len = 0;

	    RdiffAdler32 rc = new RdiffAdler32();

	    // Current position of buf.
	    int in_pos = 0;

	    // Layout of buf: literal bytes not yet written occupy buf[0, out_len), out_len stays equal
	    // to in_pos, and the current window of inMax bytes follows at buf[in_pos, in_pos + inMax).
	    int inMax = 0;

	    boolean do_load = true;
	    int inLen = 0;
	    int n;

	    while (true) {
		if (do_load) {
		    // Loads a fresh window of up to block_len bytes at in_pos; a short read near the end
		    // of the file gives a shorter window, and reading no bytes ends the loop.
		    inLen = RdiffUtil.tryReadFully(in, buf, in_pos, block_len);
		    if(inLen <=0)
			break;
		    inMax += inLen;
		    // The sum is rebuilt from scratch for each freshly loaded window; after a slide it is
		    // only rotated.
		    rc.reset();
		    rc.update(buf, in_pos, inLen);
		}
		int sum = rc.getValue();
		// A non-negative result is used as the byte offset to copy from, and a negative result
		// means no match.
		long offset = signature.searchForBlock(sum, buf, in_pos, inLen);
		if (offset >= 0) {
		    // Match !

		    if ((copy_len > 0) && (offset == (copy_offset + copy_len))) {
			copy_len += inLen;
		    } else {
			// A pending copy and pending literals never exist together here, because the first
			// slide after a match writes the copy out.
			if (copy_len > 0) {
			    emitCopyingCommand(out, copy_offset, copy_len);
			} else if (out_len > 0) {
			    emitLiteralCommand(out, buf, 0, out_len);
			    out_len = 0;
			}
			copy_offset = offset;
			copy_len = inLen;
		    }
		    // The matched window is used up, so the buffer starts empty again and a new block is
		    // loaded.
		    in_pos = 0;
		    inMax = 0;
		    do_load = true;
		    continue;
		}
		n = RdiffUtil.tryReadFully(in, buf, (in_pos + inMax), 1);
		if (n != 1) // End of file
		    break;
		// Slides the window one byte: buf[in_pos] leaves and becomes a literal byte, and
		// buf[in_pos + inMax] enters.
		rc.rotate(buf[in_pos], buf[(in_pos + inMax)]);
		out_len++;
		in_pos++;
		do_load = false;

		if (copy_len > 0) {
		    // "Match" in last step.
		    emitCopyingCommand(out, copy_offset, copy_len);
		    copy_len = 0;
		    copy_offset = 0;
		} else {
		    // Flushes once outBufLen literal bytes are pending, then moves the inMax window bytes
		    // to the front. Because in_pos stays below outBufLen and the window holds at most
		    // block_len bytes, every read index stays under outBufLen + block_len.
		    if (out_len >= outBufLen) {
			emitLiteralCommand(out, buf, 0, out_len);
			for (int i = 0; i < inMax; i++) {
			    buf[i] = buf[out_len + i];
			}
			in_pos = 0;
			out_len = 0;
		    }
		}
	    }

	    if (copy_len>0) {
		emitCopyingCommand(out, copy_offset, copy_len);
	    }
	    // Unmatched tail bytes after the last copy still need to be written
	    if (out_len + inMax > 0) {
		emitLiteralCommand(out, buf, 0, out_len + inMax);
	    }
	    // This end byte is what stops the command loop in RdiffPatch.
	    emitEndCommand(out);
	} finally {
	    if(in != null)
		in.close();
	    if(out != null)
		out.close();
	    if(signature != null)
		signature.unload();
	}
    }
}
