package com.galbevel.sdk.gcloud.listener;

/**
 * Both callbacks carry the url, so one listener can tell several downloads apart.
 */
public interface IDownloaderListener {
    public void onSuccess(String url, String filePath);
    public void onFailed(String url, String error);
}
