package com.milatro.call;

import java.util.TimerTask;

public class MilatroCall$9 extends TimerTask {
   public final MilatroCall call;

   public MilatroCall$9(MilatroCall call) {
      this.call = call;
   }

   @Override
   public void run() {
      MilatroCall milatroCall = this.call;
      // Each tick records one bytes-received sample through the callback.
      milatroCall.getStats(new MilatroCall$9$1(this));
   }
}
