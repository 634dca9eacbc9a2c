package com.milatro.call;

import java.util.TimerTask;

public class MilatroCall$8 extends TimerTask {
   public final MilatroCall call;

   public MilatroCall$8(MilatroCall call) {
      this.call = call;
   }

   @Override
   public void run() {
      MilatroCall milatroCall = this.call;
      // Each timer tick asks for stats; the stall check runs in the callback.
      milatroCall.getStats(new MilatroCall$8$1(this));
   }
}
