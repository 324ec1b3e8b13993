/*
 * Callback set for lifecycle events: load, start, play, pause, resume, refresh, stop and destroy.
 */
package ads.internal;

public interface LifecycleCallbacks {
  void onDestroy();

  void onLoad();

  void onPause();

  void onPlay();

  void onRefresh();

  void onResume();

  void onStart();

  void onStop();
}
