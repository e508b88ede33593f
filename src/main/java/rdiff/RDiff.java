/*
 * Computes a file's rdiff signature on a background thread, hashes it to an MD5 hex string and
 * hands that string to a listener through a Handler. getSignatureForFile stores the listener in a
 * field that every call shares, then starts a thread that runs getSig. The thread posts a Message
 * whose Bundle carries the string only when getSig returned one. The Handler calls gotSignature
 * when it finds the string and signatureError otherwise.
 */
package rdiff;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class RDiff {

	private static final String SIG_KEY = "sig-key";

	private SignatureListener mListener;
	
	public interface SignatureListener {
		void gotSignature(String sig);
		void signatureError();
	}
	
	/**
	 * Built without a Looper argument, so it binds to the thread that constructs RDiff, and the
	 * listener callbacks run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.getData() != null) {
				String sig = msg.getData().getString(SIG_KEY);
				if(sig != null) {
					if(mListener != null) {
						mListener.gotSignature(sig);
					}
				} else if(mListener != null) {
					mListener.signatureError();
				}
			} else {
				if(mListener != null) {
					mListener.signatureError();
				}
			}
		}
	};
	
	public void getSignatureForFile(final File f, final SignatureListener listener) {
		mListener = listener;

		Thread t = new Thread() {
			@Override
			public void run() {
				String sig = getSig(f);
				
				Message m = mHandler.obtainMessage();
				if(sig != null) {
					Bundle b = new Bundle();
					b.putString(SIG_KEY, sig);
					m.setData(b);
				}
				
				mHandler.sendMessage(m);
			}
		};
		t.start();
	}

	public static byte[] createChecksum(InputStream fis) throws Exception {
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		// Closes the stream it was given, so the caller must not read from it afterwards.
		fis.close();
		return complete.digest();
	}

	private static String getSig(File f)
	{
		String hex = null;
		InputStream basisIn = null;
		OutputStream sigOut = null;
		File sigFile = null;
		try
		{
			basisIn = new FileInputStream(f);
			// The temporary signature file sits in external storage and is named from the current
			// time in milliseconds; the finally block deletes it whether or not hashing worked.
			sigFile = new File(Environment.getExternalStorageDirectory(), "tmp" + System.currentTimeMillis() + ".s");

			sigOut = new FileOutputStream(sigFile);

			// Block length 2048, strong sum length of 8 bytes, MD4 strong sums.
			RdiffSignature.generateSignature(basisIn, sigOut, 2048, 8, RdiffSignature.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4);

			// Look at the MD5 of the signature once..
			FileInputStream signature = new FileInputStream(sigFile);
			byte[] sigBytes = null;
			try {
				sigBytes = createChecksum(signature);
			} catch (Exception e) {
				e.printStackTrace();
				signature.close();
				// Rethrown as IOException so the outer catch handles it, which leaves hex null.
				throw new IOException(e);
			}
			hex = "";
			for (int i = 0; i < sigBytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the first one,
				// giving two digits with a leading zero: 0x0A becomes 10a, then 0a.
				hex += Integer.toString((sigBytes[i] & 0xff) + 0x100, 16).substring(1);
			}

			sigOut.close();
			basisIn.close();
		}
		catch(IOException iox)
		{
			iox.printStackTrace();
		}
		finally
		{
			closeQuietly(sigOut);
			closeQuietly(basisIn);
			/* Remove the temporary signature file once its checksum is calculated */
			if(sigFile != null)
			{
				sigFile.delete();
			}
		}
		return hex;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
