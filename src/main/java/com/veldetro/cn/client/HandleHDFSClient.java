package com.veldetro.cn.client;

import com.veldetro.cn.util.HostPortUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Client for the HDFS web service whose address comes from HostPortUtil.handleHDFSWs().
 * Credentials, dataCode and the payload travel as URL-encoded query parameters.
 */
public class HandleHDFSClient {

	/**
	 * filePath must hold at least one path. An empty array throws ArrayIndexOutOfBoundsException
	 * at filePath[0], outside any catch. A missing first file returns "文件获取有误" before any request
	 * is made. On HTTP 200 the server's response body is returned, on any other status "请求失败:"
	 * plus the code.
	 */
	public String uploadClient(String jsondata, String[] filePath, String dataCode, String userid,String pwd) {

		HostPortUtil hostport = new HostPortUtil();
		String serviceUrl = hostport.handleHDFSWs();
		String url = serviceUrl + "?handle=upload&dataCode=" + encode(dataCode)
				+ "&userid=" + encode(userid) + "&pwd=" + encode(pwd) + "&jsondata=" + encode(jsondata);

		FileInputStream input = null;
		try {
			input = new FileInputStream(new File(filePath[0]));
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return "文件获取有误";
		}

		HttpClient httpclient = new DefaultHttpClient();
		try {
			// 解决URI中文非法的问题：协议不能是中文，其余部分可以用%表示
			URL parsedUrl = new URL(url);
			// The query is reattached unchanged below because encode() has already percent-encoded
			// it. The URI constructor always quotes '%', so passing the query through it would
			// encode it twice. The authority keeps the port as serviceUrl names it, or none.
			URI baseUri = new URI(parsedUrl.getProtocol(), parsedUrl.getAuthority(),
					parsedUrl.getPath(), null, null);

			HttpPost httppost = new HttpPost(baseUri.toString() + "?" + parsedUrl.getQuery());

			byte[] b = new byte[1024];

			try {
				input.read(b);
			} catch (Exception e) {
				return "没有输入流";
			}
			input.close();
			MultipartEntity reqEntity = new MultipartEntity();
			// 创建文件传输实体
			FileBody fileBody;
			// Parts are added in pairs, a "fileName" part followed by its "file" part, in filePath
			// order. The name is the text after the last '/', so "/data/a.txt" sends "a.txt". A
			// path with no '/' is sent whole.
			for (int i = 0; i < filePath.length; i++) {
				fileBody = new FileBody(new File(filePath[i]));
				reqEntity.addPart(
						"fileName",
						new StringBody(filePath[i].substring(filePath[i]
								.lastIndexOf("/") + 1), Charset
								.forName("UTF-8")));
				reqEntity.addPart("file", fileBody);
			}

			// 设定传输的内容
			httppost.setEntity(reqEntity);
			// 发送请求并等待响应
			HttpResponse response = httpclient.execute(httppost);
			// 获取响应消息
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				return EntityUtils.toString(response.getEntity());

			} else {
				return "请求失败:" + statusCode;
			}

		} catch (ParseException e) {
			e.printStackTrace();
			return "文件传输有误";
		} catch (IOException e) {
			e.printStackTrace();
			return "连接被拒";

		} catch (URISyntaxException e) {
			e.printStackTrace();

		} finally {
			try {
				// Closing the file and shutting down release them on every path. Any failure here is
				// swallowed so it cannot replace the value already being returned.
				input.close();
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		return "操作成功！";
	}

	/**
	 * Returns the response content stream, or null when the entity reports no length. The client
	 * is shut down only when null is returned, so the caller can still read the stream and must
	 * close it.
	 */
	public InputStream downLoadClient(String fileName, String dataCode,
			String userid,String pwd) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		InputStream in = null;

		HostPortUtil hostport = new HostPortUtil();
		String serviceUrl = hostport.handleHDFSWs();
		String url = serviceUrl + "?handle=download&dataCode=" + encode(dataCode)
				+ "&userid=" + encode(userid) + "&pwd=" + encode(pwd)+ "&fileName=" + encode(fileName);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			in = entity.getContent();
			long length = entity.getContentLength();
			// getContentLength() is negative when the length is unknown, so such responses are
			// treated as missing just like an empty one.
			if (length <= 0) {
				System.out.println("下载文件不存在！");
				httpClient.getConnectionManager().shutdown();
				return null;
			} else {
				return in;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		return in;
	}

	/**
	 * String.valueOf turns null into the text "null". UTF-8 support is required on every Java
	 * platform, so the catch cannot be reached in practice. For example, "a b&c" becomes
	 * "a+b%26c".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
