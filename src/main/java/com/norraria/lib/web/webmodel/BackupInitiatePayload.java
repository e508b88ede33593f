/*
 * Request body whose one field fixes the backup type to "instant".
 */
package com.norraria.lib.web.webmodel;

public class BackupInitiatePayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;
    /**
     * There are no accessors, so every instance keeps this value.
     */
    private String backup_type = "instant";

}
