/*
 * Fronts an upload and download engine: initialize stores the game, zone and user IDs, builds a
 * four-thread pool, prepares the app-private GCloud folder and starts a GServerGetter whose
 * listener fills CloudIP and CloudPort. uploadFile needs that address and queues a GUploader with
 * its own GSocketClient, while downloadFile queues a GDownloader with a GWebClient that saves into
 * GCLOUD_DIR. Both workers report to internal hook listeners, which pass each result first to
 * every registered Hooked listener and then to the single listener the caller set. Failures found
 * before a worker is queued go only to the caller's listener, posted through
 * GThreadPool.runOnUiThread. initialize must run first, since the context and pool are only set
 * there.
 */
package com.galbevel.sdk.gcloud;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galbevel.sdk.gcloud.listener.IDownloaderListener;
import com.galbevel.sdk.gcloud.listener.IServerGetterListener;
import com.galbevel.sdk.gcloud.listener.IUploaderListener;
import com.galbevel.sdk.net.GSocketClient;
import com.galbevel.sdk.net.GWebClient;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GCryptUtils;
import com.galbevel.sdk.utils.GFileUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;

public class GCloud { // 上传下载引擎接口类
	
	protected Context context;			// 上下文对象
	protected GThreadPool threadPool;	// 线程池
	/**
	 * Written by serverGetterListener once a lookup succeeds; a null IP or a zero port makes
	 * uploadFile refuse and start a new lookup.
	 */
	protected String CloudIP = null;	// 上传IP服务器地址
	protected int CloudPort = 0;		// 上传端口服务器地址
    protected String SDK_VERSION="1.0.0.2016_12_23.Android";

    protected int GameID;	// 游戏ID
    protected int ZoneID;	// 游戏区ID
    protected long UserID;	// 用户ID

    protected String appName;		// 程序名称
    protected String appVer;		// 版本

    /**
     * Always ends with a separator, so callers append bare file names; set by initGCloudPath and
     * replaced by each createDir call.
     */
    protected String GCLOUD_DIR = null;	// 默认GCloud目录
	private GServerGetter serverGetter;	// 服务器列表获取对象

    /**
	 * GCloud资源上传接口
	 *
	 */
    protected class HookedUploadListener implements IUploaderListener{
		public void onSuccess( String file,String toserverUrl){}
		public void onFailed( String file,String msg){}
	};
    /**
	 * GCloud资源下载接口
	 *
	 */
    protected class HookedDownloadListener implements IDownloaderListener{
		public void onSuccess( String url, String file){}
		public void onFailed( String url, String msg){}
	};
	
	private IDownloaderListener downloaderListener = null;
	private IUploaderListener uploaderListener = null;
	/**
	 * Shared by every GServerGetter this class starts; on error CloudIP and CloudPort keep their
	 * previous values, so a null IP left by switchServer keeps uploads blocked.
	 */
	private IServerGetterListener serverGetterListener = new IServerGetterListener() {
		@Override
		public void onSuccess(final String ip, final int port) {
			CloudIP = ip;
			CloudPort = port;
		}

		@Override
		public void onError(String error) {
			GCloudLog.e(error);
		}
	};

    /**
     * Both sets compare listener instances, so registering the same object twice stores it once,
     * and the order in which hooks are called is unspecified.
     */
    private HashSet<HookedUploadListener> setHookedUploadListener = new HashSet <HookedUploadListener>();    // 上传监听
    private HashSet<HookedDownloadListener> setHookedDownloadListener = new HashSet <HookedDownloadListener>(); // 下载监听

	// Hook IUploaderListener
	private IUploaderListener hookedUploadListener = new IUploaderListener() {
		@Override
		public void onSuccess( String file,String toserverUrl) {
			if(setHookedUploadListener.size()>0)
			{
				Iterator<HookedUploadListener> iterator = setHookedUploadListener.iterator();
				while(iterator.hasNext())
				{
					HookedUploadListener listener = iterator.next();
					// HashSet accepts one null element from registerHookedUploadListener, so a
					// null entry is skipped rather than called.
					if(listener!=null){
						listener.onSuccess(file,toserverUrl);
					}
				}
			}
			
			if (uploaderListener != null)
				uploaderListener.onSuccess(file,toserverUrl);
		}

		@Override
		public void onFailed(String file,String msg) {
			if(setHookedUploadListener.size()>0)
			{
				Iterator<HookedUploadListener> iterator = setHookedUploadListener.iterator();
				while(iterator.hasNext())
				{
					HookedUploadListener listener = iterator.next();
					if(listener!=null){
						listener.onFailed(file,msg);
					}
				}
			}
			
			if (uploaderListener != null)
				uploaderListener.onFailed(file, msg);
		}
	};

