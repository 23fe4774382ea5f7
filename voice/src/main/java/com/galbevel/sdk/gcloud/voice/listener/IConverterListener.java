/*
 * Reports a conversion outcome with its local path: either words or an error message.
 */
package com.galbevel.sdk.gcloud.voice.listener;

public interface IConverterListener {
    void onSuccess(String localPath, String words);

    void onError(String localPath, String errorMsg);
}
