// Stand-in for the change listener of the spinner wheel library (antistatic.spinnerwheel), which
// no package registry serves.
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
