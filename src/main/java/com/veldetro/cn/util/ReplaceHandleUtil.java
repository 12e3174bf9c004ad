/*
 * Renames field keys in a form-encoded string with a suffix chosen by the mod value: 1 for insert,
 * 2 for update, 3 otherwise.
 */
package com.veldetro.cn.util;

public class ReplaceHandleUtil {
	
	// 按操作类型（insert/update/其他）给参数名加上不同的后缀
	public static String handleUtil(String param){
		String params = param;
		// Insert is tested first. The default branch leaves jsondata= as it is, so
		// "userid=a&mod=delete" becomes "userid3=a&mod=delete".
		if(param.contains("mod=insert")){
			params = params.replace("userid=", "userid1=");
			params = params.replace("pwd=", "pwd1=");
			params = params.replace("jsondata=", "jsondata1=");
		}else if( param.contains("mod=update")){
			params = params.replace("userid=", "userid2=");
			params = params.replace("pwd=", "pwd2=");
			params = params.replace("jsondata=", "jsondata2=");
			params = params.replace("term=", "term2=");
		}else{
			params = params.replace("userid=", "userid3=");
			params = params.replace("pwd=", "pwd3=");
			params = params.replace("term=", "term3=");
		}
		
		
		return params;
	}
}
