/*
 * Defines lifecycle callbacks for an ad; every hook has an empty default except onDestroy and
 * onAttachActivity, so an implementer must supply only those two. The suspending onAdEvent by
 * default ignores its arguments and returns t_2.a at once.
 */
package ads.internal;

import android.content.res.Configuration;

import androidx.activity.ComponentActivity;

import sa.t_2;

/** Interface defining lifecycle events for an ad. */
public interface AdLifecycleListener {
  public default void onStart() {}

  public default void onAttachView() {}

  public default void onCreateView() {}

  public default void onRestartView() {}

  public default void onPause() {}

  public default void onResume() {}

  public default void onStop() {}

  public void onDestroy();

  public default void onConfigurationChanged(Configuration configuration) {
  }

  public void onAttachActivity(ComponentActivity activity);

  /** Suspending; does nothing by default. */
  public default Object onAdEvent(
      com.google.android.libraries.ads.mobile.sdk.common.q_2 adEvent, wa.e_2 continuation) {
    return t_2.a;
  }
}
