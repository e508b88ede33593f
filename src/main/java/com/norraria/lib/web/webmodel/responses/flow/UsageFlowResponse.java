/*
 * Holds storage usage counters for two areas, backup and sync, each as a count of files, a count
 * of folders and a total of bytes. All six are primitive longs, so an unset value reads as 0
 * rather than null, and the setters store whatever they are given without range checks.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class UsageFlowResponse extends BaseResponseModel {
    private long backup_files_stored;
    private long backup_folders_stored;
    /**
     * A long holds totals beyond an int's range; for example, 5,000,000,000 bytes would overflow
     * an int but fits here.
     */
    private long backup_bytes_stored;

    /**
     * The sync counters mirror the backup ones field for field, and nothing here adds the two
     * areas together.
     */
    private long sync_files_stored;
    private long sync_folders_stored;
    private long sync_bytes_stored;

    public long getBackup_files_stored() {
        return backup_files_stored;
    }

    public void setBackup_files_stored(long backup_files_stored) {
        this.backup_files_stored = backup_files_stored;
    }

    public long getBackup_folders_stored() {
        return backup_folders_stored;
    }

    public void setBackup_folders_stored(long backup_folders_stored) {
        this.backup_folders_stored = backup_folders_stored;
    }

    public long getBackup_bytes_stored() {
        return backup_bytes_stored;
    }

    public void setBackup_bytes_stored(long backup_bytes_stored) {
        this.backup_bytes_stored = backup_bytes_stored;
    }

    public long getSync_files_stored() {
        return sync_files_stored;
    }

    public void setSync_files_stored(long sync_files_stored) {
        this.sync_files_stored = sync_files_stored;
    }

    public long getSync_folders_stored() {
        return sync_folders_stored;
    }

    public void setSync_folders_stored(long sync_folders_stored) {
        this.sync_folders_stored = sync_folders_stored;
    }

    public long getSync_bytes_stored() {
        return sync_bytes_stored;
    }

    public void setSync_bytes_stored(long sync_bytes_stored) {
        this.sync_bytes_stored = sync_bytes_stored;
    }
}
