/*
 * Rebuilds a new file from a basis file and a delta in the format RdiffDelta writes. applyPatch
 * rejects an empty basis and memory-maps the basis when it is at least 4 MiB and under 2 GiB. It
 * then checks the magic number and runs commands until the end opcode. COPY appends a range of the
 * basis and LITERAL appends bytes taken from the delta, both in delta order. Malformed fields
 * raise IllegalArgumentException, and a delta that ends before the end opcode makes readByte throw
 * EOFException.
 */
package rdiff;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class RdiffPatch {

    private static final long  BASIS_FILE_MAP_THRESHHOLD = 4 * 1024 * 1024;
    private static final long BASIS_FILE_MAP_MAX_LENGTH = 0x80000000L;
    private static final int LITERAL_BUFFER_LEN = 64 * 1024;
    
    public static void applyPatch(File inBasisFile, File inDeltaFile, File outNewFile)
        throws IOException, IllegalArgumentException {
	DataOutputStream out = null;
	DataInputStream in = null;	
	RandomAccessFile basisFile = null;	
	MappedByteBuffer mappedBasisData = null;	

	try {
	    long basisFileLen = inBasisFile.length();
	    if (basisFileLen <= 0)
		throw new IllegalArgumentException("Rdiff PATCH: bad basis file, length=" + basisFileLen);

	    basisFile = new RandomAccessFile(inBasisFile, "r");

	    in = new DataInputStream(new BufferedInputStream(new FileInputStream(inDeltaFile)));
	    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outNewFile)));

	    // Map the basis file to memory for performance
	    if ((basisFileLen >= BASIS_FILE_MAP_THRESHHOLD) && 
		(basisFileLen < BASIS_FILE_MAP_MAX_LENGTH))	{
		// The size limit keeps every position in int range, which the later position((int) where)
		// call needs.
		FileChannel inputChannel = basisFile.getChannel();
		mappedBasisData = inputChannel.map(FileChannel.MapMode.READ_ONLY, 0, basisFileLen);
	    }

	    int magic = in.readInt();

	    if (magic != RdiffDelta.RDIFF_DELTA_MAGIC) 
		throw new IllegalArgumentException("Rdiff PATCH: bad magic file:" + Integer.toHexString(magic));

	    while(true) {
		// Read as unsigned so every byte compares against the opcodes as a value from 0 to 255.
		int cmd = UnsignedBytes.toInt(in.readByte());

		if (cmd == RdiffDelta.RS_OP_END) {
		    break;
		} else if ((cmd >= RdiffDelta.RS_OP_COPY_N1_N1) && (cmd <= RdiffDelta.RS_OP_COPY_N8_N8)) {
		    // COPY command
		    int pos_len = 1 << ((cmd - RdiffDelta.RS_OP_COPY_N1_N1) >> 2);
		    // The offset from COPY_N1_N1 holds the position width in its upper bits and the length
		    // width in its low two bits: 74 gives offset 5, so pos_len = 1 << 1 = 2 and len_len =
		    // 1 << 1 = 2.
		    int len_len = 1 << ((cmd - RdiffDelta.RS_OP_COPY_N1_N1) & 3);

		    byte[] buf = new byte[8];
		    // The field is right-aligned into a zeroed eight-byte buffer and read as big-endian,
		    // so the two bytes 0x0B 0xB8 give 3000.
		    int n = RdiffUtil.tryReadFully(in, buf, 8 - pos_len, pos_len);
		    if (n != pos_len)
			throw new IllegalArgumentException("COPY command: read where failed");
		    long where = Longs.fromByteArray(buf);
		    // Only an eight-byte field can set the sign bit.
		    if (where < 0) throw new IllegalArgumentException("COPY command: bad position");

		    buf = new byte[8];
		    n = RdiffUtil.tryReadFully(in, buf, 8 - len_len, len_len);
		    if (n != len_len) throw new IllegalArgumentException("COPY command: read length failed");		
		    long len = Longs.fromByteArray(buf);
		    if (len <= 0 || len > Integer.MAX_VALUE)
			throw new IllegalArgumentException("COPY command: bad length");	        
		    // Written as len > basisFileLen - where so the sum cannot overflow: with a 10000-byte
		    // basis, where 8000 and len 3000 fail because 3000 exceeds 2000.
		    if (where >= basisFileLen || len > basisFileLen - where)
			throw new IllegalArgumentException("COPY command: range outside basis file");

		    buf = new byte[(int) len];
		    if(mappedBasisData != null) {
			// The int cast holds because mapping happens only for basis files under 2^31 bytes,
			// and where is below the file length.
			mappedBasisData.position((int)where);
			mappedBasisData.get(buf, 0, ((int) len));
		    } else {
			basisFile.seek(where);
			n = RdiffUtil.tryReadFully(basisFile, buf, 0, (int) len);
			if (n != (int) len)
			    throw new IllegalArgumentException("COPY command: read data from basis file failed");
		    }
		    out.write(buf, 0, (int) len);
		} else if ((cmd >= RdiffDelta.RS_OP_LITERAL_N1) && (cmd <= RdiffDelta.RS_OP_LITERAL_N8)) {
		    // LITERAL command
		    int len_len = 1 << (cmd - RdiffDelta.RS_OP_LITERAL_N1);

		    // Literal length widths follow 1 << (cmd - LITERAL_N1), so opcode 67 reads a four-byte
		    // length.
		    byte[]  buf = new byte[8];
		    int n = RdiffUtil.tryReadFully(in, buf, 8 - len_len, len_len);
		    if (n != len_len)
			throw new IllegalArgumentException("LITERAL command: read length failed");		
		    long declaredLen = Longs.fromByteArray(buf);
		    if (declaredLen <= 0 || declaredLen > Integer.MAX_VALUE) 
			throw new IllegalArgumentException("LITERAL command: bad length");
		    int len = (int) declaredLen;

		    // Copies in chunks of at most 64 KiB, so a 150000-byte literal is read as 65536, 65536
		    // and 18928 bytes.
		    buf = new byte[Math.min(len, LITERAL_BUFFER_LEN)];
		    int remaining = len;
		    while (remaining > 0) {
			int chunk = Math.min(remaining, buf.length);
			n = RdiffUtil.tryReadFully(in, buf, 0, chunk);
			if (n != chunk)
			    throw new IllegalArgumentException("LITERAL command: read literal bytes failed");
			out.write(buf, 0, chunk);
			remaining -= chunk;
		    }
		} else {
		    throw new IllegalArgumentException("Rdiff PATCH: Invalid Command 0x" + Integer.toHexString(cmd));		
		}
	    }
	} finally {
	    if (basisFile != null)
		basisFile.close();
	    if (in != null)
		in.close();
	    if (out != null)
		out.close();
	}
    }
}
