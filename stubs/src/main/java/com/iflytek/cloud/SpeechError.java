/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry serves: only the members
 * that GIflytekConverter calls. Not iFlytek's code; see stubs/README in the project README.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int code;

	public SpeechError(int code, String description) {
		super(description);
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + "(错误码:" + code + ")" : getMessage();
	}
}
