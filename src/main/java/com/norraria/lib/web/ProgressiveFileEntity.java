package com.norraria.lib.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Request body that sends a file from startOffset to its end. After each chunk it tells the
 * listener how many bytes were written since the previous call, so the listener adds them up.
 */
public class ProgressiveFileEntity extends AbstractHttpEntity {

	private static final int BUFFER_SIZE = 8192;

	private File file;
	private UploadProgressListener listener;
	private long startOffset;

	public ProgressiveFileEntity(File file, String contentType, UploadProgressListener listener, long startOffset) {
		this.file = file;
		this.listener = listener;
		this.startOffset = startOffset;
		setContentType(contentType);
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return file.length() - startOffset;
	}

	public InputStream getContent() throws IOException {
		InputStream in = new FileInputStream(file);
		in.skip(startOffset);
		return in;
	}

	public void writeTo(OutputStream out) throws IOException {
		InputStream in = getContent();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				listener.uploadProgressed(n);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	public boolean isStreaming() {
		return false;
	}
}
