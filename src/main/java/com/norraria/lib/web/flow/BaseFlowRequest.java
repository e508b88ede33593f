/*
 * Shared machinery for the flow requests, built on BaseHttpRequest. prepare turns the
 * RequestWrapper into three POST parameters, and handleSuccessString unwraps the server's
 * ResponseWrapper and routes it to the subclass's handleResponseSuccess or handleResponseFailed.
 * Server error codes, parse errors and transport failures all end in handleResponseFailed, with
 * code 0 standing for every failure that has no server code.
 */
package com.norraria.lib.web.flow;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.RequestParameter;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ResponseWrapper;
import com.norraria.util.ALog;

public abstract class BaseFlowRequest extends BaseHttpRequest {
	
	/**
	 * Null means plain Gson. When set, it filters the serialization of both the credentials and
	 * the payload in prepare, matching what AuthenticatedFlowRequest hashed.
	 */
	private ExclusionStrategy mExclusionStrategy = null;

	public ExclusionStrategy getExclusionStrategy() {
		return mExclusionStrategy;
	}

	public void setExclusionStrategy(ExclusionStrategy exclusionStrategy) {
		this.mExclusionStrategy = exclusionStrategy;
	}

	private RequestWrapper wrapper;

	
	public BaseFlowRequest(WebSession aSession, BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly);
		
		wrapper = aPayload;
	}
	
	@Override
	protected void prepare() {
		// With a null wrapper, no flow parameters are added before the base prepare runs.
		if (wrapper != null) {
			Gson gson = null;
			
			if (mExclusionStrategy != null) {
				gson = new GsonBuilder().addSerializationExclusionStrategy(mExclusionStrategy).create();
			}
			else {
				gson = new Gson();
			}

			// For requests that do not sign, such as AuthFlowRequest, this is whatever auth the
			// caller put on the wrapper.
			String creds = gson.toJson(wrapper.getAuth());
			String payloadString = gson.toJson(wrapper.getPayload());
			
			ALog.out(payloadString);
			
			addPostParameter(new RequestParameter("version", "1.0.0"));
			addPostParameter(new RequestParameter("credentials", creds));
			addPostParameter(new RequestParameter("payload", payloadString));
		}
		super.prepare();
	}

	@Override
	protected String apiMethod() {
		return null;
	}

	@Override
	protected String pathExtension() {
		return null;
	}

	@Override
	public boolean handleSuccessString(String aString, WebServiceClientListener aClientListener) {
		
		Gson gson = new Gson();

		String rawJson = aString.trim();
		// Text before the first brace is dropped. For example, with xx{...} the brace is at index
		// 2 and parsing starts there. An index of -1 means there is no object, which leads to the
		// JSON not found branch.
		int firstObjInStr = rawJson.indexOf("{");
		
		if (firstObjInStr >= 0) {
		
			if (firstObjInStr > 0) {
				rawJson = rawJson.substring(firstObjInStr);
			}
			
			try {
				ResponseWrapper response = gson.fromJson(rawJson, ResponseWrapper.class);

				// Success needs both code 200 and a non-null payload; a 200 without a payload is
				// passed to handleResponseFailed as code 200. A null error object throws here and
				// is caught below as a code 0 failure.
				if (response.getError().getCode() == 200 && response.getPayload() != null) {
					handleResponseSuccess(response.getPayload(), aClientListener);
				}
				else {
					// the request failed; log it and hand the error on
					writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis() + "][" + rawJson + "]");
					handleResponseFailed(response.getError().getCode(), response.getError().getMessage(), aClientListener);
				}


			} catch (JsonSyntaxException e) {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[JsonSyntaxException][" + System.currentTimeMillis() + "][" + rawJson + "]");
				// Parse errors use code 0, the same as transport failures, so subclasses cannot
				// tell them apart by code.
				handleResponseFailed(0, "JsonSyntaxException: " + e.getMessage(), aClientListener);
			} catch (Exception e) {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + e.getClass().getSimpleName() + "][" + System.currentTimeMillis() + "][" + rawJson + "]");
				handleResponseFailed(0, "Exception: " + e.getMessage(), aClientListener);
			}
		}
		else {
			// no JSON object in the response; the error is also written to the log file
			writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis() + "]" + "[JSON not found]");
			handleResponseFailed(0, "JSON not found", aClientListener);
		}

		
		// Reports the string as handled whichever branch ran.
		return true;
	}
	
	
	private void writeErrorToLog(String errString) {
		ALog.out(errString);
		ALog.outToFile(errString);
	}
	
	
	/*
	 * Helper for handleSuccessString
	 */
	
	public abstract boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener);
	
	/*
	 * Helper for handleSuccessString and handleFailureString
	 */
	public abstract boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener);

	@Override
	public void handleRequestStart(WebServiceClientListener aClientListener) {
		
	}

	@Override
	public void handleFailureString(String aString, boolean wasCancelled, boolean isNetworkError, WebServiceClientListener aClientListener) {
		// Cancelled requests are not logged. Like every failure here, they still reach
		// handleResponseFailed with code 0 and a null message.
		if (!wasCancelled) {
			if (isNetworkError) {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis() + "]" + "[Possible network error]");
			}
			else {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis() + "]" + "[" + aString + "]");
			}
		}

		handleResponseFailed(0, null, aClientListener);
	}
}
