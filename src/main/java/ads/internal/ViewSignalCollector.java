package ads.internal;

import android.view.View;

import org.json.JSONObject;

/** Interface for collecting view signals. */
public interface ViewSignalCollector {

  /**
   * Adds view signals to the given JSON object.
   *
   * @param view The view from which to collect signals.
   * @param viewJson The JSON object to which the signals will be added.
   * @param state The state of the view.
   * @param toRoot Whether to collect signals up to the root of the view hierarchy.
   * @param centerPointNearest Whether to get the nearest view at the center point of the view.
   */
  public void fillViewSignals(
      View view, JSONObject viewJson, ViewState state, boolean toRoot, boolean centerPointNearest);

  /**
   * Collects view signals.
   *
   * @param view The view from which to collect signals.
   * @return A JSON object containing the collected view signals.
   */
  public JSONObject collectViewSignals(View view);
}
