package com.norraria.lib.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norraria.util.ALog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Handles a single HTTP request for the WebSession. The request runs on its
 * own thread and posts its events back through a handler to the listener
 * provided for each BaseHttpRequest.
 * 
 */
public abstract class BaseHttpRequest implements Runnable {

	/***
	 * Returns the API method name appended to the session endpoint.
	 */
	protected abstract String apiMethod();

	/***
	 * The handle request start event.
	 * 
	 * @param callback
	 *            HTTPRequest callback
	 */
	public abstract void handleRequestStart(WebServiceClientListener callback);

	/***
	 * Success string event
	 * 
	 * @param callback
	 *            HttpRequest callback
	 * @param responseString
	 *            The success string.
	 * @return True if handled, false otherwise.
	 */
	public abstract boolean handleSuccessString(String responseString,
			WebServiceClientListener callback);

	/***
	 * Http request types
	 * 
	 */
	protected enum HttpMethod {
		/***
		 * HTTP Post
		 */
		HttpMethodPost,
		/***
		 * HTTP Get
		 */
		HttpMethodGet
	};

	/**
	 * Handler keys.
	 */
	private static final int HANDLER_KEY_FAILURE = 1;
	private static final int HANDLER_KEY_SUCCESS = 0;
	private static final int HANDLER_KEY_STARTED = 4;
	private static final int HANDLER_KEY_PROGRESS = 3;
	private static final int HANDLER_KEY_COMPLETE = 2;
	private static final String BUNDLE_KEY_NETWORK = "bndle-network";
	private static final String BUNDLE_KEY_DATA = "bndle-key";
	private static final String BUNDLE_KEY_PROGRESS = "bndle-progress";

	/**
	 * Logging constants.
	 */
	protected static final boolean LOGGING_ENABLED = false;

	/**
	 * Buffered file download size.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 10000;

	/**
	 * Internal variables.
	 */
	private boolean resumingDownload = false;
	private long resumedFileSize = 0;
	private HttpUriRequest baseRequest;
	private String requestURL;
	private Thread requestThread;
	private volatile boolean running;
	private volatile boolean cancelled;
	private List<RequestParameter> postParameters;
	private List<RequestParameter> getParameters;
	private WebServiceClient parentClient;
	private String downloadPath;
	private String contentLength;
	private int mRequestID;
	private WebSession session;

	/**
	 * Request callback.
	 */
	private BaseHttpRequestListener listener;

	/***
	 * BaseHttpRequest callback, all callbacks happen through the request
	 * handler.
	 * 
	 */
	public static interface BaseHttpRequestListener {

		/***
		 * This event is fired when the http request has fired.
		 * 
		 * @param request
		 *            HttpRequest that was started.
		 * @return Request callback.
		 */
		public WebServiceClientListener requestStarted(BaseHttpRequest request);

		/***
		 * This event is triggered when an http request was successful.
		 * 
		 * @param request
		 *            HttpRequest that was completed
		 * @param responseString
		 *            HttpRequest raw result
		 * @return Request callback.
		 */
		public WebServiceClientListener requestSucceededWithResult(
				BaseHttpRequest request, String responseString);

		/***
		 * This event is fired when an http request failed.
		 * 
		 * @param request
		 *            HttpRequest that completed
		 * @param responseError
		 *            HttpRequest error.
		 * @return Request callback.
		 */
		public WebServiceClientListener requestFailedWithError(
				BaseHttpRequest request, String responseError);

		/***
		 * Download progress updated event.
		 * 
		 * @param file
		 *            Downloaded file path.
		 * @param progressFloat
		 *            Progress as a float percentage.
		 */
		public void downloadProgressUpdated(String file, float progressFloat);

		/**
		 * Fired when the http request has completed, regardless if it was
		 * success or fail. Request may or may not have been cancelled.
		 * 
		 * @param request
		 *            HttpRequest that is complete.
		 */
		public void requestDidComplete(BaseHttpRequest request);

	}

	/****
	 * Http handler.
	 */
	private Handler requestHandler;

