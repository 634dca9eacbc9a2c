/*
 * Records one entry in the call's statsLog for each stats sample, keyed by the sample's timestamp
 * as a string, e.g. {"1500": {"bytesReceived": 5120}}.
 */
package com.milatro.call;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsLogListener implements MilatroCall.CallStatsListener {
   public final StatsLogTask task;

   public StatsLogListener(StatsLogTask task) {
      this.task = task;
   }

   @Override
   public void onCallStats(MilatroCall.MilatroCallStats stats) {
      // A JSON failure prints the stack trace and skips this sample.
      try {
         JSONObject bytesInfo = new JSONObject();
         bytesInfo.put("bytesReceived", stats.callBytesReceived);
         JSONObject sample = new JSONObject();
         sample.put(String.valueOf(stats.timeStamp), bytesInfo);
         this.task.call.statsLog.put(sample);
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
