/*
 * Each timer run fetches the call's stats for IceRestartStatsListener, which decides whether to
 * restart ICE.
 */
package com.milatro.call;

import java.util.TimerTask;

public class IceRestartTask extends TimerTask {
   public final MilatroCall call;

   public IceRestartTask(MilatroCall call) {
      this.call = call;
   }

   @Override
   public void run() {
      this.call.getStats(new IceRestartStatsListener(this));
   }
}
