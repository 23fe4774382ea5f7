package com.galbevel.sdk.thread;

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
			fixedThreadPool.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			fixedThreadPool.shutdown();
		}
	}
	
	public  void execute(Runnable runnable){
		fixedThreadPool.execute(runnable);
	}
	 
	 public int getThreadCount(){
		 return this.threadCount;
	 }
}
