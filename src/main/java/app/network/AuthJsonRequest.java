/*
 * Wraps a Volley JSON object request so that the auth token stored on the instance is sent as a
 * header, read each time Volley asks for the request's headers.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that sends only the X-MILATRO-AUTH header, replacing all default headers with this
 * one.
 */
public final class AuthJsonRequest extends JsonObjectRequest {
	public final String authToken;
	
	public AuthJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String authToken) {
		super(method, url, jsonRequest, listener, errorListener);
		
		this.authToken = authToken;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
	    // A new map is built on every call, so no header from the superclass is merged in. A null
	    // authToken is put into the map as is.
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("X-MILATRO-AUTH", authToken);

	    return params;
	}
}
