/*
 * Sends a POST without a body to a URL and returns the response body as text, or null when the
 * response has no entity. The request carries a user agent built from the Android release, the app
 * version name and the device name. It uses the same timeout for connecting and for reading, and
 * asks for gzip; a gzip-encoded body is decompressed before it is read.
 */
package it.quarovex.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClient {

	public static String execute(Context context, int iTimeoutMS, String sUrl) throws Exception
	{
		String sRet = null;
		MyLog.text(context, "HttpClient.execute() - " + sUrl);
		
		String sVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0) .versionName;
		String sUserAgent = "Android " + Build.VERSION.RELEASE + " - Tbus " + sVer + " - " + Util.getDeviceName();
		
		// imposta i timeout (soTimeout - connectionTimeout)
		HttpParams oParams = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(oParams, sUserAgent);	
		// iTimeoutMS bounds the connection set-up and each wait for data separately, so a timeout
		// of 5000 can still let a slow response take longer than 5 seconds in total.
		HttpConnectionParams.setSoTimeout(oParams, iTimeoutMS);
		HttpConnectionParams.setConnectionTimeout(oParams, iTimeoutMS);
		
		// Instantiates a new DefaultHttpClient
		DefaultHttpClient oHttpClient = new DefaultHttpClient(oParams);
		HttpPost oHttpPost = new HttpPost(sUrl);
		oHttpPost.addHeader("Accept-Encoding", "gzip");
		HttpResponse oHttpResponse = oHttpClient.execute(oHttpPost);
		HttpEntity oHttpEntity = oHttpResponse.getEntity();

		// Read the contents of an entity and return it as a String.
		if (oHttpEntity != null)  
		{
	        InputStream oInputStream = oHttpEntity.getContent();			
			StringBuilder sStringBuilder = new StringBuilder();     
			InputStreamReader oInputStreamReader;
			BufferedReader oBufferedReader;
			
			GZIPInputStream oGZIPInputStream = null;		
	        if (oHttpEntity.getContentEncoding()!=null && oHttpEntity.getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
	        	oGZIPInputStream = new GZIPInputStream(oInputStream);
	    		oInputStreamReader = new InputStreamReader(oGZIPInputStream, "UTF-8");
	    		oBufferedReader = new BufferedReader(oInputStreamReader);
	        }
	        else {
	        	// Without gzip the reader uses the platform default charset, while the gzip branch
	        	// decodes as UTF-8.
	        	oInputStreamReader = new InputStreamReader(oInputStream);
	        	oBufferedReader = new BufferedReader(oInputStreamReader);
	        }

		     String sLine;
		     while((sLine=oBufferedReader.readLine()) != null) {
		    	 // Every line, including the last, ends with a newline, so a body 'a\r\nb' becomes
		    	 // 'a\nb\n'.
		    	 sStringBuilder.append(sLine + "\n");
		     }
		     
		     if (oGZIPInputStream!=null)
		    	 oGZIPInputStream.close();
		     oInputStreamReader.close();
		     oBufferedReader.close();
		     oInputStream.close(); 
		     
		     // stringa da analizzare
		     sRet = sStringBuilder.toString();	
		}		
		
		return sRet;		
	}
}
