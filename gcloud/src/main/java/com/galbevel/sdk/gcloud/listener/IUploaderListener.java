package com.galbevel.sdk.gcloud.listener;

/**
 * Success passes cloudFileId and fileId; failure passes cloudFileId with an error message.
 */
public interface IUploaderListener {
    public void onSuccess(String cloudFileId,String fileId);
    public void onFailed(String cloudFileId,String error);
}
