/*
 * Callback pair reporting either a resolved server address and port, or an error message.
 */
package com.galbevel.sdk.gcloud.listener;

public interface IServerGetterListener {
    public void onSuccess(String serverIp, int serverPort);
    public void onError(String error);
}
