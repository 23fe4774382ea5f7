package com.galbevel.sdk.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 基于HTTP协议下载的网络层.
 * @see GSocketClient
 */
public class GWebClient {

	URL url;

	String urlpath;
	URLConnection urlConnection;
	InputStream inputStream=null;
	BufferedReader bufferReader;
	private int readTimeout=5000;
	private int connectTimeout=5000;
	/**
	 * 创建网络连接,使用HTTP连接协议从给定的URL连接.
	 * @param addr URL网络地址.
	 * @throws Exception 连接URL的异常抛出.
	 */
	public GWebClient(String addr) throws Exception{
	     // Only stores the address; nothing is opened until openConnection or openStream.
	     urlpath=addr;
	}
	@Override
	protected void finalize() throws Throwable {
		// Closing here too means streams left open are closed when the object is collected.
		super.finalize();
		this.close();
	}
	/**
	 * 关闭网络连接.
	 */
	public boolean close() throws IOException{
		if(bufferReader!=null){
			bufferReader.close();
			bufferReader=null;
		}
		if(inputStream!=null){
			inputStream.close();
			inputStream=null;
		}
		// Clearing urlConnection makes the next openStream open a new connection.
		url=null;
		urlConnection=null;
		return true;
	}


	/**
	 * 获取自动处理重定向后的真实URL地址
	 * @param path HTTP网络地址
	 * @return URL地址字符串
	 * @throws MalformedURLException
	 */
	public String redirectPath(String path) throws MalformedURLException {  
		URL url = null;  
		String realURL = null;  
		HttpURLConnection conn = null;  
		try {  
			url = new URL(path);  
			conn = (HttpURLConnection) url.openConnection();  
			conn.setConnectTimeout(connectTimeout);
			
			conn.setReadTimeout(readTimeout);
			
			// With redirects followed, getURL after getResponseCode gives the final address.
			conn.setInstanceFollowRedirects(true); // 设置本次http请求是否自动处理多级转换  
			// Called only to make the request happen; the code itself is unused.
			conn.getResponseCode();  
			realURL = conn.getURL().toString();  
		} catch (MalformedURLException e) { 
			throw e;
		} catch (IOException e) {  
			// Other I/O errors are printed, and null is returned.
			e.printStackTrace();  
		}finally{  
			if(conn!=null){  
				conn.disconnect();  
			}
			
		} 
		return realURL;  
	} 

	/**
	 * Reset when the limit is passed and when openConnection starts a trace.
	 */
	private int redirectCount=0;
	/**
	 * 逐级跟踪重定向,返回最终的URL地址
	 * @param path 需要跟踪的URL地址
	 * @param conn HTTP连接
	 * @return URL地址
	 */
	public synchronized String recursiveTracePath(String path, HttpURLConnection conn) { 
		// Follows one redirect per call, recursing on a new connection that does not follow
		// redirects itself; conn is disconnected in finally in every case.
		String realURL = path; 
		URL url = null; 
		try { 
			url=new URL(path);
			int code = conn.getResponseCode(); 

			if(needRedirect(code)) 
			{    
				
				redirectCount++;
				// On the eleventh redirect the current path is returned as final and the counter
				// is reset.
				if(redirectCount>10){//重定向次数超过上限时停止跟踪
					redirectCount=0;
					return realURL;
				}
				String location = conn.getHeaderField("Location"); 
				// Looks the header up under both spellings.
				if(location==null)
					location = conn.getHeaderField("location"); 
				if(!(location.startsWith("http://") || location.startsWith( "https://")) ){ 
					URL originUrl = new URL(path); 
					location = originUrl.getProtocol()+"://"+originUrl.getAuthority()+location; 
				} 
				
				url = new URL(location);
				urlConnection=url.openConnection();
				urlConnection.setConnectTimeout(connectTimeout);
				
				urlConnection.setReadTimeout(readTimeout);
				
				((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);  
				return recursiveTracePath(location,(HttpURLConnection)urlConnection); 
			}else{
				realURL=path;
			}
			} catch (MalformedURLException e) { 
				e.printStackTrace(); 
			} catch (IOException e) {  
				e.printStackTrace(); 
			}catch (Exception e) {  
				e.printStackTrace(); 
			} 

			finally{ 

				if(conn!=null){ 
					conn.disconnect(); 
				}

			} 
			// On errors the path reached so far is returned.
			return realURL; 
		} 

		private boolean needRedirect(int code) 
		{ 
			// 301, 302, 303 and 307 count as redirects.
			return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP 
					|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307; 
	}
	
	/**
	 * Traces redirects on a probe connection and replaces urlpath with the final address.
	 */
	public void openConnection() throws IOException, SocketTimeoutException{
		url=new URL(urlpath);
		urlConnection=url.openConnection();
		urlConnection.setConnectTimeout(connectTimeout);
		urlConnection.setReadTimeout(readTimeout);
		
		((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);
		redirectCount=0;
		urlpath=this.recursiveTracePath(urlpath, (HttpURLConnection) urlConnection);
		// recursiveTracePath disconnects every connection it probes with, so the stream always
		// comes from a new connection to the final address.
		url=new URL(urlpath);
		urlConnection=url.openConnection();
		urlConnection.setConnectTimeout(connectTimeout);
		urlConnection.setReadTimeout(readTimeout);

	}
	/**
	 * 打开网络连接,获取网络连接I/O流.
	 * @return I/O流
	 * @throws IOException
	 */
	public InputStream openStream() throws IOException, SocketTimeoutException{
		// Opened lazily, once per instance until close.
		if(urlConnection==null)openConnection();
		inputStream=urlConnection.getInputStream();
		
		// The reader and the returned stream share inputStream, so bytes buffered by the reader
		// are seen only by readLine.
		bufferReader=new BufferedReader(new InputStreamReader(inputStream));
		return inputStream;
	}
	/**
	 * 获取网路连接I/O流的总长度.
	 * @return 成功-> 流的总长度 , 失败-> -1
	 */
	public int getContentLength(){
		return urlConnection.getContentLength();
	}
	/**
	 * 接收网络连接I/O流.
	 * @param buf 接收的I/O流
	 * @return 返回I/O流长度
	 * @throws IOException
	 */
	public int read(byte[] buf) throws IOException{
		return read(buf,0,buf.length);
	}
	/**
	 * 接收网络连接I/O流.
	 * @param buf 接收的I/O流
	 * @param byteOffset 读取的数据所在buf的开始位置
	 * @param byteCount 读取I/O流的长度.
	 * @return 返回I/O流长度
	 * @throws IOException
	 */
	public int read(byte[] buf,int byteOffset,int byteCount) throws IOException{
		return inputStream.read(buf,byteOffset,byteCount);
	}
	/**
	 * 设置网络连接超时.
	 * @param timeoutMillis 网络连接超时时间
	 */
	public void setConnectTimeout(int timeoutMillis){
		connectTimeout=timeoutMillis;
	}
	/**
	 * 设置数据读取超时.
	 * @param timeoutMillis 数据读取超时时间
	 */
	public void setReadTimeout(int timeoutMillis){
		readTimeout=timeoutMillis;
	}
	/**
	 * 接收网络连接I/O流,读取I/O流中的一行数据.
	 * @return I/O流的一行数据的字符串
	 * @throws IOException
	 */
	public String readLine() throws IOException{
		return bufferReader.readLine();
	}
	
	public URLConnection getUrlConnection() {
		return urlConnection;
	}
}
