/*
 * On a reply whose "r" is 0, removes from the stored "stats" preference those samples under key
 * whose timestamps lie within [minTime, maxTime]. The stats JSON is an array of single-key
 * objects, each mapping a key to an array of single-key objects keyed by a timestamp string. If no
 * sample is left for the key, its whole entry is dropped, and the preference is removed once no
 * entry remains. Otherwise the kept samples replace the old array.
 */
package app.network;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsPruneListener implements Response.Listener<JSONObject> {
	public final Context	context;
	public final String	key;
	public final long		maxTime;
	public final long		minTime;

	public StatsPruneListener(Context context, String key, long maxTime, long minTime) {
		this.context	= context;
		this.key		= key;
		this.maxTime	= maxTime;
		this.minTime	= minTime;
	}

	@Override
	public void onResponse(JSONObject jsonobject) {
		jsonobject.toString();


		try {
			if (jsonobject.getInt("r") != 0)
				return;

			String statsStr = PreferenceStore.getInstance(context).getString("stats");

			if (statsStr == null || statsStr.length() <= 0)
				return;

			JSONArray	stats	= new JSONArray(statsStr);
			int			n		= 0;

			while (n < stats.length()) {
				// Only the first key of each entry is compared.
				if (stats.getJSONObject(n).keys().next().equals(key))
					break;
				n++;
			}

			// Key not found: fall back to the first entry
			if (n >= stats.length())
				n = 0;

			JSONObject	data	= stats.getJSONObject(n);
			JSONArray	values;

			// If the fallback entry lacks key, getJSONArray throws and the catch below ends the
			// call.
			if (data == null || (values = data.getJSONArray(key)) == null)
				return;

			if (values.length() <= 0)
				return;

			JSONArray	complement	= new JSONArray();
			int			i			= 0;

			while (i < values.length()) {
				JSONObject	datum;
				long		timestamp;

				datum		= values.getJSONObject(i);
				timestamp	= Long.parseLong(datum.keys().next());

				// For example, with minTime 100 and maxTime 200, a sample at 150 is removed and
				// one at 250 is kept.
				if (timestamp > maxTime || timestamp < minTime)
					complement.put(datum);

				i++;
			}

			if (complement.length() == 0) {
				JSONArray	pruned	= new JSONArray();
				int			j		= 0;

				while (j < stats.length()) {
					if (j != n)
						pruned.put(stats.getJSONObject(j));
					j++;
				}

				if (pruned.length() > 0)
					PreferenceStore.getInstance(context).putString("stats", pruned.toString());
				else
					PreferenceStore.getInstance(context).remove("stats");
			}
			else {
				data.put(key, complement);
				// Replaces entry n in place, so the order of the other entries is kept.
				stats.put(n, data);

				PreferenceStore.getInstance(context).putString("stats", stats.toString());
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
