/*
 * Gives the app one entry point for voice chat on top of GCloud: record, play, convert speech to
 * text, and manage the voice directory. initialize() must succeed first. It picks the directory
 * that GCLOUD_DIR names, builds the player and the recorder that saves there, and registers an
 * upload hook. After an upload, the hook renames the AMR file and copies the matching WAV file to
 * the name taken from the upload URL. playVoice() and convertVoiceToWords() later look files up by
 * that URL-derived name under GCLOUD_DIR. Speech to text works only after enableVoiceToWord();
 * conversions and old-file cleanup run on the inherited thread pool, and their results are passed
 * on to the app's converter listener.
 */
package com.galbevel.sdk.gcloud.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;

import com.galbevel.sdk.gcloud.GCloud;
import com.galbevel.sdk.gcloud.GCloudLog;
import com.galbevel.sdk.gcloud.voice.listener.IConverterListener;
import com.galbevel.sdk.gcloud.voice.listener.IPlayerListener;
import com.galbevel.sdk.gcloud.voice.listener.IRecorderListener;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GFileUtils;
import com.galbevel.sdk.utils.GSortUtils;

import java.io.File;

public class GVoice extends GCloud {    
    AudioManager audioManager;
    IRecorder recorder;
    IPlayer player;
    IConverter converter;
    File voiceDirFile;

    IConverterListener converterListener = null;
    /**
     * Reads converterListener on each call, so a listener set later still gets results;
     * convertVoiceToWords() replaces this object for each conversion.
     */
    IConverterListener hookedConverterListener = new IConverterListener() {
        @Override
        public void onError(String file, String error) {
            if (converterListener != null) {
                converterListener.onError(file, error);
            }
        }

        @Override
        public void onSuccess(String file, String words) {
            if (converterListener != null) {
                converterListener.onSuccess(file, words);
            }
        }
    };
    boolean isVoice2WordOpen = false;

    @Override
    public boolean initialize(Context con, int GID, int ZID, long UID, String appName, String appVer) {
        GCloudLog.d("------------开始初始化语音SDK------------");
        // Nothing here is set up when the base initialization fails.
        boolean ret =  super.initialize(con, GID, ZID, UID, appName, appVer);
        if (ret == false) {
            return false;
        }

        audioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            GCloudLog.d("获取系统服务失败: audioManager is null");
            return false;
        }

        GCloudLog.d("初始化语音文件目录...");
        // When createDir() returns null, voiceDirFile stays null and clearOldAudioFiles() does
        // nothing.
        GCLOUD_DIR = createDir("Voice");
        if (GCLOUD_DIR != null) {
            voiceDirFile = new File(GCLOUD_DIR);
        } else {
            GCLOUD_DIR = Environment.getDataDirectory().getAbsolutePath() + "/GCloud/Voice/";
            GCloudLog.d("语音文件目录创建失败，使用默认目录:" + GCLOUD_DIR);
        }
        GCloudLog.d("初始化语音文件目录完成");

        GCloudLog.d("初始化播放器...");
        player = new GMediaPlayer(context);
        // A failed player or recorder initialization is only logged, and initialize() still
        // returns true.
        if (player.initialize()) {
            GCloudLog.d("初始化播放器完成");
        } else {
            GCloudLog.e("播放器初始化失败!");
        }

        GCloudLog.d("初始化录音设备...");
        recorder = new GAudioRecorder(context);
        // Microphone input at 8000 Hz, mono, 16-bit PCM.
        if (recorder.initialize(MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT)) {
            recorder.setSavePath(GCLOUD_DIR);
            GCloudLog.d("初始化录音设备完成");
        } else {
            GCloudLog.e("播放器初始化失败!");
        }
        
        // For an uploaded file named 1000 and a URL naming abc, the AMR file is renamed to
        // GCLOUD_DIR + "abc.amr" and GCLOUD_DIR + "1000.wav" is copied to GCLOUD_DIR + "abc.wav".
        // The WAV copy is what convertVoiceToWords() later converts.
        HookedUploadListener hookupload = new HookedUploadListener() {
            @Override
            public void onSuccess(String file, String url) {
                // 重命名file为url中的名字
                String filename = GFileUtils.getFileNameWithoutExtension(file);
                String recordFile = GCLOUD_DIR + filename + ".wav";
                String urlFileName = GFileUtils.getFileNameWithoutExtension(url);
                GFileUtils.renameFile(file, GCLOUD_DIR + urlFileName + ".amr");
                GCloudLog.d("renameFile " + file + " to " + (GCLOUD_DIR + urlFileName + ".amr"));
                
                GFileUtils.copyFile(recordFile, GCLOUD_DIR + urlFileName + ".wav");
                GCloudLog.d("copyFile " + recordFile + " to " + (GCLOUD_DIR + urlFileName + ".wav"));
            }
        };
        registerHookedUploadListener(hookupload);
        
