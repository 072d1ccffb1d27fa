/*
 * Sends one HTTP request with the Google HTTP client on a worker thread and holds the result for
 * the caller to read. The caller sets the body and headers, then calls request(), which starts
 * HttpThread and either polls it every 100 ms against a software deadline or joins it. The worker
 * writes the status, the x-status-code and x-status-reason headers, the body bytes and the
 * response headers into fields of the outer object, and the getters read them once request()
 * returns. Calling request() a second time on one instance adds a second set of headers to
 * resHeader, because that list is only ever appended to.
 */
package kr.dorrara.dingaradioplayerlibrary.player;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class HttpRequestorAndroidSDK {	
	
	/**
	 * Only POST, GET, PUT and DELETE build a request in HttpThread; any other value, REMOVE
	 * included, ends in an IOException.
	 */
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String PUT = "PUT";
	public static final String REMOVE = "REMOVE";
	public static final String DELETE = "DELETE";
	
	private String method = null;
	private String url = null;
	/**
	 * Stays -1 until the worker records a status, either from a response or from an
	 * HttpResponseException.
	 */
	private int httpStatus = -1;
	private String xStatusCode = null; 
	private String xStatusReason = null;
	
	private byte[] responseByte = null;
	private byte[] postData = null;
	private List<Header> reqHeader = new ArrayList<Header>();
	private List<Header> resHeader = new ArrayList<Header>();
	
	/**
	 * Serves as both the connect timeout and the software deadline; 20 means 20,000 ms for each.
	 */
	private int defTimeout = 20; // seconds
	/**
	 * When true, request() polls and gives up at the deadline; when false, it waits for the worker
	 * for as long as the worker takes.
	 */
	private boolean useSwTimeout = true;
	
	public HttpRequestorAndroidSDK(String method, String url, boolean useSwTimeout) {
		this.method = method;
		this.url = url;
		this.useSwTimeout = useSwTimeout;
	}
	
	/**
	 * Keeps the default useSwTimeout of true, so a GET built this way always uses the polling
	 * deadline.
	 */
	public HttpRequestorAndroidSDK(String url) {
		this.method = GET;
		this.url = url;
	}
	
	public byte[] getPostData() {
		return postData;
	}
	
	public void setPostData(byte[] postData) {
		this.postData = postData;
	}
	
	public void addHeader(String key, String value) {
		reqHeader.add(new Header(key, value));
	}
	
	public void addHeader(Header header) {
		reqHeader.add(header);
	}
	
	public String getxStatusCode() {
		return xStatusCode;
	}

	
	public String getxStatusReason() {
		return xStatusReason;
	}

	/**
	 * Returns the HTTP status; a call that got no response throws its IOException. Error statuses
	 * come back as a return value, not as an exception.
	 */
	public int request() throws IOException {
		
        // The start time is taken before the thread starts, so the deadline also counts thread
        // startup.
        long startTime = System.currentTimeMillis();
        HttpThread reqThread = new HttpThread();
        reqThread.start();
        
        if(useSwTimeout) {
	        try {
	        	// Each pass sleeps 100 ms and then stops if the worker has finished. With
	        	// defTimeout 20 the deadline check throws after about 200 passes. The 10000-pass
	        	// cap, about 1000 seconds, ends the loop only if defTimeout is larger than that.
	        	for(int i = 0 ; i < 10000 ; i++) {
	        		Thread.sleep(100);
	        		if(reqThread.isAlive() == false)
	        			break;
	        		
	        		int execTime = (int)(System.currentTimeMillis() - startTime);
	        		if(execTime >= (defTimeout * 1000)) {
	        			// The worker is not stopped here, so it keeps running and can still write
	        			// the result fields after this exception.
	        			throw new SocketTimeoutException("sw timeout exception!! [" + execTime + "]");
	        		}
	        	}
	        	// The worker's IOException, such as an unsupported method or a connection failure,
	        	// is thrown again here on the caller's thread.
	        	if(reqThread.getException() != null)
	        		throw reqThread.getException();
	        } catch (InterruptedException e) {
	            throw new IOException("InterruptedException " + e.getMessage());
	        }
        } else {
        	try {
        		reqThread.join();
        		if(reqThread.getException() != null)
        			throw reqThread.getException();
        	} catch (InterruptedException e) {
	            throw new IOException("InterruptedException " + e.getMessage());
	        }
        }
        // The worker's writes are visible here: once isAlive() has returned false, or join() has
        // returned, the thread's termination happens-before this read.
        return httpStatus;
	}
	
	public List<Header> getResHeader() {
		return resHeader;
	}
	
	public byte[] getResponseByte() {
		return responseByte;
	}
	
	public int getDefTimeout() {
		return defTimeout;
	}

	public void setDefTimeout(int defTimeout) {
		this.defTimeout = defTimeout;
	}
	
	/**
	 * Runs the request off the caller's thread. An IOException is stored in exception instead of
	 * being thrown, because run() cannot throw checked exceptions.
	 */
	class HttpThread extends Thread {
		private IOException exception = null; 
		@Override
		public void run() {
			HttpResponse httpRes = null;
			try {
				HttpRequest httpReq = null;
				ByteArrayContent httpContent = null;
				
				// Post-Data가 존재하는 경우
				if(postData != null) {
					// GET and DELETE never use this content.
					httpContent = new ByteArrayContent(null, postData);
				}
				
				// Each request gets its own new transport.
				HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
				if(POST.equals(method)) {
					httpReq = httpTransport.createRequestFactory().buildPostRequest(new GenericUrl(url), httpContent);
				} else if(GET.equals(method)) {
					httpReq = httpTransport.createRequestFactory().buildGetRequest(new GenericUrl(url));
				} else if(PUT.equals(method)) {
					httpReq = httpTransport.createRequestFactory().buildPutRequest(new GenericUrl(url), httpContent);
				} else if(DELETE.equals(method)) {
					httpReq = httpTransport.createRequestFactory().buildDeleteRequest(new GenericUrl(url));
				} else {
					throw new IOException("unsupported method [" + method + "]");
				}
				// Only the connect timeout is set here; the read timeout stays at the library
				// default.
				httpReq.setConnectTimeout(defTimeout * 1000);
				
				// The headers go into a new HttpHeaders that replaces the request's own, so a
				// later header with the same name overwrites an earlier one.
				if(reqHeader.size() != 0) {
					HttpHeaders headers = new HttpHeaders();
					for(int i = 0 ; i < reqHeader.size() ; i++) {
						// Content-Type은 단일 값 목록으로 설정
						if("Content-Type".equals(reqHeader.get(i).getName())) {
							ArrayList<String> valueList = new ArrayList<String>();
							valueList.add(reqHeader.get(i).getValue());
							headers.set(reqHeader.get(i).getName(), valueList);
						} else {
							headers.set(reqHeader.get(i).getName(), reqHeader.get(i).getValue());
						}
					}
					httpReq.setHeaders(headers);				
				}
				
				try {
					httpRes = httpReq.execute();
					// Reached only for statuses the library counts as success; other statuses
					// arrive in the HttpResponseException branch below.
					httpStatus = httpRes.getStatusCode();
					
					xStatusCode = httpRes.getHeaders().getFirstHeaderStringValue("x-status-code");
					xStatusReason = httpRes.getHeaders().getFirstHeaderStringValue("x-status-reason");
					
					responseByte = getInputStreamToByte(httpRes.getContent());
					
					// Each response header is recorded with only its first value, so a header sent
					// several times produces a single entry.
					Iterator<Map.Entry<String, Object>> itr = httpRes.getHeaders().entrySet().iterator();
					while(itr.hasNext()) {
						Map.Entry<String, Object> entry = itr.next();
						String headerName = entry.getKey();
						String headerValue = httpRes.getHeaders().getFirstHeaderStringValue(headerName);
						resHeader.add(new Header(headerName, headerValue));
					}
								
				} catch(HttpResponseException resEx) {
					// Error statuses are stored rather than thrown, so request() returns them
					// normally. Response headers are not copied on this path, so resHeader stays
					// empty.
					httpStatus = resEx.getStatusCode();
					if(resEx.getHeaders() != null) {
						xStatusCode = resEx.getHeaders().getFirstHeaderStringValue("x-status-code");
						xStatusReason = resEx.getHeaders().getFirstHeaderStringValue("x-status-reason");
					}
					if(resEx.getContent() != null) {
						// The error body arrives from the library as a String and is turned back
						// into bytes with the platform default charset.
						responseByte = resEx.getContent().getBytes();
					} else {
						responseByte = new byte[0];
					}
				}
			} catch(IOException e) {
				exception = e;
			} finally {
				// On the error path execute() threw before httpRes was assigned, so only
				// successful responses are disconnected here.
				if(httpRes != null) {
					close(httpRes);
				}
			}
		}
		public IOException getException() {
			return exception;
		}
		
		public void close(HttpResponse response) {
			if(response != null) {
				try {
					response.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the stream to its end in 8 KB chunks. A null stream gives an empty array, not null.
	 */
	private byte[] getInputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
        int readNum = -1;
        if(is != null) {
            byte[] buf = new byte[8192];
            while ((readNum = is.read(buf)) != -1) {    // -1 찍힐때 까지
                os.write(buf, 0, readNum);
            }
        }
        return os.toByteArray();
	}
}
