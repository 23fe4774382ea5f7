/*
 * Plays an audio file through Android's MediaPlayer and posts each state change to an
 * IPlayerListener on the UI thread. initialize creates the player and installs the error and
 * completion handlers, and it must come before play, which otherwise returns 0. play resets the
 * player, loads the file by descriptor, prepares synchronously, starts playback and returns the
 * duration. pause, resume and stop are guarded by the isPlay and isPause flags, which the player
 * callbacks also write. Each notify helper reads the listener once and drops the event when none
 * is set.
 */
package com.galbevel.sdk.gcloud.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;

import com.galbevel.sdk.gcloud.GCloudLog;
import com.galbevel.sdk.gcloud.voice.listener.IPlayerListener;
import com.galbevel.sdk.thread.GThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Listener callbacks are posted to the UI thread.
 */
public class GMediaPlayer implements IPlayer {

	/**
	 * isPlay is set by play and resume and cleared by stop, reset, completion and errors; pause
	 * sets isPause without clearing isPlay, so a paused player has both set.
	 */
	private volatile boolean isPlay = false;
	private volatile boolean isPause = false;

	private MediaPlayer mediaPlayer = null;
	private Context context;

	IPlayerListener listener = null;
	
	public GMediaPlayer(Context c) {
		context = c;
	}
	
	@Override
	public boolean initialize() {
		mediaPlayer = new MediaPlayer();
		if(mediaPlayer == null) {
			GCloudLog.e("mediaplayer new failed");
			return false;
		}
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// After reporting the error the player is reset to idle and isPlay cleared, so the next
		// play starts over.
		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String err = "MediaPlayer Error code " + what + " and " + extra;
				GCloudLog.e(err);
				onPlayerError(err);
				isPlay = false;
				mp.reset();
				return false;
			}});
		mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				GCloudLog.d("录音播放完成");
				onCompleted();
				isPlay = false;
			}});
		
		return true;
	}
	
	@Override
	public void destroy() {
		// Stopping first notifies onStop when playing or paused; nulling the field then makes
		// every later call take its null branch.
		stop();
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	private void onPlayerError(final String error) {
		final IPlayerListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onError(error);
			}
		});
	}
	private void onStart() {
		final IPlayerListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onStart();
			}
		});
	}
	private void onPause() {
		final IPlayerListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onPause();
			}
		});
	}
	private void onResume() {
		final IPlayerListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onResume();
			}
		});
	}
	private void onStop() {
		final IPlayerListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onStop();
			}
		});
	}
	private void onCompleted() {
		final IPlayerListener flistener = listener;
		if(flistener == null) {
			return;
		}
		GThreadPool.runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				flistener.onCompleted();
			}
		});
	}
	@Override
	public void setListener(IPlayerListener l) {
		listener = l;
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	@Override
	public int play(String filePath) {
		if(mediaPlayer == null) {
			GCloudLog.e("mediaplayer is not create");
			return 0;
		}
		
		int duration = 0;
		GCloudLog.d("reset mediaplayer");
		// Reset returns the player to idle, which setDataSource needs after any earlier playback,
		// and both flags restart cleared.
		mediaPlayer.reset();
		isPause = false;
		isPlay = false;
		FileInputStream fis = null;
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			// The player does not depend on the stream once setDataSource returns, so the stream
			// is closed in finally.
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			GCloudLog.d("prepare mediaplayer ok");
			// Duration is in milliseconds; if prepare throws it stays 0, but if start throws
			// afterwards the real duration is returned while an error is also posted.
			duration = mediaPlayer.getDuration();
			mediaPlayer.start();
			GCloudLog.d("start mediaplayer ok");
			isPlay = true;
			onStart();
		} catch(Exception e) {
			onPlayerError(e.toString());
		} finally{
			try {
				if(fis != null) { 
					fis.close();
				}
			}catch(IOException e) {
				GCloudLog.e("mediaPlayer 文件读取流关闭异常！");
			}			
		}
		return duration;
	}
	@Override
	public boolean pause() {
		if(mediaPlayer != null && isPlay) {
			isPause = true;
			mediaPlayer.pause();
			GCloudLog.d("pause mediaplayer");
			onPause();
			return true;
		}
		return false;
	}
	@Override
	public boolean resume() {
		if(mediaPlayer != null && isPause) {
			mediaPlayer.start();
			GCloudLog.d("resume mediaplayer");
			isPlay = true;
			isPause = false;
			onResume();
			return true;
		}
		return false;
	}
	@Override
	public boolean stop() {
		// stop is followed by reset, so the player is idle again and a new play can load a file.
		if(mediaPlayer != null && (isPlay || isPause)) {
			isPlay = false;
			isPause = false;
			mediaPlayer.stop();
			GCloudLog.d("stop mediaplayer");
			mediaPlayer.reset();
			onStop();
			return true;
		}
		return false;
	}
	@Override
	public boolean reset() {
		// Unlike stop, this sends no listener event, and it runs whatever the flags say.
		if(mediaPlayer != null) {
			mediaPlayer.reset();
			isPause = false;
			isPlay = false;
			GCloudLog.d("reset mediaplayer success");
			return true;
		}
		return false;
	}
	@Override
	public void setVolume(float left, float right) {
		if(mediaPlayer != null) {
			mediaPlayer.setVolume(left, right);
		}
	}
	@Override
	public int getPlayPosition() {
		if(mediaPlayer != null) {
			// Milliseconds from the start of playback; -1 means no player exists.
			return mediaPlayer.getCurrentPosition();
		}else{
			GCloudLog.w("getCurrentPosition mediaPlayer is null");}
			return -1;
	}
	@Override
	public boolean isPause() {
		return isPause;
	}
	@Override
	public boolean isPlaying() {
		// Asks the player rather than the flags, so it is false while paused even though isPlay
		// stays true.
		if(mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}else {
			GCloudLog.w("isPlaying mediaPlayer is null");
		}
		return false;
	}
}
