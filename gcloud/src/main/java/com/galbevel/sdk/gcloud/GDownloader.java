/*
 * Downloads one URL to a file on a pool thread: GCloud sets the target directory, a GWebClient and
 * a listener before queueing it, and run calls download, which streams the response into
 * downloadDir plus the file name taken from the URL. Results reach the listener through
 * GThreadPool.runOnUiThread. Failures are reported inside download and success by run, so each run
 * gives exactly one callback when a listener is set.
 */
package com.galbevel.sdk.gcloud;

import android.content.Context;

import com.galbevel.sdk.gcloud.listener.IDownloaderListener;
import com.galbevel.sdk.net.GWebClient;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GFileUtils;

import java.io.InputStream;

/**
 * WEB文件下载类
 */
public class GDownloader implements Runnable {
	protected Context context;
	protected String url;
	protected IDownloaderListener listener = null;

	protected GWebClient webClient = null;
	protected String downloadDir = null;
	protected String downloadFile = null;

	public GDownloader(Context con, String url) {
		context = con;
		this.url = url;
	}

	public void setListener(IDownloaderListener listener) {
		this.listener = listener;
	}

	public void setWebClient(GWebClient client) {
		this.webClient = client;
	}

	public void setDownloadDir(String dir) {
		this.downloadDir = dir;
	}

	protected void onSuccess(final String url, final String file) {
		// Copying into a final local lets the posted Runnable use the listener set at call time;
		// nothing is posted when there is none.
		final IDownloaderListener flistener = listener;
		if (flistener == null)
			return;

		GThreadPool.runOnUiThread(context, new Runnable() {
			public void run() {

				flistener.onSuccess(url, file);
			}
		});
	}

	protected void onFailed(final String url, final String msg) {
		final IDownloaderListener flistener = listener;
		if (flistener == null)
			return;

		GThreadPool.runOnUiThread(context, new Runnable() {
			public void run() {
				flistener.onFailed(url, msg);
			}
		});
	}

	protected boolean download() {

        GCloudLog.d( "---------------------连接下载服务器2---------------------");

		InputStream is = null;

		try {
 			 
			GCloudLog.d(url);
			is = webClient.openStream();

			if (is != null) {
				String filename = GFileUtils.getFileName(url);
				// The name is appended directly, so downloadDir must end with a separator, as
				// GCLOUD_DIR does; a null downloadDir gives a path beginning with "null".
				downloadFile = downloadDir + filename;

				GCloudLog.d( "下载地址：" + url + ",文件名：" + filename);

				if (GFileUtils.writeFile(downloadFile, is) == true) {
					GCloudLog.d("下载成功");
				} else {

					GCloudLog.e("下载文件" + url + "写入文件失败！");
					onFailed(url, "下载文件写入文件失败！");
					return false;
				}

			} else {
				GCloudLog.e("下载打开" + url + "失败！");
				onFailed(url, "下载打开" + url + "失败！");
				return false;
			}

		} catch (Exception e) {
			GCloudLog.e("下载文件" + url + "异常！:" + e.toString());
			e.printStackTrace();
			onFailed(url, "下载文件" + url + "异常！:" + e.toString());
			return false;
		} finally {
			// The client is closed on every path, whether the download succeeded, failed or threw.
			if (webClient != null) {
				try {
					webClient.close();
				} catch (Exception e) {
					GCloudLog.e("webClient close exception:url=" + url + "！:" + e.toString());
				}
			}
		}

		return true;
	}

	@Override
	public void run() {
		if (download()) {
			// downloadFile is the full path that download just wrote.
			onSuccess(this.url, downloadFile);
		}
	}
}
