/*
 * Holds one block's identifier, its weak checksum and its own copy of the strong checksum bytes,
 * and derives a 16-bit tag from the weak sum.
 */
package rdiff;

public class BlockSignature 
{
	public static final int BUCKET_TAG_MASK     = (0x0000FFFF);
	public static final int BUCKET_TAG_BITS     = 16;

	private final long _blockID;
	private final int _weakSum;
	private final byte[] _strongSum;

	public BlockSignature(int id, int weakSum, byte[] strongSum, int strongOffset, int strongSumLen) 
	{
		_blockID = id;
		_weakSum = weakSum;

		_strongSum = new byte[strongSumLen];
		System.arraycopy(strongSum, strongOffset, _strongSum, 0, strongSumLen);
	}

	public long getBlockID() {
	        return _blockID;
        }

	public int getWeakSum() {
	        return _weakSum;
        }

	public byte[] getStrongSum() {
	        return _strongSum;
        }

	public static final int tagCode(int weakSum)
	{
		// Adds the weak sum's high and low 16-bit halves and keeps the low 16 bits, so 0x00030005
		// gives 3 + 5 = 0x0008.
		return ((((weakSum >> BUCKET_TAG_BITS) + (weakSum & BUCKET_TAG_MASK)) & BUCKET_TAG_MASK) );
	}

	public final int tagCode() {
	        return tagCode(_weakSum);
        }
}
