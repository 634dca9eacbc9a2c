package com.milatro.call;

import app.network.Defaults;

import com.milatro.MilatroClient;

/**
 * Stats callback of IceRestartTask. It keeps the stall count on the call and restarts ICE when the
 * count passes Defaults.maxRetries.
 */
public class IceRestartStatsListener implements MilatroCall.CallStatsListener {
   public final IceRestartTask task;

   public IceRestartStatsListener(IceRestartTask task) {
      this.task = task;
   }

   // Restarts ICE after too many consecutive stats samples without newly received bytes
   @Override
   public void onCallStats(MilatroCall.MilatroCallStats stats) {
      long bytes = stats.callBytesReceived;
      MilatroCall call = this.task.call;
      long previousBytes = call.lastBytesReceived;
      // The new total is stored before any restart, so the next sample is compared with this one.
      call.lastBytesReceived = bytes;
      // Delta since the last sample, e.g. 5000 then 5000 gives 0, counted as no new data.
      bytes -= previousBytes;
      if (bytes <= 0L) {
         MilatroClient client = call.client;
         // No count is kept while disconnected or on hold, since no data is expected then.
         if (client != null && client.isConnected() && !call.held) {
            ++call.retryCount;
            // Restarts only after more than maxRetries stalled samples, then resets so
            // the next restart needs a fresh run.
            if (call.retryCount > Defaults.maxRetries) {
               call.retryCount = 0;
               call.restartIce();
            }

            // Returning keeps the raised count. Falling through would clear it.
            return;
         }
      }

      // Any new data, or a stall while offline or held, clears the stall count.
      call.retryCount = 0;
   }
}
