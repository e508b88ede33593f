/*
 * Static helpers for file-browser screens: grid column counts, icon choice by folder flag, file
 * type and extension, timestamped file names, MD5 hex digests, readable sizes and durations, and a
 * process-wide counter. The methods are independent of one another. generateFilename reads the
 * shared WebSession context for its name prefixes, and md5 produces the key in ResourceUtils'
 * sharing URL.
 */
package com.norraria.lib;

import android.content.Context;

import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.web.WebSession;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils
{
	private static final AtomicInteger counter = new AtomicInteger(10);

	/**
	 * Widths under 300 give 2 columns and widths under 500 give 3. Wider ones get one column per
	 * 160 units, rounded down, so 800 gives 5 and 500 gives 3.
	 */
	public static int getNumberOfColumnsForWidth(int width)
	{
		int numColumns;

		if(width < 300)
			numColumns = 2;
		else if(width < 500)
			numColumns = 3;
		else
			numColumns = width/160;

		return numColumns;

	}

	/*
	 * Returns the appropriate icon to display for the item
	 */
	public static int getIconForViewableFile(ViewableFile resource)
	{
		// The folder flag is checked first, then the media types, then the extension, so a file
		// typed as photo gets the image icon whatever its extension.
		if(resource.isFolder())
			return R.drawable.file_type_folder;

		else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto)
			return R.drawable.file_type_image;

		else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
			return R.drawable.file_type_music;

		else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie)
			return R.drawable.file_type_movie;

		else if(resource.extension() != null &&resource.extension().equalsIgnoreCase("txt"))
			return R.drawable.file_type_txt;

		else if(resource.extension() != null &&resource.extension().equalsIgnoreCase("pdf"))
			return R.drawable.file_type_pdf;

		else if(resource.extension() != null && resource.extension().equalsIgnoreCase("zip"))
			return R.drawable.file_type_zip;

		else // resort to default no-extension icon
			return R.drawable.file_type_blank;
	}

	/*
	 * Returns the appropriate large icon to display for the item
	 */
	public static int getLargeIconForViewableFile(ViewableFile resource)
	{
		// Unlike getIconForViewableFile, folders are detected by file type rather than isFolder().
		// Folders and photos reuse the small drawables.
		if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeFolder)
			return R.drawable.file_type_folder;

		else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto)
			return R.drawable.file_type_image;

		else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
			return R.drawable.file_type_music_large;

		else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie)
			return R.drawable.file_type_movie_large;

		else if(resource.extension() != null &&resource.extension().equalsIgnoreCase("txt"))
			return R.drawable.file_type_txt_large;

		else if(resource.extension() != null &&resource.extension().equalsIgnoreCase("pdf"))
			return R.drawable.file_type_pdf_large;

		else if(resource.extension() != null && resource.extension().equalsIgnoreCase("zip"))
			return R.drawable.file_type_zip_large;

		else // resort to default no-extension icon
			return R.drawable.file_type_blank_large;
	}

	//Generates a filename for a file to save on disk
	//takes a file extension(txt,jpeg,etc) to determine filename
	public static String generateFilename(String extension)
	{
		// The timestamp is precise to the second, so two calls in the same second with the same
		// extension yield the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HHmmss");
		Context c = WebSession.getSessionContext();
		String fileName = null;
		// Only txt, 3gp, jpeg, png and m4a are matched, ignoring case. Any other extension returns
		// null, and a null extension throws NullPointerException.
		if(extension.equalsIgnoreCase("txt"))
		{
			fileName = c.getString(R.string.note_file_prefix)+sdf.format(new Date())+"."+extension;
		}else if(extension.equalsIgnoreCase("3gp"))
		{
			fileName = c.getString(R.string.video_file_prefix)+sdf.format(new Date())+"."+extension;
		}else if(extension.equalsIgnoreCase("jpeg"))
		{
			fileName = c.getString(R.string.photo_file_prefix)+sdf.format(new Date())+"."+extension;
		}else if(extension.equalsIgnoreCase("png"))
		{
			fileName = c.getString(R.string.doodle_file_prefix)+sdf.format(new Date())+"."+extension;
		}else if(extension.equalsIgnoreCase("m4a"))
		{
			fileName = c.getString(R.string.recording_)+sdf.format(new Date())+"."+extension;
		}
		return fileName;
	}


	/**
	 * Digests the stream from its current position to the end in 8 KB chunks and returns a
	 * 32-character lowercase hex string. It returns null if MD5 is unavailable or a read throws,
	 * and it leaves the stream open.
	 */
	public static String MD5fromInputStream(InputStream is)
	{

		String out = null;
		try {
			MessageDigest md5er = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			int i = 0;

			while( (read = is.read(buffer)) > 0)
			{
				md5er.update(buffer,0,read);
				i+=read;
			}

			byte[] md5sum = md5er.digest();

			// Signum 1 makes the digest read as a positive number. toString(16) drops leading
			// zeros, so the loop pads back to 32 digits: a digest starting with byte 0x0A yields
			// "a…", which becomes "0a…".
			BigInteger bigInt = new BigInteger(1, md5sum);
			out = bigInt.toString(16);
			while (out.length() < 32) {
				out = "0" + out;
			}


		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}


		return out;
	}

	/**
	 * Returns 10, 11, 12 and so on across all callers. getAndIncrement is atomic, so concurrent
	 * calls get distinct values until the int wraps around.
	 */
	public static int uniqueInt()
	{
		return counter.getAndIncrement();
	}


	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits. Each byte is masked to 0..255 and padded to two digits, so 0x05 becomes "05".
	 * Returns an empty string if MD5 is not available.
	 */
	public static String md5(final String s)
	{
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}



	/**
	 * Sizes below 1023 are printed as bytes. From 1023 up, each step divides by 1024 and prints a
	 * whole number, so 1023 shows "1 KB". 5,000,000 gives about 4883 KB, which is still 1023 or
	 * more, then 4.77, shown as "5 MB". GB is the largest unit.
	 */
	public static String readableFileSize(long size) {
		if(size < 1023)
			return String.format("%d bytes", size);
		float fsize = size;
		float kilo = 1024.0f;
		fsize = size/kilo;
		if(fsize < 1023)
			return String.format("%1.0f KB",fsize);
		fsize = fsize/kilo;
		if(fsize < 1023)
			return String.format("%1.0f MB",fsize);
		fsize = fsize/kilo;
		return String.format("%1.0f GB",fsize);
	}



	/**
	 * Formats milliseconds as zero-padded "MM:SS", where "%%0%dd" with 2 builds the pattern
	 * "%02d". Hours are dropped, so 3,725,000 ms (1 h 2 min 5 s) gives "02:05".
	 */
	static public String getElapsedTimeMinutesSecondsString(long mSec) {

		String format = String.format("%%0%dd", 2);
		long total_secs = mSec / 1000;

		String seconds = String.format(format, total_secs % 60);
		String minutes = String.format(format, total_secs % 3600 / 60);

		String time = minutes + ":" + seconds;

		return time;
	}

}
