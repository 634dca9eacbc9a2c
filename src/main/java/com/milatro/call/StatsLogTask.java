/*
 * Each timer run fetches the call's stats and passes them to StatsLogListener for recording.
 */
package com.milatro.call;

import java.util.TimerTask;

public class StatsLogTask extends TimerTask {
   public final MilatroCall call;

   public StatsLogTask(MilatroCall call) {
      this.call = call;
   }

   @Override
   public void run() {
      this.call.getStats(new StatsLogListener(this));
   }
}
