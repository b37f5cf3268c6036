/*
 * Performs one HTTP GET off the main thread and hands the response body to a callback.
 * doInBackground fetches only when the method is "GET"; any other method yields an empty string.
 * GET appends the parameters as an encoded query, rebuilds the URL with disallowed query
 * characters replaced, and reads a 2xx or 3xx body. On failure it returns an empty or partial
 * string instead of throwing.
 */
package com.evsatix.adserver;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

public class HTTPClient extends  AsyncTask<String, Void, String> {

	private String url = "";
	private Map<String, String> params;
	private CallbackHandler callback = null;
	private String Method;
	private Boolean ParseResponse = false;
	
	
	public HTTPClient(String UseMethod, String UrlRequested, Map<String, String> ParamsToSend, CallbackHandler cb, Boolean parseResponse){
		this.Method = UseMethod;
		this.url = UrlRequested;
		this.params = ParamsToSend;
		this.callback = cb;
		this.ParseResponse = parseResponse;
		
	}
	@Override
	protected String doInBackground(String... vargs) { 
		String response = "";
		if ("GET".equals(Method)){
			response = GET(this.url, this.params);
		}
		return response;
    }
	
	@Override
    protected void onPostExecute(String result) {
		// Runs on the main thread; the result, even if empty, is delivered only when parsing was
		// requested.
		if (ParseResponse){
			Log.i(AdsConstant.LOG_TAG, "XML RECEIVED: "+result);
			if (this.callback != null){
				this.callback.parseResponse(result);
			}
		}
    }
	
	
	public String GET(String url, Map<String, String> params){
		String result = "";
		String getUrl = this.url;
		URL urlRequest = null;
		Log.i(AdsConstant.LOG_TAG, getUrl);
		// params must not be null. Each pair ends with '&', so {a: "x y"} yields "?a=x%20y&" with
		// a trailing ampersand.
		if (params.size() > 0){
			getUrl += "?";
			for (Map.Entry<String, String> entry : params.entrySet()) {
				
				getUrl += Uri.encode(entry.getKey()) + '=' + Uri.encode(entry.getValue()) +'&';
			}
		}

		try
		{

			try
			{
				URL urlparsed = new URL(getUrl);
				// Only protocol, host, path and query are kept, and query characters outside the
				// listed set become '_'; '%' is allowed, so encoded escapes survive.
				String urlstr= urlparsed.getProtocol() + "://" + urlparsed.getHost() + urlparsed.getPath() + (urlparsed.getQuery() == null ? "" : "?" + urlparsed.getQuery().replaceAll("[^a-zA-Z0-9-_&?.*:/=\\[\\]%]", "_"));
				//get a proper URI from a URL
				urlRequest = new URI(urlstr).toURL();
					 	
			 }
			 catch (final Exception e){
				 Log.e("ClientManager", "Error parsing URI:" + getUrl + e.getMessage());
			 }
	
			try
			{
					// If parsing failed, urlRequest is null, so this throws a NullPointerException
					// that the outer catch handles, leaving result empty.
					HttpURLConnection urlConnection = (HttpURLConnection)urlRequest.openConnection();
					
					if ((urlConnection.getResponseCode() >= 200) &(urlConnection.getResponseCode() < 400)){
						
						BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						String inputLine;
				 
						// Lines are joined without their line breaks.
						while ((inputLine = in.readLine()) != null) 
							result += inputLine;
		
				        in.close();
					}
					else
					{
						Log.e("ClientManager", "Error:" + urlConnection.getResponseMessage());
					}
					
			}
			catch (final IOException e){
				Log.e("ClientManager", "Error IOException:" + e.getMessage() +e.getCause());							
			}
			
			
		}
		catch (final Exception e){
			Log.e("ClientManager", "Error MarformedURLException:" + e.getMessage());
		}

		return result;
		
	}
}
