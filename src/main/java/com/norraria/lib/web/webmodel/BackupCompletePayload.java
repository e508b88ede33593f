/*
 * Reports a finished backup by its id and the number of newly added files, with state preset to
 * "completed" and percent to 100.
 */
package com.norraria.lib.web.webmodel;

public class BackupCompletePayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    /**
     * Stays "completed" unless setState is called; the constructor doesn't touch it.
     */
    private String state = "completed";
    private String backup_id;
    private int added_files;
    /**
     * Starts at 100 so a freshly built payload reports full progress.
     */
    private int percent = 100;

    /**
     * For example, new BackupCompletePayload("b7", 3) gives backup_id "b7", added_files 3, state
     * "completed" and percent 100.
     */
    public BackupCompletePayload(String backupID, int newFiles) {
        super();

        this.backup_id = backupID;
        this.added_files = newFiles;
    }



    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getBackup_id() {
        return backup_id;
    }

    public void setBackup_id(String backup_id) {
        this.backup_id = backup_id;
    }

    public int getAdded_files() {
        return added_files;
    }

    public void setAdded_files(int added_files) {
        this.added_files = added_files;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

}