	/**
	 * 
	 * Constructor.
	 * 
	 * @param session
	 *            WebSession instance
	 * @param listener
	 *            Request listener.
	 * @param dealloc
	 *            If true, no handler is created and the request is only
	 *            prepared, not run through the listener.
	 */
	public BaseHttpRequest(WebSession session, BaseHttpRequestListener listener,
			boolean dealloc) {
		this.listener = listener;
		this.session = session;

		if (!dealloc) {
			// Created with no Looper argument, so the constructor must run on a thread that has a
			// Looper, and every callback below runs on that thread. Only created when dealloc is
			// false, and every post from run() goes through it.
			requestHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// A success that arrives after cancel() is dropped. Failures are still
					// delivered and carry the cancelled flag to handleFailureString().
					if (msg.what == HANDLER_KEY_SUCCESS) {
						if (!cancelled) {
							String string = msg.getData().getString(
									BUNDLE_KEY_DATA);
							WebServiceClientListener callback = listener
									.requestSucceededWithResult(
											BaseHttpRequest.this, string);
							handleSuccessString(string, callback);
						}
					} else if (msg.what == HANDLER_KEY_FAILURE) {
						Bundle b = msg.getData();
						String string = b.getString(BUNDLE_KEY_DATA);
						boolean network = b
								.getBoolean(BUNDLE_KEY_NETWORK, false);
						WebServiceClientListener callback = listener
								.requestFailedWithError(BaseHttpRequest.this,
										string);
						handleFailureString(string, cancelled, network,
								callback);

					} else if (msg.what == HANDLER_KEY_COMPLETE) {
						// running is cleared only here, on the handler thread, so start() on this
						// instance does nothing until COMPLETE has been handled.
						listener.requestDidComplete(BaseHttpRequest.this);
						running = false;
					} else if (msg.what == HANDLER_KEY_PROGRESS) {
						float progress = msg.getData().getFloat(
								BUNDLE_KEY_PROGRESS);
						String file = msg.getData().getString(BUNDLE_KEY_DATA);
						listener.downloadProgressUpdated(file, progress);
					} else if (msg.what == HANDLER_KEY_STARTED) {
						WebServiceClientListener callback = listener
								.requestStarted(BaseHttpRequest.this);
						handleRequestStart(callback);

					}
				}
			};
		}
	}

	/**
	 * Sets a URL parameter to be added to the request before it is fired off.
	 * Mostly intended for POST requests.
	 */
	public void addPostParameter(RequestParameter parameter) {
		if (postParameters == null)
			postParameters = new ArrayList<RequestParameter>();
		postParameters.add(parameter);
	}

	/**
	 * Sets a URL parameter to be added to the request before it is fired off.
	 * Mostly intended for GET requests.
	 */
	public void addGetParameter(RequestParameter parameter) {
		if (getParameters == null)
			getParameters = new ArrayList<RequestParameter>();
		getParameters.add(parameter);
	}

	/**
	 * Performs request initialization and fires off the request asynchronously.
	 */
	public void start() {
		// Guards against starting a second worker thread for the same request.
		if (!running) {
			running = true;
			requestThread = new Thread(this);
			requestThread.start();
		}
	}

	/**
	 * Returns the prepared HTTP request. Useful if you want to manage the HTTP
	 * connection yourself for a particular request.
	 * 
	 * @return The prepared HTTP request.
	 */
	public HttpUriRequest getPreparedRequest() {
		prepare();
		return baseRequest;
	}

	/**
	 * Prepares the request to be started, called in the body of run().
	 */
	protected void prepare() {
		// A non-null override replaces the whole URL, so GET parameters and pathExtension() are
		// not used.
		String urlOverride = overrideURL();
		if (urlOverride != null) {
			requestURL = urlOverride;
		} else {

			// Example: endpoint "E/", apiMethod "m", path "p", parameters a=1 and b=2 give
			// "E/m/p?a=1&b=2". With no GET parameters the URL ends in "?".
			String getString = urlEncodedParams(getParameters);

			String path = pathExtension();
			if (path != null) {
				requestURL = session.getApiEndpoint() + this.apiMethod() + "/"
						+ path + "?" + getString;
			} else {
				requestURL = session.getApiEndpoint() + this.apiMethod() + "?"
						+ getString;
			}
		}

		if (this.getHttpMethod() == HttpMethod.HttpMethodGet) {
			baseRequest = new HttpGet(requestURL);
		} else if (this.getHttpMethod() == HttpMethod.HttpMethodPost) {
			baseRequest = new HttpPost(requestURL);
			baseRequest.addHeader("Content-Type",
					"application/x-www-form-urlencoded");

			// Empty string when no POST parameters were added, which sends an empty form body.
			String postBody = urlEncodedParams(postParameters);

			try {
				HttpEntity postEntity = new StringEntity(postBody);
				((HttpPost) baseRequest).setEntity(postEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				postFailure(null, false);
				requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
			}
		}

		baseRequest.addHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;");
		// run() looks for a Content-Encoding of gzip and unwraps the body before reading it as
		// text.
		baseRequest.addHeader("Accept-Encoding", "gzip");

		String appV = null;

		// If the package lookup fails, appV stays null and the User-Agent carries an empty
		// version.
		try {
			Context c = WebSession.getSessionContext();
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			appV = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (WebServiceClient.isBlackberryAndroidRuntime()) {
			baseRequest.addHeader("User-Agent", "Blackberry (AndroidRT) v"
					+ (appV != null ? appV : "") + " (Android "
					+ android.os.Build.VERSION.RELEASE + ")");
		} else {
			// Example: version name 1.2 on Android 4.4 gives "Android v1.2 (Android 4.4)".
			baseRequest.addHeader("User-Agent", "Android v"
					+ (appV != null ? appV : "") + " (Android "
					+ android.os.Build.VERSION.RELEASE + ")");
		}

		// resume a partial download from where the temporary file ends
		if (getTmpDownloadPath() != null) {
			File f = new File(getTmpDownloadPath());
			// File.length() is 0 for a missing file, so a fresh download sends no Range header.
			// Example: a 5000 byte .tmp file sends "bytes=5000-".
			resumedFileSize = f.length();
			if (resumedFileSize > 0) {
				baseRequest.addHeader("Range", "bytes=" + resumedFileSize + "-");
				// Makes the output stream append to the partial file rather than truncate it.
				resumingDownload = true;
			}
		}

	}

	@Override
	public void run() {
		prepare();

		if (baseRequest != null) {

			// Cancellation is checked before and after the STARTED event. Each early exit posts a
			// failure and then COMPLETE.
			if (cancelled) {
				postFailure(null, false);
				requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
				return;
			}

			// / EVENT REQUEST STARTED
			requestHandler.sendEmptyMessage(HANDLER_KEY_STARTED);

			if (cancelled) {
				postFailure(null, false);
				requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
				return;
			}

			DefaultHttpClient client = (DefaultHttpClient) WebMethodHttpClient
					.newInstance(true);

			HttpParams httpParameters = new BasicHttpParams();

			// Both the connect and the read timeouts are 30 seconds.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client.setParams(httpParameters);

			try {
				if (requestURL == null || requestURL.length() == 0) {
					postFailure(null, false);
					return;
				}
				HttpResponse response = client.execute(baseRequest);

				// execute() cannot be interrupted by cancel(), so the flag is checked again once
				// it returns.
				if (cancelled) {
					postFailure(null, false);
					return;
				}
				int statusCode = response.getStatusLine().getStatusCode();

				// Names and the "gzip" value are compared case-sensitively. When resuming,
				// Content-Length covers only the remaining range.
				Header[] headers = response.getAllHeaders();
				boolean gzip = false;
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("Content-Length")) {
						this.contentLength = header.getValue();
					}
					if (header.getName().equals("Content-Encoding")) {
						if (header.getValue().equals("gzip")) {
							gzip = true;
						}
					}
				}

				if (getTmpDownloadPath() != null) {
					// 206 is the reply to the Range header added in prepare().
					if (statusCode == 200 || statusCode == 206) {
						if (statusCode == 200) {
							resumingDownload = false;
						}
						InputStream data = response.getEntity().getContent();
						if (gzip) {
							data = new GZIPInputStream(data);
						}

						BufferedInputStream buf = new BufferedInputStream(data);

						ALog.out("Downloading to:\n" + getTmpDownloadPath());
						FileOutputStream os = new FileOutputStream(
								getTmpDownloadPath(), resumingDownload);

						int currentBytes = 0;
						int totalBytes = -1;

						if (contentLength != null) {
							try {
								// Example: 5000 bytes resumed and a Content-Length of 15000 give
								// totalBytes 20000, with currentBytes starting at 5000 (25%).
								totalBytes = Integer.parseInt(contentLength);
								// A Content-Length that does not parse leaves totalBytes at -1, so
								// no progress is posted.
								if (resumingDownload) {
									totalBytes += resumedFileSize;
									currentBytes = (int) resumedFileSize;
								}
							} catch (NumberFormatException e) {
							}

						}

						byte data1[] = new byte[DOWNLOAD_BUFFER_SIZE];
						int cnt;

						try {
							while ((cnt = buf.read(data1, 0,
									DOWNLOAD_BUFFER_SIZE)) > 0) {
								// Cancellation is checked once per chunk of up to
								// DOWNLOAD_BUFFER_SIZE bytes. The partial .tmp file is kept.
								if (this.cancelled) {
									os.close();
									buf.close();
									postFailure(null, false);
									return;
								}

								os.write(data1, 0, cnt);

								currentBytes += (cnt);

								// Progress is posted only when the total is known and a listener
								// exists.
								if (totalBytes >= 0
										&& this.getListener() != null) {
									float progress = (float) currentBytes
											/ (float) totalBytes;
									postProgress(progress);
								}
							}
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							postFailure(null, false);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							postFailure(null, false);
							return;
						} finally {
							// Runs on every exit from the read loop, including the early returns.
							os.close();
							buf.close();

						}
						// The .tmp file is moved to its final path only after the stream ends.
						// Success carries no data, so the handler passes null as the string.
						File f = new File(getTmpDownloadPath());
						if (f.exists()) {
							File newFile = new File(getDownloadPath());
							f.renameTo(newFile);
						}
						postSuccess(null);
					} else {

						// Any other status leaves the .tmp file in place, so a later run resumes
						// from its length.
						postFailure(null, false);

					}

				} else {
					String responseString = null;
					if (gzip) {
						InputStream gzipstream = new GZIPInputStream(response
								.getEntity().getContent());
						responseString = getResponseString(gzipstream);
					} else {
						responseString = getResponseString(response.getEntity()
								.getContent());
					}

					// In text mode only 200 counts as success. Any other status passes the body on
					// as the failure string.
					if (statusCode == 200)
						postSuccess(responseString);
					else
						postFailure(responseString, false);
				}

			} catch (ClientProtocolException e) {
				// Protocol errors are reported as non-network failures.
				ALog.out();
				e.printStackTrace();
				postFailure(null, false);
			} catch (IOException e) {
				ALog.out();

				e.printStackTrace();
				// I/O errors, including timeouts, are flagged as network failures. The return
				// still runs the finally block below.
				postFailure(null, true);
				return;
			} finally {

				// COMPLETE is queued after the outcome message, so listeners see success or
				// failure before requestDidComplete().
				requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
			}

		} else {
			postFailure(null, false);
			requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
		}

	}

	/**
	 * Converts the HTTP response input stream to a string.
	 * 
	 * @param is
	 *            The HTTP response input stream.
	 * @return The response string, i.e. HTML.
	 * @throws IllegalStateException
	 *             The stream is closed.
	 * @throws IOException
	 *             Unsuccessful read from the input stream.
	 */
	private String getResponseString(InputStream is)
			throws IllegalStateException, IOException {
		StringBuilder responseString = new StringBuilder();
		// readLine() drops line terminators, so a multi-line body is joined without newlines.
		// Bytes are decoded with the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = br.readLine()) != null)
			responseString.append(line);
		return responseString.toString();
	}

	/**
	 * Posts a success event to the main thread for processing.
	 * 
	 * @param successString
	 *            the success string result.
	 */
	private void postSuccess(String successString) {
		Message m = Message.obtain();
		// With no bundle set, getData() on the handler side gives an empty bundle, and the string
		// reads as null.
		if (successString != null) {
			Bundle b = new Bundle();
			b.putString(BUNDLE_KEY_DATA, successString);
			m.setData(b);
		}
		m.what = HANDLER_KEY_SUCCESS;
		requestHandler.sendMessage(m);
	}

	/**
	 * Posts a failure event to the main thread for processing.
	 * 
	 * @param failureString
	 *            the failure string result.
	 * @param dueToNetwork
	 *            Whether it failed due to network error.
	 */
	private void postFailure(String failureString, boolean dueToNetwork) {
		Message m = Message.obtain();
		Bundle b = new Bundle();
		// The network flag is always present, so the handler's default of false applies only to
		// foreign messages.
		b.putBoolean(BUNDLE_KEY_NETWORK, dueToNetwork);
		if (failureString != null)
			b.putString(BUNDLE_KEY_DATA, failureString);
		m.setData(b);
		m.what = HANDLER_KEY_FAILURE;
		requestHandler.sendMessage(m);
	}

	/**
	 * Posts a progress event to the main thread for processing.
	 * 
	 * @param progress
	 *            The progress float percentage.
	 */
	private void postProgress(float progress) {
		Message m = Message.obtain();
		// Progress of 0 posts no bundle, so the listener receives 0 and a null file path.
		if (progress > 0) {
			Bundle b = new Bundle();
			b.putFloat(BUNDLE_KEY_PROGRESS, progress);
			b.putString(BUNDLE_KEY_DATA, getDownloadPath());
			m.setData(b);
		}
		m.what = HANDLER_KEY_PROGRESS;
		requestHandler.sendMessage(m);
	}

	/**
	 * Override to specify the exact URL that you want to use for the request.
	 * 
	 * @return The URL string.
	 */
	protected String overrideURL() {
		return null;
	}

	/**
	 * Handles a failure string.
	 */
	public void handleFailureString(String failureString, boolean cancelled,
			boolean networkError, WebServiceClientListener callback) {

		ALog.out(networkError + "");

		// Cancelled failures show nothing. A failure that carries a response body is also not
		// displayed here.
		if (!cancelled) {

			if (networkError) {
				getParentClient().displayNetworkError();
			} else {

				if (failureString == null) {
					getParentClient().displayGenericRequestError(null);
				}

			}
		}

	}

	/**
	 * Returns whether the request is currently running, i.e. has been started
	 * and not yet finished.
	 * 
	 * @return Whether request is running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns the request listener.
	 * 
	 * @return The request listener.
	 */
	public BaseHttpRequestListener getListener() {
		return listener;
	}

	/**
	 * Cancels the request if it is running.
	 */
	public void cancel() {
		// Only sets a flag that run() polls at fixed points. A running execute() or read is not
		// interrupted.
		cancelled = true;
	}

	/**
	 * Returns whether the request was cancelled.
	 * 
	 * @return Whether request was cancelled.
	 */
	public boolean wasCancelled() {
		return cancelled;
	}

	/**
	 * Returns the HTTP method type for the request.
	 * 
	 * @return The HTTP method.
	 */
	public HttpMethod getHttpMethod() {
		// Subclasses default to POST unless they override this.
		return HttpMethod.HttpMethodPost;
	}

	/**
	 * Used to return the API path extension for an http request, appended as
	 * {endpoint}{apiMethod}/{pathExtension}.
	 * 
	 * @return HTTP extension string.
	 */
	protected abstract String pathExtension();

	/**
	 * Converts a list of parameters to URL encoded text e.g. lat=123&long=1454,
	 * etc.
	 * 
	 * @param parameters
	 *            The parameters to encode
	 * @return The URL encoded text.
	 */
	private String urlEncodedParams(List<RequestParameter> parameters) {
		// A null list encodes to an empty string. Pairs are joined with "&" in insertion order.
		if (parameters == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (RequestParameter parameter : parameters) {
			if (sb.length() > 0)
				sb.append("&");
			sb.append(parameter.urlEncodedPair());
		}
		return sb.toString();
	}

	/**
	 * Converts a list of parameters to an ampersand delimited text string.
	 * 
	 * @param parameters
	 *            The parameters to convert.
	 * @return The string of parameters.
	 */
	@SuppressWarnings("unused")
	private String paramsToString(List<RequestParameter> parameters) {
		if (parameters == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (RequestParameter parameter : parameters) {
			if (sb.length() > 0)
				sb.append("&");
			sb.append(parameter.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns the parent client that created the request.
	 * 
	 * @return The parent client instance.
	 */
	public WebServiceClient getParentClient() {
		return parentClient;
	}

	/**
	 * Sets the parent client that owns the request.
	 * 
	 * @param parentClient
	 *            The parent client instance.
	 */
	public void setParentClient(WebServiceClient parentClient) {
		this.parentClient = parentClient;
	}

	/**
	 * Returns the download path of the request if the request was configured
	 * for file downloading.
	 * 
	 * @return The download path string.
	 */
	public String getDownloadPath() {
		return downloadPath;
	}

	/**
	 * Sets the download path of the request and enables file downloading. The
	 * path should be the absolute path of the file on device storage.
	 * 
	 * @param downloadPath
	 *            The file path.
	 */
	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * Returns the file path of the download file, appends a ".tmp" to the
	 * download path. When the file has finished downloading, the file is then
	 * moved to its final path as specified with setDownloadPath().
	 * 
	 * @return Temporary download file path.
	 */
	public String getTmpDownloadPath() {
		// Example: "/x/a.zip" gives "/x/a.zip.tmp". Null when no download path is set.
		return (getDownloadPath() != null) ? getDownloadPath() + ".tmp" : null;
	}

	/**
	 * Returns the ID of the request.
	 * 
	 * @return The ID of the request.
	 */
	public int getRequestID() {
		return mRequestID;
	}

	/**
	 * Sets the request ID for the request.
	 * 
	 * @param mRequestID
	 *            The unique request ID.
	 */
	public void setRequestID(int mRequestID) {
		this.mRequestID = mRequestID;
	}

	/**
	 * toString method is used to write the request to the console.
	 */
	@Override
	public String toString() {
		return "REQ " + this.getRequestID() + " ["
				+ this.getClass().getName() + "]";
	}

}
