/*
 * Uploads one local file to a socket server and hands back the URL the server assigns. The caller
 * sets the file path, listener and GSocketClient, then runs the instance, usually on a worker
 * thread. upload() follows a fixed exchange: connect, request the server time, send a verify
 * command carrying the file size, extension and an MD5 token derived from that time, stream the
 * file in chunks of at most eVMP_Max bytes, then read one reply with the URL. Failures go through
 * onFailed, the socket is closed at the end of every attempt, and run() reports onSuccess only
 * when upload() returns true.
 */
package com.galbevel.sdk.gcloud;

import android.content.Context;

import com.galbevel.sdk.gcloud.listener.IUploaderListener;
import com.galbevel.sdk.net.GSocketClient;
import com.galbevel.sdk.net.protocol.GReqServerTimeCmd;
import com.galbevel.sdk.net.protocol.GReqServerUploadCmd;
import com.galbevel.sdk.net.protocol.GReqServerVerifyCmd;
import com.galbevel.sdk.net.protocol.GRtnServerTimeCmd;
import com.galbevel.sdk.net.protocol.GRtnServerUploadCmd;
import com.galbevel.sdk.net.protocol.GRtnServerVerifyCmd;
import com.galbevel.sdk.thread.GThreadPool;
import com.galbevel.sdk.utils.GByteUtils;
import com.galbevel.sdk.utils.GFileUtils;
import com.galbevel.sdk.utils.GMD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class GUploader implements Runnable 
{	
	protected Context context;
	
	/**
	 * These ids are passed to the verify command; UID and ZID also feed the MD5 token.
	 */
	protected long UID = 0;
	protected int GID = 0;
	protected int ZID = 0;
	protected IUploaderListener listener = null;
	protected GSocketClient socketClient = null;
	protected String uploadFileName;
	protected String fileExt;
	protected String urlFileName;
	/**
	 * Set only after the server confirms the upload; run() passes it to onSuccess.
	 */
	protected String url;
	
	/**
	 * Largest payload per upload command; it also sizes the read buffer reused for every chunk.
	 */
	private static final int eVMP_Max = 8192;
	private File file = null;
	private FileInputStream fileInputStream = null;
	/**
	 * Number of upload commands needed for the current file, computed inside upload().
	 */
	private int nChunkCount;
	
	public GUploader(Context con, long userID, int gameID, int zoneID)
	{
		this.context = con;
		
		UID = userID;
		GID = gameID;
		ZID = zoneID;
	}
	
	public void setUploadFile(String filePath)
	{
		this.uploadFileName = filePath;
		// The extension is taken once here and later sent in the verify command, so setUploadFile
		// must be called before upload().
		this.fileExt = GFileUtils.getFileExtension(filePath);
	}
	
	public void setListener(IUploaderListener listener)
	{
		this.listener = listener;
	}
	
	public void setSocketClient(GSocketClient socketClient)
	{
		this.socketClient = socketClient;
	}

	protected void onSuccess(final String filePath, final String urlPath)
	{
		// Captures the listener now, so a later setListener call does not change which listener
		// this callback reaches; a null listener means nothing is posted.
		final IUploaderListener flistener = listener;
		if(flistener == null)
			return;
		
		// Delivered on the UI thread through GThreadPool rather than on the upload thread.
		GThreadPool.runOnUiThread(context, new Runnable() 
		{
			@Override
			public void run() 
			{
				flistener.onSuccess(filePath, urlPath);
			}
		});
	}
	
	protected void onFailed(final String filePath, final String errorStr)
	{
		final IUploaderListener flistener = listener;
		if(flistener == null)
			return;
		
		GThreadPool.runOnUiThread(context, new Runnable() 
		{
			@Override
			public void run() 
			{
				flistener.onFailed(filePath, errorStr);
			}
		});
	}
	
	// 上传文件
	protected boolean upload()
	{
		// Returns false without any listener callback, so run() reports nothing in this case.
		if(socketClient == null)
		{
			GCloudLog.e("socketClient is null");
			return false;
		}
		
		GCloudLog.d("---------------------连接上传服务器---------------------");
		
		boolean ret = true;
		
		try
		{
			if(socketClient.connect())
			{
				// 发送获取服务器时间命令
				GReqServerTimeCmd reqTimeCmd = new GReqServerTimeCmd(20160531);
				// Each send is paired with a receive before the next step, so the commands must
				// stay in this order.
				socketClient.sendCmd(reqTimeCmd);
	
				// 获取服务器时间命令
				GRtnServerTimeCmd rtnTimeCmd = new GRtnServerTimeCmd();
				socketClient.receiveCmd(rtnTimeCmd);
	
				// 服务器时间获取成功
				if(rtnTimeCmd.isSuccess())
				{
					// ServerTime + UID + ZID + ServerTime
					long serverTime = rtnTimeCmd.getServerTime();
					// Integer division by 30 maps nearby times to the same value, e.g. 90 and 119
					// both give 3. The token string is that value, UID, ZID and that value again,
					// so 3, 42 and 7 give "34273".
					serverTime /= 30;
					
					StringBuilder strBuilder = new StringBuilder();
					strBuilder.append(serverTime)
						      .append(UID)
						      .append(ZID)
						      .append(serverTime);
					
					String preMD5Str = strBuilder.toString();
					String MD5Str = GMD5Utils.stringToMD5(preMD5Str);
					
					this.file = new File(uploadFileName);
					// The length is cast to int, and the verify command announces this size before
					// any data is sent.
					final int voiceLength = (int)file.length();
					
					// 发送验证命令
					GReqServerVerifyCmd reqVerifyCmd = new GReqServerVerifyCmd(UID, GID, ZID, fileExt.toCharArray(), voiceLength, MD5Str.toCharArray());
					socketClient.sendCmd(reqVerifyCmd);
	
					// 验证命令
					GRtnServerVerifyCmd rtnVerifyCmd = new GRtnServerVerifyCmd();
					socketClient.receiveCmd(rtnVerifyCmd);
	
					// 服务器验证成功
					if(rtnVerifyCmd.isSuccess())
					{				
						// 开始发送数据
						GCloudLog.d("---------------------服务器连接成功---------------------");
						GCloudLog.d("---------------------开始发送录音---------------------");
						fileInputStream = new FileInputStream(this.file);
						
						GCloudLog.d("voiceLength = " + voiceLength);
						
						if(voiceLength > 0)
						{
					        // Ceiling division: for 20000 bytes, 20000/8192 = 2 full chunks, and
					        // the remainder of 3616 adds a third.
					        this.nChunkCount = voiceLength/eVMP_Max;
						}
					    // On a fresh instance an empty file leaves the count at 0, so no data
					    // commands are sent before waiting for the upload reply.
					    if(voiceLength % eVMP_Max != 0)
					    {
					    	this.nChunkCount = nChunkCount + 1;
					    }
					    
					    byte[] tempData = new byte[eVMP_Max];
					    
						for(int i=0; i<nChunkCount; i++)
						{		
							int nLeft;
							if(i + 1 == nChunkCount)
							{
								// The last chunk carries what remains: 20000 - 8192*2 = 3616
								// bytes.
								nLeft = (voiceLength - (eVMP_Max * (nChunkCount - 1))); 
							}
							else
							{
								nLeft = eVMP_Max;
							}
							
							byte[] data = new byte[nLeft];
							
							int idx = 0;
							int readCount = 0;
							
							// read may return fewer bytes than requested, so this loop keeps
							// filling tempData at offset idx until the chunk is complete.
							while(nLeft > 0)
							{
								try
								{
									readCount = this.fileInputStream.read(tempData, idx, nLeft);
									idx = idx + readCount;
									nLeft = nLeft - readCount;
								}
								catch (Exception e) 
								{
									e.printStackTrace();
									onFailed(uploadFileName, "上传读取文件失败," + socketClient.toString());
									return false;
								}
							}
							
							// Copies only the filled prefix, so the command gets an array of
							// exactly the chunk's length.
							System.arraycopy(tempData, 0, data, 0, data.length);
							
							GCloudLog.i("第" + (i + 1) + "次上传，本次上传的数据长度为" + data.length);
							
							byte flag = 0x00;
							
							// Flags mark the chunk's position: 0x03 for a lone chunk, 0x01 first,
							// 0x00 middle, 0x02 last; with 3 chunks the sequence is 0x01, 0x00,
							// 0x02.
							if(nChunkCount == 1)
							{
								flag = 0x03;
								GCloudLog.i("只发一个数据包");
							}
							else if(i + 1 == nChunkCount)
							{
								flag = 0x02;
								GCloudLog.i("最后一个数据包");
							}
							else if(i == 0)
							{
								flag = 0x01;
								GCloudLog.i("第一个数据包");
							}
							else
							{
								flag = 0x00;
								GCloudLog.i("中间数据包");
							}
							
							// The length is cast to short, which can hold the maximum of 8192.
							GReqServerUploadCmd reqUploadCmd = new GReqServerUploadCmd((short)data.length, flag, GByteUtils.bytesToChars(data));
							socketClient.sendCmd(reqUploadCmd);
					    }
						
						GCloudLog.d("数据传输完毕，准备接收返回数据");
						
						// 接收返回数据
						GRtnServerUploadCmd rtnUploadCmd = new GRtnServerUploadCmd();
						// A single reply covers the whole file and carries the URL.
						socketClient.receiveCmd(rtnUploadCmd);
						
						// 数据传输成功了
						if(rtnUploadCmd.isSuccess())
						{
							GCloudLog.d("数据传输完毕,返回成功");
							url = rtnUploadCmd.getUrl();
							
							GCloudLog.d("服务器返回的url：" + url);
							
							if(fileInputStream != null)
							{
								// Closed early on success; nulling it makes the finally block skip
								// it.
								fileInputStream.close();
								fileInputStream = null;
							}
							
							this.file = null;
							
							// 发送成功
							GCloudLog.d("---------------------上传成功---------------------");
						}
						else
						{
							ret = false;
							onFailed(uploadFileName, "上传服务器上传文件返回失败," + socketClient.toString());
							GCloudLog.e("---------------------上传服务器上传文件返回失败---------------------");
						}
					}
					else
					{
						ret = false;
						onFailed(uploadFileName, "上传服务器验证失败," + socketClient.toString());
						GCloudLog.e("---------------------上传服务器验证失败---------------------");
					}
				}
				// 服务器时间获取失败
				else
				{
					ret = false;
					onFailed(uploadFileName, "上传服务器获取服务器时间失败," + socketClient.toString());
					GCloudLog.e("---------------------上传服务器获取服务器时间失败---------------------");
				}
			}
			else
			{
				ret = false;
				onFailed(uploadFileName, "连接服务器失败," + socketClient.toString());
			}
		}
		catch (SocketTimeoutException e) 
		{
			ret = false;
			onFailed(uploadFileName, "上传服务器SocketTimeoutException," + socketClient.toString());
			GCloudLog.e("GCloudUpload SocketTimeoutException", e);
		}
		catch (Exception e) 
		{
			ret = false;
			onFailed(uploadFileName, "上传服务器GCloudUpload Exception," + socketClient.toString());
			GCloudLog.e("GCloudUpload Exception", e);
		}
		finally 
		{
			try 
			{
				if(fileInputStream != null)
				{
					fileInputStream.close();
					fileInputStream = null;
				}
			} 
			catch (IOException e) 
			{
				GCloudLog.e("GCloudUpload文件读取流关闭异常！");
			}
			
			// The socket is closed after every attempt, so the same GSocketClient has to connect
			// again for another upload.
			if(socketClient != null)
			{
				try 
				{
					socketClient.close();
				} 
				catch (IOException e) 
				{
					GCloudLog.e("GCloudUpload socketClient close关闭异常！");
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void run() 
	{
		// Failures were already sent to onFailed inside upload(), so only success is reported
		// here.
		if(upload())
		{
			onSuccess(uploadFileName, url);
		}
	}

}
