/*
 * Reports finished uploads as a list of Upload entries, each with a data key, bucket, size and
 * checksum, plus a dataset name that is set separately.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

public class UploadCompleteRequestPayload extends BaseRequestPayload {

	private static final long serialVersionUID = 1L;
	private List<Upload> uploads;
	/**
	 * Not set by the constructor, so it stays null until setDataset() is called.
	 */
	private String dataset;

	/**
	 * Non-static inner class, so each Upload must be created through a payload instance and holds
	 * a reference to it.
	 */
	public class Upload {
		private String datakey;
		private String bucket;
		private long filesize;
		private String checksum;

		public Upload(String datakey, String bucket, long filesize,
				String checksum) {
			super();
			this.datakey = datakey;
			this.bucket = bucket;
			this.filesize = filesize;
			this.checksum = checksum;
		}

		public String getDatakey() {
			return datakey;
		}

		public void setDatakey(String datakey) {
			this.datakey = datakey;
		}

		public String getBucket() {
			return bucket;
		}

		public void setBucket(String bucket) {
			this.bucket = bucket;
		}

		public long getFilesize() {
			return filesize;
		}

		public void setFilesize(long filesize) {
			this.filesize = filesize;
		}

		public String getChecksum() {
			return checksum;
		}

		public void setChecksum(String checksum) {
			this.checksum = checksum;
		}

	}

	/**
	 * Goes through setUploads(), so the caller's list is kept by reference.
	 */
	public UploadCompleteRequestPayload(List<Upload> uploads) {
		this.setUploads(uploads);
	}

	public List<Upload> getUploads() {
		return uploads;
	}

	public void setUploads(List<Upload> uploads) {
		this.uploads = uploads;
	}

	public String getDataset() {
		return dataset;
	}

	public void setDataset(String dataset) {
		this.dataset = dataset;
	}

}
