/*
 * A Volley error listener that ignores every failed response.
 */
package app.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class NoOpErrorListener implements Response.ErrorListener {
	@Override
	public void onErrorResponse(VolleyError volleyerror) {}
}