    // Hook IDownloaderListener
	private IDownloaderListener hookedDownloadListener = new IDownloaderListener() {
		@Override
		public void onFailed(String url,String msg) {
			if(setHookedDownloadListener.size()>0)
			{
				Iterator<HookedDownloadListener> iterator = setHookedDownloadListener.iterator();
				while(iterator.hasNext())
				{
					HookedDownloadListener listener = iterator.next();
					if(listener!=null){
						listener.onFailed(url,msg);
					}
				}
			}
			if (downloaderListener != null)
				downloaderListener.onFailed(url,msg);
		}

		@Override
		public void onSuccess(String url,String file) {
			if(setHookedDownloadListener.size()>0)
			{
				Iterator<HookedDownloadListener> iterator = setHookedDownloadListener.iterator();
				while(iterator.hasNext())
				{
					HookedDownloadListener listener = iterator.next();
					if(listener!=null){
						listener.onSuccess(url, file);
					}
				}
			}
			if (downloaderListener != null)
				downloaderListener.onSuccess(url,file);
		}
	};

    /**
     * 初始化SDK
     * initialize
     * @param con The context 用户上下文
     * @param GID Game ID 游戏ID
     * @param ZID Zone ID 游戏区ID
     * @param UID User ID 用户ID
     * @param appName application name 应用程序名（用于从服务端获取对应的服务器地址）
     * @param appVer application version 应用程序版本号（用于从服务端获取对应的服务器地址）
     * @return True if success or false
     */
	public boolean initialize(Context con,int GID,int ZID,long UID,String appName,String appVer )
	{	
		GCloudLog.d("------------开始初始化GCloud SDK------------");
		GCloudLog.d("当前SDK版本："+SDK_VERSION);
		GCloudLog.d("当前系统Android："+Build.MODEL+" Version:"+ Build.VERSION.SDK_INT + " Release:"+ Build.VERSION.RELEASE);
		GCloudLog.d("OS CPU is "+ ByteOrder.nativeOrder().toString());
		GCloudLog.d("GID="+GID+" ZID="+ZID+" UID="+UID+" appName="+appName+" appVer="+appVer);

    	context = con;
		this.appName = appName;
		this.appVer = appVer;
        GameID = GID;
        ZoneID = ZID;
        UserID = UID;

	    // These four workers are shared by the server lookup, uploads, downloads and
	    // deleteAllGCloudFile.
	    threadPool = new GThreadPool(4);
        
	    GCloudLog.d("初始化GCloud文件目录...");
		initGCloudPath();
		GCloudLog.d("初始化GCloud文件目录完成");

		// A getter left from an earlier initialize is disconnected before its reference is
		// replaced.
		if(serverGetter!=null)
			serverGetter.disconnect();

		serverGetter = new GServerGetter(appName,appVer);
		serverGetter.setListener(serverGetterListener);
		GCloudLog.d("启动获取上传服务器地址线程");
		// The lookup runs asynchronously, so initialize returns before CloudIP is known; an upload
		// tried too early fails and starts another lookup.
		threadPool.execute(serverGetter);

		GCryptUtils.init();

		GCloudLog.d("------------GCloud SDK初始化完成------------");
		// Always true; none of the steps above reports failure.
		return true;
	}

    /**
     * 销毁SDK
     * destroy
     */
	public void destroy() {
        // Throws NullPointerException if initialize never ran, since threadPool is only created
        // there.
        threadPool.destroy();
    }
		
	/**
	 * Points GCLOUD_DIR at the default app folder and creates it when it is missing.
	 */
	private void initGCloudPath()
	{
        GCLOUD_DIR = getAppDataDir();
        GCloudLog.d("GCloud目录：" + GCLOUD_DIR);
		if(!GFileUtils.isFolderExist(GCLOUD_DIR))
		{
			GFileUtils.makeDirs(GCLOUD_DIR);
			GCloudLog.d("GCloud目录创建成功");
		}
	}

