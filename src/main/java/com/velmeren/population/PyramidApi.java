/*
 * Requests a population pyramid as JSON over HTTP with Volley, passing the area code as a query
 * parameter. sendRequest checks connectivity first, builds the GET URL from the parameters, and
 * adds the request to a single lazily created queue. The JSON or the error reaches the caller's
 * listeners when the request completes.
 */
package com.velmeren.population;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class PyramidApi {
	public static String COUNTRY_PARAM = "pays";
	public static String BASE_URL = "http://population-data.example/population/get_pop_pyramide.php";
	/**
	 * Shared across all calls to throttle the offline message.
	 */
	public static long lastToastTime;
	private static RequestQueue queue;

	public static void fetchPyramid(Context ctx, String code, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		HashMap<String, String> params = new HashMap<>();
		params.put(COUNTRY_PARAM, "" + code);
		sendRequest(ctx, params, new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject jsonObject) {
				if (listener != null) listener.onResponse(jsonObject);
			}
		}, errorListener);
	}

	private static void sendRequest(Context ctx, HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		boolean connected = NetworkUtil.isOnline(ctx);

		// Only an offline call made more than 10 seconds after the last toast shows the toast,
		// calls the error listener with a null error and stops. An offline call made 4 seconds
		// later skips this block and still queues the request.
		if (!connected && System.currentTimeMillis() - lastToastTime > 10000) {
			lastToastTime = System.currentTimeMillis();
			Toast.makeText(ctx, ctx.getString(R.string.aucune_connexion), Toast.LENGTH_LONG).show();
			if (errorListener != null) errorListener.onErrorResponse(null);
			return;
		}

		boolean q = true;
		// One queue for the process; newRequestQueue already starts it.
		if (queue == null) queue = Volley.newRequestQueue(ctx.getApplicationContext());
		StringBuilder sb = new StringBuilder(BASE_URL);
		if (params != null) {
			for (String k : params.keySet()) {
				String value = params.get(k);
				try {
					// UTF-8 is a charset every Java platform must support, so the catch is not
					// reached.
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {}
				// The first parameter is preceded by "?" and the rest by "&", giving BASE_URL
				// followed by "?pays=" and the code.
				sb.append((q ? "?" : "&") + k + "=" + value);
				q = false;
			}
		}

		JsonObjectRequest jsonRequest = new JsonObjectRequest(
				Request.Method.GET,
				sb.toString(),
				null,
				listener,
				errorListener);
		queue.add(jsonRequest);
	}


}
