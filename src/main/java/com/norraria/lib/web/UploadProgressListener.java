/*
 * Callback that receives the running total of bytes uploaded so far.
 */
package com.norraria.lib.web;

public interface UploadProgressListener {
    public void uploadProgressed(long newTotalBytesUploaded);
}