    /**
     * Makes a subfolder under the app's GCloud folder and also redirects GCLOUD_DIR to it, so
     * later file checks, deletes, clears and downloads work there; for example dirname "voice"
     * gives the GCloud folder plus "voice/". When creation fails, null is returned but GCLOUD_DIR
     * already holds the new path.
     */
    protected String createDir( String dirname)
    {
        GCLOUD_DIR=getAppDataDir()+dirname+"/";
        if(!GFileUtils.isFolderExist(GCLOUD_DIR))
        {
            if(!GFileUtils.makeDirs(GCLOUD_DIR))
            {
                GCloudLog.d( GCLOUD_DIR+"目录创建失败");
                return null;
            }else {
                GCloudLog.d( GCLOUD_DIR+"目录创建成功");
            }
        }
        return GCLOUD_DIR;
    }

    private String getAppDataDir(){
        try{
            // Parent of the files dir joined with the files dir's own name is the files dir
            // itself, so the result is that folder plus "GCloud/"; a null context throws and lands
            // in the catch.
            return context.getFilesDir().getParent() + File.separator + context.getFilesDir().getName() + File.separator + "GCloud" + File.separator;
        }
        catch(Exception e){
            e.printStackTrace();
            // Fallback under the system data directory, also ending with a slash so names can be
            // appended.
            String dir = Environment.getDataDirectory().getAbsolutePath() + "/GCloud/";
            GCloudLog.e("getAppDataDir Error, Will use tmp folder:"+ dir);
            return dir;
        }
    }
    /**
     * 设置日志是否显示
     * @param flag
     */
	public void setLogDebug(boolean flag)
	{
		GCloudLog.setDebug(flag);
	}

	//切换服务器
	public void switchServer(int GID,int ZID,long UID,String appName,String appVer)
	{
		// Clearing CloudIP makes uploadFile refuse until the new lookup answers; CloudPort keeps
		// its old value, but the null IP alone is enough to block uploads.
		CloudIP = null;
		this.GameID = GID;
		this.ZoneID = ZID;
		this.UserID = UID;
		this.appName = appName;
		this.appVer = appVer;

		serverGetter = new GServerGetter(appName,appVer);
		serverGetter.setListener(serverGetterListener);
		threadPool.execute(serverGetter);
	}
    /**
     * 判断GCloud目录下的文件是否存在
     * @param file 文件名或文件完整路径
     * @return True if success or false
     */
	public boolean isGCloudFileExist( String file )
	{
		// The argument is cut down to its file name and joined to GCLOUD_DIR, so a full path from
		// elsewhere is looked up inside the GCloud folder.
		String cloudfile = GCLOUD_DIR + GFileUtils.getFileName(file);
		return GFileUtils.isFileExist(cloudfile);
	}
    /**
     * 删除GCloud目录下的文件
     * @param file 文件名或文件完整路径
     * @return True if success or false
     */
	public boolean deleteGCloudFile( String file )
	{
		String cloudfile = GCLOUD_DIR + GFileUtils.getFileName(file);
		return GFileUtils.deleteFile(cloudfile);
	}
    /**
     * 判断是否文件是否存在(完整文件路径）
     * @param file
     * @return
     */
	public boolean isFileExist( String file )
	{
		return GFileUtils.isFileExist(file);
	}
    /**
     * 删除文件（完整文件路径）
     * @param file 文件名或文件完整路径
     */
	public boolean deleteFile( String file )
	{
		return GFileUtils.deleteFile(file);
	}

	/**
	 * Static, so this guard is shared by every GCloud instance; a second call while a clear is
	 * queued or running returns at once.
	 */
	static boolean isClearingGCloud = false;

