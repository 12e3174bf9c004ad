/*
 * Sends a form body built by the caller by POST to the query or handle web-service address from
 * HostPortUtil and returns the server's reply. Each method opens its own client and shuts it down
 * after the exchange. The handle method renames keys through ReplaceHandleUtil before sending.
 */
package com.veldetro.cn.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WsUtil {

	/**
	 * The body goes out as given in a UTF-8 entity, so the caller must encode the values. A
	 * non-200 status yields "请求失败:" with the code.
	 */
	public String wsResult(String param) {
		String strResult = "";
		HostPortUtil hostport = new HostPortUtil();
		HttpClient httpclient = new DefaultHttpClient();
		String serviceUrl = hostport.queryWs();
		HttpPost httppost = new HttpPost(serviceUrl);
		try {
			httppost.addHeader("Content-type",
					"application/x-www-form-urlencoded");
			httppost.setEntity(new StringEntity(param, "UTF-8"));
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
		// Shutdown also runs after caught errors, before the empty-result check substitutes the
		// -3001 message.
		httpclient.getConnectionManager().shutdown();
		if (strResult == null || "".equals(strResult)) {
			strResult = "{retmsg=输入参数有误或者缺少必填参数, retcode=-3001}";
		}
		return strResult;
	}

	public String wsHandle(String param) {
		String strResult = "";
		HostPortUtil hostport = new HostPortUtil();
		HttpClient httpclient = new DefaultHttpClient();
		String serviceUrl = hostport.handleWs();
		HttpPost httppost = new HttpPost(serviceUrl);
		try {
			httppost.addHeader("Content-type",
					"application/x-www-form-urlencoded");
			// For example, "mod=update&userid=a&term=t" is sent as "mod=update&userid2=a&term2=t".
			String body = ReplaceHandleUtil.handleUtil(param);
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
		if (strResult == null || "".equals(strResult)) {
			strResult = "{retmsg=输入参数有误或者缺少必填参数, retcode=-3001}";
		}
		return strResult;
	}
}
