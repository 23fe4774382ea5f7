/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry serves: only the members
 * that GIflytekConverter calls. Not iFlytek's code; see stubs/README in the project README.
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