	public void deleteAllGCloudFile() {
		// Before initialize there is no pool, so nothing is done.
		if (threadPool == null||isClearingGCloud)
			return;
		isClearingGCloud = true;

		threadPool.execute(new Runnable() {
			public void run() {
				GCloudLog.d("deleteAllGCloudFile 录音目录的位置为：" + GCLOUD_DIR);
				File cloudfile = new File(GCLOUD_DIR);

				try {
					if (cloudfile != null) {
						// listFiles returns null when the folder is missing or is not a directory;
						// only plain files directly inside are removed, so subfolders and their
						// contents stay.
						File[] flist = cloudfile.listFiles();

						if (flist != null) {
							for (int i = 0; i < flist.length; i++) {
								if (flist[i].isFile()) {
									GCloudLog.d("删除文件： " + flist[i].getName());
									flist[i].delete();// 删除文件
									// Pauses 1 ms after each delete; an InterruptedException here
									// ends the loop through the catch.
									Thread.sleep(1L);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					GCloudLog.e("deleteAllGCloudFile Error");
				}

				// Reset after the catch, so a clear that hit an exception still lets the next call
				// run.
				isClearingGCloud = false;
			}

		});
	}

    ///////////////////////////////////////////
    //
    // 上传接口
    //
    ///////////////////////////////////////////
	public void setUploaderListener(IUploaderListener listener) {
		uploaderListener = listener;
	}

	// 上传文件
	public boolean uploadFile(String file)
	{ // 上传文件
		if(!GFileUtils.isFileExist(file))
		{
			GCloudLog.w("上传失败, 文件不存在");
			GThreadPool.runOnUiThread(this.context, new Runnable() {
			       public void run() {
						if (uploaderListener != null)
							uploaderListener.onFailed(file, "上传失败, 文件:"+file+" 不存在");
			       }
			 });

            return false;
		}
		
		if(CloudIP == null || CloudPort == 0)
		{
			GCloudLog.w("没有上传服务器地址，无法上传");

			GCloudLog.d("尝试获取上传服务器地址");

			// A fresh lookup is started so that a retry after it completes can upload; this call
			// still fails.
			serverGetter = new GServerGetter(appName,appVer);
			serverGetter.setListener(serverGetterListener);
			threadPool.execute(serverGetter);
			
			GThreadPool.runOnUiThread(this.context, new Runnable() {
			       public void run() {
					if (uploaderListener != null)
						uploaderListener.onFailed(file, "没有上传服务器地址");
			       }
			 });
            return false;
		}
		
    	// Each upload gets its own uploader and socket client built from the current address and
    	// IDs, so switchServer affects only uploads started later.
    	GUploader uploader = new GUploader(context,this.UserID,this.GameID,this.ZoneID);
    	GSocketClient socketClient = new GSocketClient(CloudIP, CloudPort);
    	uploader.setUploadFile(file);
    	uploader.setSocketClient(socketClient);
    	uploader.setListener(hookedUploadListener);
        threadPool.execute(uploader);

        GCloudLog.d("文件上传已启动");

        return true;
	}

	///////////////////////////////////////////
    //
	// 下载接口
    //
	///////////////////////////////////////////

	public void setDownloaderListener(IDownloaderListener listener)
	{
		downloaderListener = listener;
	}
	// 下载文件
	public boolean downloadFile(String url)
	{
		if (url != null) {
            GWebClient webClient = null;

            try {
				GDownloader downloader = new GDownloader(this.context, url);
				webClient = new GWebClient(url);
				downloader.setDownloadDir(GCLOUD_DIR);
				downloader.setWebClient(webClient);
				downloader.setListener(hookedDownloadListener);
				threadPool.execute(downloader);

			} catch (Exception e) {
				e.printStackTrace();
				GCloudLog.w("webClient create exception!");
				// An exception from building the client or queueing the downloader is reported to
				// downloaderListener only, on the UI thread.
				GThreadPool.runOnUiThread(this.context, new Runnable() {
				       public void run() {
						if (downloaderListener != null)
							downloaderListener.onFailed(url, "下载失败,webClient create exception");
				       }
				 });
                return false;
			}

            GCloudLog.d("文件下载已启动");
		} else {
			GCloudLog.w("url is null!");
			GThreadPool.runOnUiThread(this.context, new Runnable() {
			       public void run() {
					if (downloaderListener != null)
						downloaderListener.onFailed(url, "下载失败,url is null");
			       }
			 });

            return false;
		}

		return true;
    }

	/**
	 * Returns false when the same instance is already registered; one null can be added, and it is
	 * skipped during dispatch.
	 */
	protected boolean registerHookedUploadListener(HookedUploadListener listener)
	{
    	return setHookedUploadListener.add(listener);
    }

    protected void unregisterHookedUploadListener(HookedUploadListener listener) 
    {
		setHookedUploadListener.remove(listener);
	}
	
    protected boolean registerHookedDownloadListener(HookedDownloadListener listener)
    {
    	return setHookedDownloadListener.add(listener);
    }
    protected void unregisterHookedDownloadListener(HookedDownloadListener listener)
    {
    	setHookedDownloadListener.remove(listener);
    }

}
