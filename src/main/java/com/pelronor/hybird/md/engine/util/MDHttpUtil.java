/*
 * Turns engine request and download descriptions into queued HTTP requests and reports each
 * outcome to a RequestListener. executeRequest builds RequestParams from the request's JSON
 * values, files and headers, then wraps the listener in response, error and progress callbacks. It
 * registers the request by tag in a shared Hashtable and queues it, sending post requests through
 * the queue's post entry. download does the same for one file, keyed by its encoded URL. The
 * success and error callbacks remove the table entry, and cancelRequest removes and cancels one
 * entry by tag; a repeated tag replaces the earlier entry.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ErrorListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ProgressListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ResponseListener;
import com.pelronor.hybird.md.engine.http.HttpRequest;
import com.pelronor.hybird.md.engine.http.RequestParams;
import com.pelronor.hybird.md.engine.http.VolleyError;
import com.pelronor.hybird.md.engine.http.toolbox.DownloadRequest;
import com.pelronor.hybird.md.engine.http.toolbox.ErrorMessages;
import com.pelronor.hybird.md.engine.http.toolbox.HttpResponse;
import com.pelronor.hybird.md.engine.http.toolbox.HttpStringRequest;
import com.pelronor.hybird.md.engine.http.toolbox.RequestQueue;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class MDHttpUtil {
    public static  String METHOD_POST= "post";
   
    public static  String METHOD_GET= "get";
    /**
     * Live requests keyed by tag, or by encoded URL for downloads, so they can be cancelled later.
     * Hashtable's methods are synchronized.
     */
    private static java.util.Hashtable< String, HttpRequest< ?>> requests=new Hashtable();
    

    
	public static void executeRequest(Context context, final MDRequest request, final RequestListener listener) {
			// A request with no URL is dropped without calling the listener at all.
			if(request==null||MDTextUtil.isEmpty(request.url))return;
		    RequestParams params =buildParams(request);
			// Only an explicit "get" has its URL encoded. Uri.encode leaves the listed characters
			// as they are, so scheme, path and query separators and existing percent-escapes survive
			// while spaces and non-ASCII characters are percent-encoded.
			if(!TextUtils.isEmpty(request.method)&&request.method.equals("get")) {
				request.url= Uri.encode(request.url, "/?:=&#@+$%");
			}

			HttpStringRequest  stringRequest = new HttpStringRequest(request.url, params,
						 new ResponseListener<HttpResponse>(){
						     public void onResponse(HttpResponse response) {
								 removeRequest(request.tag);
						            if (listener != null) {
						                listener.onSuccess(response.headers, response.body);
						            }
						        }
						    }, new ErrorListener() {
						        // Failures also go through onSuccess, with null headers and the
						        // error serialized to JSON as the body.
						        public void onErrorResponse(VolleyError error) {
									 String json= ErrorMessages.toJson(error);
									 removeRequest(request.tag);
						            if (listener != null) {
						                listener.onSuccess(null, json);
						            }
						        }
						    }, new ProgressListener() {
						        public void onProgress(int progress, final int sum) {
						            // Progress is dropped when the total is unknown (0) or the
						            // request did not ask for reports. The listener receives the
						            // total first and the progress second, the reverse of this
						            // callback's order.
						            if (sum == 0 || !request.report) {
						                return;
						            }
						            if(listener!=null){
						                listener.onProgress(sum, progress);
						            }
						        }
						    });
			stringRequest.setShouldCache(request.cache);
			if(request.timeout>0) {
				// timeout is in seconds, so 15 becomes 15000 ms. Zero or a negative value keeps
				// the request's default.
				stringRequest.setTimeout(request.timeout * 1000);
			}
			putRequest(request.tag,stringRequest);
			// An empty method, "get", and any unrecognised method are all queued as ordinary
			// requests. Only exactly "post" uses addPostRequest, and the check is case sensitive,
			// so "POST" takes the ordinary route.
			if(MDTextUtil.isEmpty(request.method)||request.method.equals("get")) {
				RequestQueue.getInstance(context).addRequest(stringRequest);
			}else if(request.method.equals("post")) {
				RequestQueue.getInstance(context).addPostRequest(stringRequest);
			}else {
				RequestQueue.getInstance(context).addRequest(stringRequest);
			}

		}

	
	public static void cancelRequest(String tag ){
		if(MDTextUtil.isEmpty(tag) ||requests==null)return;
		 HttpRequest< ?> request= requests.remove(tag);
		if(request!=null){
			request.cancel();
		}
	}
	
	public static void download(Context context, final MDDownload download, final RequestListener listener){
		// Both the URL and the save path are required, and missing parent folders are created
		// before the download starts.
		if(download==null||MDTextUtil.isEmpty(download.url)||MDTextUtil.isEmpty(download.savePath))return;
		File saveFile=new File(download.savePath);
		File parentDir=saveFile.getParentFile();
		if(!parentDir.exists()){
			parentDir.mkdirs();
		}

		// Download URLs are always encoded. The encoded form is both the request URL and the table
		// key, so cancelRequest needs the encoded URL.
		download.url = Uri.encode(download.url, "/?:=&#@+$%");
		DownloadRequest downloadRequest = new DownloadRequest(download.url,saveFile,new ProgressListener() {
			public void onProgress(int progress, final int sum) {
				if (sum == 0 || !download.report) {
					return;
				}
				if(listener!=null){
					listener.onProgress(sum, progress);
				}
			}
		},new ResponseListener<String>(){
			public void onResponse(String filePath) {
				removeRequest(download.url);
				if (listener != null) {
					listener.onSuccess(null, filePath);
				}
			}
        },new ErrorListener() {
			// A failed download is reported as onSuccess(null, null), so a null path means failure.
			public void onErrorResponse(VolleyError error) {
				removeRequest(download.url);
				if (listener != null) {
					listener.onSuccess(null, null);
				}
			}
		});
		putRequest(download.url,downloadRequest);
		RequestQueue.getInstance(context).addRequest(downloadRequest);
	}


	private static RequestParams buildParams(MDRequest request){
		    RequestParams params=new RequestParams();
		    if(request.data!=null){
				JsonObject data=request.data;
				if(data.has("values")){
					JsonObject values=data.getAsJsonObject("values");
					for (Map.Entry<String, JsonElement> entry : values.entrySet()){
						JsonElement element=entry.getValue();

						// Values are converted with getAsString, so numbers and booleans are sent
						// as their text.
						params.addValue(entry.getKey(),element.getAsString());
					}
				}
				if(data.has("files")){
					JsonObject files=data.getAsJsonObject("files");
					for (Map.Entry<String, JsonElement> entry : files.entrySet()){
						String name=entry.getKey();
						JsonElement element=entry.getValue();
						// A file entry may be one path or an array of paths. Array paths go into a
						// Set, so duplicates collapse and order is lost; ["a.jpg","a.jpg","b.jpg"]
						// sends two files under that name.
						if(element instanceof JsonArray){
							JsonArray pathArray=element.getAsJsonArray();
							int size=pathArray.size();
							Map<String,Set<String>> fileMap=new HashMap();
							Set<String> paths=new HashSet();
							for(int i=0;i<size;i++){
								paths.add(pathArray.get(i).getAsString());
							}
							fileMap.put(name,paths);
							params.addFiles(fileMap);
						}else{
							params.addFile(name,element.getAsString());
						}
					}
				}

			}
		    if(request.headers!=null){
				JsonObject headers=request.headers;
				for (Map.Entry<String, JsonElement> entry : headers.entrySet()){
					JsonElement element=entry.getValue();

					params.addHeader(entry.getKey(),element.getAsString());
				}
			}
			return params;
		}


	private static void putRequest(String tag, HttpRequest< ?> request) {
		// A request without a tag is not tracked and so cannot be cancelled.
		if(MDTextUtil.isEmpty(tag))return;
		requests.put(tag, request);
	}

	private static void removeRequest(String tag) {
		if(requests!=null &&!MDTextUtil.isEmpty(tag)){
			requests.remove(tag);
		}
	}

	/**
	 * Gets the answer (headers and body; null headers with an error JSON body, or a null path for
	 * a failed download) and the progress, total first.
	 */
	public interface RequestListener {
		void onSuccess(Map<String, String> headers, String body);

		void onProgress(int total, int progress);
	}

}
