/*
 * Callback pair a download reports to: one call on success and one on failure.
 */
package com.calritec.uyaniktvlib;

public interface DownloaderListener {

    void onDownloadFinished();
    void onDownloadFailed();

}
