package com.raldefen.renrotix.internal.common;

/**
 * Base outcome of a background job: success flag (true until a failure is recorded) and an error
 * message.
 */
public class JobResponse {

	private boolean success = true;
	private String errorMessage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
