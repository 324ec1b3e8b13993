/*
 * When the shared handler exists, this posts the main task at once and the delayed task 200 ms
 * later. With no handler it does nothing.
 */
package ads.internal;

import ads_mobile_sdk.PosterState;

import android.os.Handler;

public final class PeriodicPoster implements Runnable {
  @Override
  public final void run() {
    Handler handler = PosterState.handler;
    if (handler != null) {
      handler.post(PosterState.postTask);
      PosterState.handler.postDelayed(PosterState.delayedTask, 200L);
    }
  }
}
