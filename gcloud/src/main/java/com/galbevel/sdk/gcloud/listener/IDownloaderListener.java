package com.galbevel.sdk.gcloud.listener;

/**
 * Both callbacks carry cloudFileId, so one listener can tell several downloads apart.
 */
public interface IDownloaderListener {
    public void onSuccess(String cloudFileId, String filePath);
    public void onFailed(String cloudFileId, String error);
}
