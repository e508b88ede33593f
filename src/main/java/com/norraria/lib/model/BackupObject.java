/*
 * Holds one run of the backup history as a plain bean with an id, a state, start and update dates,
 * and counts of added and changed files and folders. It extends BaseResponseModel, and each
 * private field is reached only through its own getter and setter, with no logic linking them.
 */
package com.norraria.lib.model;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;

/**
 * One backup run of the backup history.
 */
	public class BackupObject extends BaseResponseModel {
		private Date updated;
		private String backup_id;
		private Date started;
		private String state;
		private int added_files;
		private int added_folders;
		private int changed_files;
		private int changed_folders;

		/**
		 * Assigns nothing, so the id, state and both dates start null and the four counts start at
		 * 0 until their setters run.
		 */
		public BackupObject() {
		}

		public String getBackup_id() {
			return backup_id;
		}

		public void setBackup_id(String backup_id) {
			this.backup_id = backup_id;
		}

		public Date getStarted() {
			return started;
		}

		public void setStarted(Date started) {
			this.started = started;
		}

		public Date getUpdated() {
			return updated;
		}

		public void setUpdated(Date updated) {
			this.updated = updated;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public int getAdded_files() {
			return added_files;
		}

		public void setAdded_files(int added_files) {
			this.added_files = added_files;
		}

		public int getAdded_folders() {
			return added_folders;
		}

		public void setAdded_folders(int added_folders) {
			this.added_folders = added_folders;
		}

		public int getChanged_files() {
			return changed_files;
		}

		public void setChanged_files(int changed_files) {
			this.changed_files = changed_files;
		}

		public int getChanged_folders() {
			return changed_folders;
		}

		/**
		 * Like every setter here, it stores the value as given, with no check on sign or range.
		 */
		public void setChanged_folders(int changed_folders) {
			this.changed_folders = changed_folders;
		}
	}
