/*
 * Runs one HTTP POST off the main thread via droid-fu's BetterAsyncTask and passes the outcome to
 * an optional HttpRequestListener. Cookies are built from Config through HTTP.createCookies, or
 * supplied by the caller. A null response from HTTP.post is turned into an exception, so it
 * reaches handleError instead of after.
 */
package jp.valdefen.network;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

import org.apache.http.NameValuePair;

public class HttpPostAsyncTask extends BetterAsyncTask<Void, Void, String> {
	private List<NameValuePair> postData;
	private List<String> cookies;
	private String url;
	
	private HttpRequestListener listener;
	public void setListener(HttpRequestListener listener) { this.listener = listener; }

	/**
	 * Caller-chosen number that lets one listener tell several tasks apart.
	 */
	private int tag;
	public int getTag() { return tag; }
	public void setTag(int tag) { this.tag = tag; }

	public HttpPostAsyncTask(Context context, String url, List<NameValuePair> postData)
	{
		super(context);
		this.url = url;
		this.postData = postData;
		Config config = new Config(context);
		this.cookies = HTTP.createCookies(config);
	}

	public HttpPostAsyncTask(Context context, String url, List<NameValuePair> postData, List<String> cookies) {
		super(context);
		this.url = url;
		this.postData = postData;
		this.cookies = cookies;
	}

	// HTTPのPOSTリクエスト
	@Override
	protected String doCheckedInBackground(Context context, Void... params) throws Exception {
		super.doCheckedInBackground(context, params);
		String response = HTTP.post(url, postData, cookies);	// 実際にリクエストしてる
		// Throwing routes a missing response to handleError like any other failure.
		if(response == null) { throw new Exception();}
		return response;
	}

	// レスポンスが来たときに
	@Override
	protected void after(Context context, String result) {
		// Without a listener, the response and any error are dropped.
		if(listener != null) { listener.onReceiveResponse(this, result); }
	}

	@Override
	protected void handleError(Context context, Exception e) {
		if(listener != null) { listener.onReceiveError(this, e); }
	}
	
}
