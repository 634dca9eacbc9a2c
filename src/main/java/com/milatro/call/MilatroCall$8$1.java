package com.milatro.call;

import app.network.Defaults;

import com.milatro.MilatroClient;

public class MilatroCall$8$1 implements MilatroCall.CallStatsListener {
   public final MilatroCall$8 task;

   public MilatroCall$8$1(MilatroCall$8 task) {
      this.task = task;
   }

   // Restarts ICE after too many consecutive stats samples without newly received bytes
   @Override
   public void onCallStats(MilatroCall.MilatroCallStats stats) {
      long bytes = stats.callBytesReceived;
      MilatroCall call = this.task.call;
      // startTime holds the byte count of the previous sample, not a time; it is overwritten with
      // the current count each run.
      long previousBytes = call.startTime;
      call.startTime = bytes;
      // Delta since the last sample, e.g. 5000 then 5000 gives 0, counted as no new data.
      bytes -= previousBytes;
      if (bytes <= 0L) {
         call = this.task.call;
         MilatroClient client = call.client;
         // No count is kept while disconnected or on hold, since no data is expected then.
         if (client != null && client.isConnected() && !this.task.call.held) {
            call = this.task.call;
            ++call.retryCount;
            // Restarts only after more than maxRetries stalled samples, then resets so
            // the next restart needs a fresh run.
            if (call.retryCount > Defaults.maxRetries) {
               call.retryCount = 0;
               call.restartIce();
            }

            return;
         }
      }

      // Any new data, or a stall while offline or held, clears the stall count.
      this.task.call.retryCount = 0;
   }
}
