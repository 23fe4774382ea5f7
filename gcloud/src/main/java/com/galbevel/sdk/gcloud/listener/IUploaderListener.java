package com.galbevel.sdk.gcloud.listener;

/**
 * Success passes the uploaded file and its URL; failure passes the file with an error message.
 */
public interface IUploaderListener {
    public void onSuccess(String file,String url);
    public void onFailed(String file,String error);
}
