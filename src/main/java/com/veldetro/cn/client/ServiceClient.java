/*
 * Builds a form-encoded POST body from credentials, a service id and a map of extra fields, sends
 * it to the query or handle web-service address from HostPortUtil, and returns the response text.
 * The handle path renames keys through ReplaceHandleUtil after encoding, so the renaming works on
 * the encoded text. Each call creates its own client and shuts it down.
 */
package com.veldetro.cn.client;

import com.veldetro.cn.util.HostPortUtil;
import com.veldetro.cn.util.ReplaceHandleUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServiceClient {

	/**
	 * Returns the body on HTTP 200, "请求失败:" plus the code on any other status, and the -3001
	 * message when nothing was read. A null map throws NullPointerException at keySet.
	 */
	public String resultClient(String userid, String pwd, String sid,
			HashMap<String, String> param,String dataFormat) {
		String strResult = "";
		HostPortUtil hostport = new HostPortUtil();
		HttpClient httpclient = new DefaultHttpClient();
		// Every value goes through encode. A null argument is therefore sent as the text "null",
		// and characters such as '&' or '=' become percent escapes that cannot split fields.
		String params = "userid=" + encode(userid) + "&pwd=" + encode(pwd) + "&sid=" + encode(sid) +"&dataFormat="+encode(dataFormat);

		// Extra fields come after the four fixed ones, in the HashMap's iteration order, which is
		// unspecified.
		for (String key : param.keySet()) {
			params += "&" + encode(key) + "=" + encode(param.get(key));
		}

		String serviceUrl = hostport.queryWs();
		HttpPost httppost = new HttpPost(serviceUrl);
		try {
			httppost.addHeader("Content-type",
					"application/x-www-form-urlencoded");
			httppost.setEntity(new StringEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(response.getEntity());
			} else {
				strResult = "请求失败:" + response.getStatusLine().getStatusCode();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		// The string stays empty when a protocol or I/O error was caught, or when the server
		// answered 200 with an empty body. Both cases give the same -3001 message.
		if(strResult==null || "".equals(strResult)){
			strResult="{retmsg=输入参数有误或者缺少必填参数, retcode=-3001}";
		}
		return strResult;
	}

	public String handleClient(String userid, String pwd, String sid,
			HashMap<String, String> param, String mod) {
		String strResult = "";
		HostPortUtil hostport = new HostPortUtil();
		HttpClient httpclient = new DefaultHttpClient();
		String params = "userid=" + encode(userid) + "&pwd=" + encode(pwd) + "&sid=" + encode(sid)
				+ "&mod=" + encode(mod);

		for (String key : param.keySet()) {
			params += "&" + encode(key) + "=" + encode(param.get(key));
		}

		String serviceUrl = hostport.handleWs();
		HttpPost httppost = new HttpPost(serviceUrl);
		try {
			httppost.addHeader("Content-type",
					"application/x-www-form-urlencoded");
			// Because mod is already in params, its value picks the rename branch. For example,
			// mod=update turns userid= into userid2=.
			String body = ReplaceHandleUtil.handleUtil(params);
			httppost.setEntity(new StringEntity(body, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(response.getEntity());
			} else {
				strResult = "请求失败:" + response.getStatusLine().getStatusCode();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		if(strResult==null || "".equals(strResult)){
			strResult="{retmsg=输入参数有误或者缺少必填参数, retcode=-3001}";
		}
		return strResult;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
