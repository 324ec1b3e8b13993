/*
 * Single-method callback that receives each MotionEvent passed to onTouch.
 */
package ads.internal;

import android.view.MotionEvent;

public interface TouchListener {
  void onTouch(MotionEvent motionEvent);
}