        // The music-stream volume at startup becomes the starting value that setRecordSolo(false)
        // restores.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return true;
    }
    
    @Override
    public void destroy() {
        // The base class is torn down before the voice parts, and each part is nulled so that the
        // null-checking methods become no-ops.
        super.destroy();
        
        if (recorder != null) {
            recorder.destroy();
            recorder = null;
        }
        if (player != null) {
            player.destroy();
            player = null;
        }
        if (converter != null) {
            converter.destroy();
            converter = null;
        }

        audioManager = null;
        voiceDirFile = null;
        converterListener = null;
        isVoice2WordOpen = false;
    }

    /**
     * Each call destroys the previous converter and creates a new one.
     */
    public void enableVoiceToWord(String strappid) {
        // The flag is set before the converter is built and stays set even when its initialize()
        // fails.
        isVoice2WordOpen = true;
        
        GCloudLog.d("初始化语音转文字...");
        if (converter != null) {
            converter.destroy();
        }
        converter = new GIflytekConverter(context, strappid);

        if (converter.initialize()) {
            GCloudLog.d("初始化语音转文字完成");
        } else {
            GCloudLog.e("语音转文字初始化失败!");
        }
    }
    
    /**
     * 设定录音最大时间
     * @param maxtime 录音最大时间(秒)
     */
    public void setRecordMaxTime(float maxtime) {
        recorder.setMaxTime(maxtime);
    }
    
    /**
     * 设定录音最小时间
     * @param mintime 录音最小时间(秒)
     */
    public void setRecordMinTime(float mintime) {
        recorder.setMinTime(mintime);
    }
    
    /**
     * 0.0 <= volume <= 1.0
     * @param volume
     */
    public void setPlayVolume(float volume){
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Music-stream volume saved by setRecordSolo(true). isRecordSolo keeps a repeated true call
     * from overwriting it with the muted 0. For example, volume 7 is muted to 0, then restored to
     * 7 by a false call.
     */
    int volume = 0;
    boolean isRecordSolo = false;
    public void setRecordSolo(boolean flag) {
    	if(audioManager != null){
    		if(flag){
                if(isRecordSolo == false){
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    GCloudLog.d("setRecordSolo true volume is " + volume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    isRecordSolo = true;
                }
    		} else {
    			if(isRecordSolo == true){
                	GCloudLog.d("setRecordSolo false volume is " + volume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    isRecordSolo = false;
                }  
    		}
    	}
    }

    public void setRecorderListener(IRecorderListener listener) {
        if (recorder != null) {
            recorder.setListener(listener);
        }
    }
    
    public void setPlayerListener(IPlayerListener listener) {
        if (player != null) {
            player.setListener(listener);
        }
    }

    /**
     * Kept before enableVoiceToWord() too, so the "not enabled" error reaches it.
     */
    public void setConverterListener(IConverterListener listener) {
        converterListener = listener;
    }

    public void setVoiceLanguage(String language) {
        if (converter != null) {
            converter.setVoiceLanguage(language);
        }
    }

    /**
     * 获取音频文件当前播放位置
     * @return 播放毫秒数
     */
    public int getCurrentPlayPosition() {
        if (player != null) {
            return player.getPlayPosition();
        }
        return -1;
    }
    
    /**
     * 录音是否处于暂停状态
     * @return 暂停返回true, 否则false
     */
    public boolean isVoicePause() {
        if (player != null) {
            return player.isPause();
        }
        
        return false;
    }
    
    public boolean isVoicePlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }
    
    /**
     * 恢复播放
     */
    public void resumeVoice() {
        if (player != null) { 
            player.resume();
        }
    }
    
    /**
     * 暂停播放
     */
    public void pauseVoice() {
        if (player != null) {
            player.pause();
        }
    }
    
    /**
     * 停止播放
     */
    public void stopVoice() {
        if (player != null) {
            player.stop();
        }
    }
    
    /**
     * 是否正在录音
     */
    public boolean isRecording() {
        if (recorder != null) {
            return recorder.isRecording();
        }
        return false;
    }
    
    /**
     * 开始录音
     * 
     * @return 若开始录音成功返回true,否则false
     */
    public boolean startRecord() {
        if (recorder == null) {
            GCloudLog.e("录音设备未初始化.");
            return false;
        }

        // A recording already running is stopped first; the outcome of that stop reaches the
        // recorder listener, not this caller.
        if (recorder.isRecording()) {
            recorder.stop();
            GCloudLog.d("已停止上次录音");
        }

        // reset() replaces the failed recorder so the next start can succeed.
        if (recorder.start() == false) {
            GCloudLog.e("error occur, try to reset recorder");
            recorder.reset();
            return false;
        }

        GCloudLog.d("录音开始");  
        return true;
    }
    
    /**
     * 停止录音
     * 
     * @return 成功返回true,否则false
     */
    public boolean stopRecord() {
        if (recorder == null) {
            GCloudLog.e("录音设备还没有初始化.");
            return false;
        }

        // The result is the recorder's own stop() result.
        return recorder.stop();
    }

    /**
     * 取消录音
     */
    public void cancelRecord() {
        if (recorder == null) {
            GCloudLog.e("录音设备还没有初始化.");
            return;
        }

        // A running recording is stopped before its files are deleted; with none running, cancel()
        // still deletes the files.
        if (recorder.isRecording() == false) {
            GCloudLog.w("当前没有设备正在录音.");
        } else {
            recorder.stop();
        }
        recorder.cancel();
    }
    
    /**
     * 播放语音
     * 
     * @param url 语音URL
     * @return returncode
     * 0：文件不存在，播放失败
     */
    public int playVoice(String url) {
        // Looks up the file by the URL's file name under GCLOUD_DIR, where the upload hook placed
        // it; 0 means it is missing, otherwise the player's return code comes back.
        String file = GCLOUD_DIR + GFileUtils.getFileName(url);
        if (GFileUtils.isFileExist(file)) {
            GCloudLog.d("录音文件的位置为：" + file);
            GCloudLog.d("录音文件的大小为：" + GFileUtils.FormetFileSize(GFileUtils.getFileSize(file)));
            return player.play(file);
        }
        return 0;
    }
    
    /**
     * 语音转换为文字，先下载完成文件后调用此方法，会返回结果
     * 
     * @param file
     *            语音文件路径
     * @return 函数转化是否成功回调
     */
    public boolean convertVoiceToWords(String file) {
        if (isVoice2WordOpen == false) {
            GCloudLog.d("没有开启语音转文字");
            // The error is posted to the UI thread and carries the caller's file argument.
            GThreadPool.runOnUiThread(context, new Runnable(){
                public void run(){
                    if (converterListener != null) {
                        converterListener.onError(file, "没有开启语音转文字");
                    }
                }
            });
            return false;
        }

        final String keyfile = file;
        // Converts the WAV twin with the same base name, so "abc.amr" maps to GCLOUD_DIR +
        // "abc.wav".
        String convertfile = GCLOUD_DIR + GFileUtils.getFileNameWithoutExtension(file) + ".wav";
        if (GFileUtils.isFileExist(convertfile)) {
            GCloudLog.d("convertVoiceToWords start convert file=" + convertfile);
            // Results are reported under keyfile, the caller's argument, rather than the WAV path
            // the converter reports.
            hookedConverterListener = new IConverterListener() {
                @Override
                public void onError(String file, String error) {
                    if (converterListener != null) {
                        converterListener.onError(keyfile, error);
                    }
                }

                @Override
                public void onSuccess(String file, String words) {
                    if (converterListener != null) {
                        converterListener.onSuccess(keyfile, words);
                    }
                }
            };
            // The file and listener are set before the converter is handed to the thread pool as a
            // Runnable, which the cast requires it to be.
            converter.convert(convertfile);
            converter.setListener(hookedConverterListener);
            threadPool.execute((Runnable) converter);
        } else {
            GCloudLog.d("语音文件不存在");
            GThreadPool.runOnUiThread(context, new Runnable(){
                public void run(){
                    if (converterListener != null) {
                        converterListener.onError(file, "语音文件不存在");
                    }
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Static, so all instances share it; it blocks overlapping cleanups and is cleared on every
     * exit path of the task.
     */
    static boolean isClearingOld = false;
    public void clearOldAudioFiles() {
        if (threadPool == null || isClearingOld == true) {
            return;
        }
        
        isClearingOld = true;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(voiceDirFile == null) {
                    isClearingOld = false;
                    return;
                }

                try {
                    File[] flist = voiceDirFile.listFiles();
                    long dirlength = 0;
                    if (flist != null) {
                        for (int i = 0; i < flist.length; i++) {
                            dirlength += flist[i].length(); // 文件大小
                        }

                        GCloudLog.d("clearOldAudioFiles录音目录的位置为："
                                + voiceDirFile.getAbsolutePath());
                        GCloudLog.d("录音目录的大小为："
                                + GFileUtils.FormetFileSize(dirlength) + ",文件数量："
                                + flist.length);
                    }

                    // The limit is 5 * 1024 * 1024 = 5242880 bytes. Files are deleted in sorted
                    // order until the total drops below it; for example, a 6 MB directory whose
                    // first sorted file is 1.5 MB stops after one deletion at 4.5 MB. When
                    // listFiles() returns null, dirlength stays 0 and nothing is deleted.
                    if (dirlength > 5 * 1024 * 1024) {
                        // 排序后逐个删除，直到目录小于5MB
                        GSortUtils.bubbleSort(flist);
                        for (int i = 0; i < flist.length; i++) {
                            dirlength -= flist[i].length(); // 文件大小
                            flist[i].delete();
                            if (dirlength < 5 * 1024 * 1024) {
                                break;
                            }
                            Thread.sleep(1);
                        }

                        // 结束了
                        GCloudLog.d("clearOldAudioFiles结束，剩余大小：" + dirlength);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GCloudLog.e("clearOldVoiceFiles Error");
                }
                
                isClearingOld = false;
            }
        });
    }
    
    public void clearAllAudioFile() {
        // Delegates to the base class's deletion of all GCloud files.
        deleteAllGCloudFile();
    }
}
