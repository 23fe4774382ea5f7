/*
 * Declares a converter for a PCM recording file path, with language, listener, and
 * initialize/destroy methods.
 */
package com.galbevel.sdk.gcloud.voice;

import com.galbevel.sdk.gcloud.voice.listener.IConverterListener;

public interface IConverter {
    boolean initialize();
    void destroy();

    boolean convert(String pcmRecordFilePath);

    void setVoiceLanguage(String voiceLanguageCode);

    void setListener(IConverterListener listener);
}
