package com.telestar.utils;

/**
 * Result of an asynchronous server request. Exactly one of the two methods is called, on the
 * main looper, with the requestId that the caller passed in.
 */
public interface IFutureCallback<T> {
	void futureCallbackSuccess(int requestId, T result);

	/**
	 * errorCode is the HTTP status, or -1 when there was no connection or no reply.
	 */
	void futureCallbackError(int requestId, int errorCode, Object error);
}
