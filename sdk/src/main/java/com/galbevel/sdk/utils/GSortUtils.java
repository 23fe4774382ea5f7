/*
 * Orders files by modification time with an in-place bubble sort.
 */
package com.galbevel.sdk.utils;

import java.io.File;

public class GSortUtils {

	/**
	 * Sorts in place by last modified time, oldest first; files of equal time keep their order.
	 */
	public static void bubbleSort(File[] files){
		if(files==null)return;
		for(int i=0;i<files.length-1;i++){
			for(int j=0;j<files.length-1-i;j++){
				// Only a strictly later time causes a swap. A missing file reports 0 from
				// lastModified and moves to the front.
				if(files[j].lastModified()>files[j+1].lastModified()){
					File tmp=files[j];
					files[j]=files[j+1];
					files[j+1]=tmp;
				}
			}
		}
	}
}
