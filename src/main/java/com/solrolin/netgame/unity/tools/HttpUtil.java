/*
 * Builds and sends HTTP requests for the game. Every helper turns its input into an LTRequest
 * through buildReq and passes a response handler to that request's execute method. Parameters
 * arrive either as 'key=value' strings or as a ready RequestParams. The logging helpers reuse
 * AppConfig's update-check query, so AppConfig must be initialised, and each log message carries
 * the app and device fields.
 */
package com.solrolin.netgame.unity.tools;

import android.net.Uri;
import android.util.Base64;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
    public final static String HTTP_GET = "GET";
    public final static String HTTP_POST = "POST";
    
    
    public static LTRequest buildReq(String url,String type,boolean async,String... args){
	LTRequest request = new LTRequest(url,type,async);
	// Splits each argument on '=', and only exact key=value pairs are added, so 'flag' or 'a=b=c'
	// are dropped. Values built with getParam survive the split because Uri.encode turns '=' into
	// %3D.
	for (String param : args) {
	    String[] sp = param.split("=");
	    if (sp.length ==2) {
		request.addParam(sp[0], sp[1]);
	    }
	}
	return request;
    }
    
    public static LTRequest buildReq(String url,String type,boolean async,RequestParams params){
	LTRequest request = new LTRequest(url,type,async);
	request.setParams(params);
	return request;
    }
    
    public static String getParam(Object key,Object value){
	// Escapes only the value: getParam("n", "a b") gives 'n=a%20b', and the key is used as is.
	return key + "=" + Uri.encode(String.valueOf(value));
    }
    
    public static void downFile(String url,ResponseHandlerInterface responseHandler, boolean async){
	// No extra arguments are passed, so this is a plain GET with no parameters.
	LTRequest req = HttpUtil.buildReq(url,HTTP_GET,async);
	req.execute(responseHandler);
    }
    
    public static void uploadFile(String url,ResponseHandlerInterface responseHandler, boolean async,File file){
	RequestParams params = new RequestParams();
	try {
	    params.put("file", file);
	} catch (FileNotFoundException e) {
	    // If the file cannot be opened, the handler receives a failure with status 0 and no
	    // request is sent.
	    responseHandler.sendFailureMessage(0, null, null, e);
	    return;
	}
	LTRequest req = HttpUtil.buildReq(url,HTTP_POST,async,params);
	req.execute(responseHandler);
    }
    
    public static void logToSimon(Exception e) {
	// Formats the exception as its toString line followed by one tab-indented line per stack
	// frame.
	StringBuffer stringBuffer = new StringBuffer(e.toString() + "\n");
        for (StackTraceElement element : e.getStackTrace()) {
            stringBuffer.append("\t" + element.toString() + "\n");
        }
        logToSimonInternal(stringBuffer.toString());
    }
    
    public static void logToSimon(String msg){
	logToSimonInternal(msg);
    }

	private static void logToSimonInternal(String msg) {
		try {
			String url = AppConfig.getInstance().getCheckURL();
			// Swaps the check URL's base and '?' for a fixed logging endpoint, so all app and
			// device parameters become the log request's query.
			url = url.replace(AppConfig.getInstance().getBaseCheckUrl() + "?", "http://log.example/PhalApi/Public/logs/?service=JoymengLog.Index&");
			// The message is encoded as UTF-8, then Base64, then Uri.encode; Base64.DEFAULT
			// inserts line breaks, which the final encoding escapes.
			String encodeBase64 = Base64.encodeToString(msg.getBytes("UTF-8"), Base64.DEFAULT);
            url += ("&log=" + Uri.encode(encodeBase64));
			System.out.println(url);
            LTRequest req = HttpUtil.buildReq(url, HTTP_POST, true);
	    // The handler only prints progress, and no result reaches the caller; any exception while
	    // building or sending the request is printed and swallowed.
	    req.execute(new JsonHttpResponseHandler(){
	        @Override
	        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	            super.onFailure(statusCode, headers, throwable, errorResponse);
	            System.out.println("ResponseHandler onFailure!");
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	            super.onFailure(statusCode, headers, responseString, throwable);
	            System.out.println("ResponseHandler onFailure!");
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
	            super.onFailure(statusCode, headers, throwable, errorResponse);
	            System.out.println("ResponseHandler onFailure!");
	        }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            System.out.println("ResponseHandler onSuccess!");
	        }

	        @Override
	        public void onStart() {
	            super.onStart();
	            System.out.println("ResponseHandler onStart!");
	        }
	    });
	} catch (Exception e) {
		e.printStackTrace();
	}
    }

}
