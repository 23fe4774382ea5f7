/*
 * Fetches a server list over HTTP and picks one entry at random, reporting the result to an
 * optional listener. run() is meant for a worker thread: it reads the whole response body for a
 * URL built from appName and appVer, then parses it as JSON with a "servers" array of objects
 * holding "ip" and "port". Each run ends in exactly one listener call: onSuccess with the chosen
 * address, or onError for a fetch failure, an empty list or malformed JSON. The parsed array and
 * the chosen index stay in fields after the run.
 */
package com.galbevel.sdk.gcloud;

import com.galbevel.sdk.gcloud.listener.IServerGetterListener;
import com.galbevel.sdk.net.GWebClient;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GServerGetter implements Runnable 
{
	String appName;
	String appVer;
	
	// 服务器地址
	JSONArray serverJsonArray;
	
	// 当前服务器地址的下标
	int curServerIndex = -1;
	
	/**
	 * Optional; every callback is skipped while it is null, and callbacks run on whatever thread
	 * executes run().
	 */
	IServerGetterListener listener = null; 
	
	public GServerGetter(String clientName, String clientVer)
	{
		this.appName = clientName;
		this.appVer = clientVer;
	}

	public void setListener(IServerGetterListener listener)
	{
		this.listener = listener;
	}
	
	public void disconnect() 
	{
		GCloudLog.d("---------------------强制关闭之前的连接---------------------");
	}

	@Override
	public void run() 
	{
		GCloudLog.d("---------------------获取服务器地址---------------------");

		String json = "";
		GWebClient wc = null;
		
		try 
		{
			StringBuilder strBuilder = new StringBuilder();
			// The millisecond timestamp in the id parameter makes each request URL different from
			// the previous one.
			strBuilder.append("http://config.example")
				.append("/voiceWeb/getconf.php?clientSys=")
				.append(appName)
				.append("&clientResVer=")
				.append(appVer)
				.append("&id=")
				.append(System.currentTimeMillis());
			
			String httpStr = strBuilder.toString();
			GCloudLog.d(httpStr);
			wc = new GWebClient(httpStr);
			wc.openStream();
			
			String inputLine = null;
			String result = "";
			
			// Lines are concatenated without separators, so line breaks in the body are dropped
			// before parsing.
			while ((inputLine = wc.readLine()) != null) 
			{
				result += inputLine;
			}
			
			wc.close();
			// Nulling after a successful close keeps the finally block from closing the client a
			// second time.
			wc = null;
			
			json = result;
			GCloudLog.d("服务器配置：" + result);

			GCloudLog.d("---------------------获取服务器地址成功，开始解析---------------------");
		} 
		catch (Exception e) 
		{
			if(listener != null)
				listener.onError("获取json服务器地址列表异常");
			
			e.printStackTrace();
			GCloudLog.e("---------------------获取json服务器地址列表异常---------------------");
			// Returning here skips parsing; the finally block still runs first and closes the
			// client if it was opened.
			return ;
		}
		finally 
		{
			if (wc != null)
			{
				try 
				{
					wc.close();
					wc = null;
				} 
				catch (Exception e) 
				{
					GCloudLog.e("---------------------配置服务器据数流关闭异常---------------------");
					wc = null;
				}
			}
		}
		
		try 
		{
			JSONObject jsonObj = new JSONObject(json);
			// getJSONArray throws JSONException when the key is missing or not an array, which
			// lands in the catch below.
			serverJsonArray = jsonObj.getJSONArray("servers");
			
			Random rand = new Random(System.currentTimeMillis());
			
			GCloudLog.d("serverJsonArray length:" + serverJsonArray.length());
			
			// 如果有服务器是随机获取
			if (serverJsonArray.length() > 0)
			{
				// Always gives an index in range: with 3 servers and nextInt returning 742, 742 %
				// 3 = 1 selects the second entry.
				curServerIndex = (rand.nextInt(1000) % serverJsonArray.length());
				
				GCloudLog.d("curServerIndex is:" + curServerIndex);
				
				JSONObject serverObj = serverJsonArray.getJSONObject(curServerIndex);
				// A missing ip or a non-numeric port also throws JSONException and is reported as
				// a config error.
				String ip = serverObj.getString("ip");
				int port = serverObj.getInt("port");
				
				if(listener != null)
					listener.onSuccess(ip, port);
				
				GCloudLog.d("---------------------服务器地址解析成功:ip=" + ip + " port=" + port + "---------------------");
			}
			// 如果没有服务器，则报错
			else 
			{
				GCloudLog.d("---------------------服务器地址解析失败,没有获取到任何服务器地址---------------------");
				
				if(listener != null)
					listener.onError("服务器地址解析失败,没有获取到任何服务器地址");
			}
		} 
		catch (JSONException e)
		{
			GCloudLog.d("---------------------服务器地址解析失败,请检查服务器配置文件---------------------");
			if(listener != null)
				listener.onError("服务器地址解析失败,请检查服务器配置文件");

			e.printStackTrace();
		}
	}

}
