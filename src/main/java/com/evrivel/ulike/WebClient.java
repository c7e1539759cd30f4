/*
 * Sends the app's HTTP requests through one shared asynchronous client, tagging each with a
 * Context so they can later be cancelled by that Context. Card reads and photo uploads go to the
 * server URL stored in Setting, so a changed URL applies to the next request, while member
 * registration uses its own fixed URL template.
 */
package com.evrivel.ulike;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;

public class WebClient {
	public static final String BASE_URL = "http://www.photo-server.example/";
	public static final String LOGIN_URL = "http://www.photo-server.example/ulike/html/login.asp";
	public static final String REG_MEMBER_URL = "http://www.member-reg.example/ulike_reg/ulike.asp?D_ID=%s&RFID=%s";

	public static AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * Joins with the built-in BASE_URL, not the stored one; "a.asp" becomes BASE_URL followed by
	 * "a.asp".
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
		client.get(context, url, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
		client.post(context, url, params, responseHandler);
	}

	/**
	 * Cancels only the requests started with this same Context.
	 */
	public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		client.cancelRequests(context, mayInterruptIfRunning);
	}

	public static void readRFIDAsync(String device_code, String rfid, String service_mode, AsyncHttpResponseHandler responseHandler, Context context) {
		RequestParams params = new RequestParams();
		params.put("D_ID", device_code);
		params.put("RFID", rfid);
		// Sent as query parameters on a GET.
		params.put("service_mode", service_mode);
		get(Setting.getServerUrl(context) + "url/rfid.asp", params, responseHandler, context);
	}

	public static void registerMemberAsync(String device_code, String rfid, AsyncHttpResponseHandler responseHandler, Context context) {
		RequestParams params = new RequestParams();
		params.put("D_ID", device_code);
		// Both values are already in the formatted URL and are added again as query parameters.
		params.put("RFID", rfid);
		get(String.format(REG_MEMBER_URL, device_code, rfid), params, responseHandler, context);
	}

	public static void uploadPhotoAsync(String device_code, String rfid, InputStream file, String filename, AsyncHttpResponseHandler responseHandler, Context context) {
		RequestParams params = new RequestParams();
		params.put("D_ID", device_code);
		params.put("RFID", rfid);
		// The stream is sent as a multipart file part under the given file name.
		params.put("IMAGE_PATH", file, filename);
		post(Setting.getServerUrl(context) + "url/photo.asp", params, responseHandler, context);
	}
}
