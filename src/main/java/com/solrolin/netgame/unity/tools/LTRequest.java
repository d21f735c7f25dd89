/*
 * Holds a URL, a method name and form parameters for one request. Each execute call sends them
 * with a fresh loopj client, synchronous or asynchronous as the async flag says.
 */
package com.solrolin.netgame.unity.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

/**
 * 一次HTTP请求: GET的参数放在URL中, POST的参数放在请求体中
 */
public class LTRequest {
	private String url;
	private String type;
	private boolean async;
	private RequestParams params = new RequestParams();

	public LTRequest(String url, String type, boolean async) {
		this.url = url;
		this.type = type;
		this.async = async;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public void setParams(RequestParams params) {
		// Replaces the whole set, dropping anything added with addParam before.
		this.params = params;
	}

	/**
	 * async为true时在调用者的Looper上回调, 否则返回时回调已执行
	 */
	public void execute(ResponseHandlerInterface responseHandler) {
		AsyncHttpClient client = async ? new AsyncHttpClient() : new SyncHttpClient();
		// Any other type, including null, is sent as GET.
		if (HttpUtil.HTTP_POST.equals(type)) {
			client.post(url, params, responseHandler);
		} else {
			client.get(url, params, responseHandler);
		}
	}
}
