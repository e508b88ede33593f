/*
 * Keeps a rolling checksum of a byte window in two sums, counting each byte as its unsigned value
 * plus 31. _s1 adds up those values, and _s2 adds each successive _s1. update takes in a whole
 * buffer, rollIn and rollOut add or drop one byte using the window length in _count, and rotate
 * slides a window of fixed length by one byte. getValue packs the low 16 bits of each sum into one
 * int.
 */
package rdiff;

import com.google.common.primitives.UnsignedBytes;

public class RdiffAdler32 {
    private long _s1;
    private long _s2;
    private int _count;

    private static final long RDIFF_ADLER32_CHAR_OFFSET = 31;
    private static final long UNSIGNED_SHORT_MASK = 0xFFFFL;
    private static final long UNSIGNED_INT_MASK = 0xFFFFFFFF;
    
    public RdiffAdler32() {
	reset();
    }

    public final int getValue() {
	return (int) ((_s1 & UNSIGNED_SHORT_MASK) + ((_s2 & UNSIGNED_SHORT_MASK) << 16));
    }

    public final void reset()
    {
	_count = 0;
	_s2 = _s1 = 0;
    }

    public final void update(byte[] buf, int off, int len)
    {
	// Calculate Adler-32 style sum, four bytes per step:
        int[] xbuf = new int[4];
	int n = off;
	// Takes four bytes per step while more than four remain. For bytes a, b, c and d, four single
	// steps would add 4*_s1 + 4a + 3b + 2c + d + 10*31 to _s2, so the result matches byte-by-byte
	// summing.
	while (n < off + len - 4)
	{
	    xbuf[0] = UnsignedBytes.toInt(buf[n + 0]);
	    xbuf[1] = UnsignedBytes.toInt(buf[n + 1]);
	    xbuf[2] = UnsignedBytes.toInt(buf[n + 2]);
	    xbuf[3] = UnsignedBytes.toInt(buf[n + 3]);
	    _s2 += 4 * (_s1 + xbuf[0]) + 3 * xbuf[1] + 2 * xbuf[2] + xbuf[3] + 10 * RDIFF_ADLER32_CHAR_OFFSET;
	    _s1 += (xbuf[0] + xbuf[1] + xbuf[2] + xbuf[3] + 4 * RDIFF_ADLER32_CHAR_OFFSET);
	    n += 4;
	}
	for (; n < off + len; ++n) {
	    _s1 += (UnsignedBytes.toInt(buf[n]) + RDIFF_ADLER32_CHAR_OFFSET);
	    _s2 += _s1;
	}

	_s2 &= UNSIGNED_INT_MASK;
	_s1 &= UNSIGNED_INT_MASK;

	_count += len;
    }

    public final void rotate(byte out, byte in)
    {
	_s1 += (UnsignedBytes.toInt(in) - UnsignedBytes.toInt(out));
	// The outgoing byte was added into _s2 once for each window position, _count times in all, so
	// that weight is removed and the new _s1 is added for the incoming byte.
	_s2 += (_s1 - _count * (UnsignedBytes.toInt(out) + RDIFF_ADLER32_CHAR_OFFSET));
	_s2 &= UNSIGNED_INT_MASK;
	_s1 &= UNSIGNED_INT_MASK;
    }

    public final void rollIn(byte ch)
    {
	_s1 += (UnsignedBytes.toInt(ch) + RDIFF_ADLER32_CHAR_OFFSET);
	_s2 += _s1;
	_s2 &= UNSIGNED_INT_MASK;
	_s1 &= UNSIGNED_INT_MASK;

	++_count;
    }

    public final void rollOut(byte ch)
    {
	_s1 -= (UnsignedBytes.toInt(ch) + RDIFF_ADLER32_CHAR_OFFSET);
	_s2 -= _count * (UnsignedBytes.toInt(ch) + RDIFF_ADLER32_CHAR_OFFSET);
	_s2 &= UNSIGNED_INT_MASK;
	_s1 &= UNSIGNED_INT_MASK;

	--_count;
    }
}
