/*
 * Wraps a fixed-size executor whose worker count is fixed at construction; execute queues tasks
 * and destroy stops the executor, after which it rejects new tasks. A static helper posts work
 * back to the main thread so pool tasks can reach the UI.
 */
package com.galbevel.sdk.thread;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GThreadPool {

	ExecutorService fixedThreadPool; 
	int threadCount;
	
	public GThreadPool(int threadnum){
		this.threadCount = threadnum;
		fixedThreadPool = Executors.newFixedThreadPool(threadnum);
	}
	
	public  void destroy(){
		try {
			fixedThreadPool.shutdown();
			// Blocks for at most two seconds; tasks still running after that are not interrupted.
			fixedThreadPool.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			fixedThreadPool.shutdown();
		}
	}
	
	public  void execute(Runnable runnable){
		fixedThreadPool.execute(runnable);
	}
	 
	/**
	 * Runs the callback on the UI thread: through the Activity when the context is one, else
	 * posted to the main looper, so an application context works too.
	 */
	public static void runOnUiThread(Context context, Runnable runnable){
		if(context instanceof Activity){
			((Activity) context).runOnUiThread(runnable);
		}else{
			new Handler(context.getMainLooper()).post(runnable);
		}
	}

	 public int getThreadCount(){
		 return this.threadCount;
	 }
}
