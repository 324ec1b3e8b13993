/*
 * Defines an export job that builds a file while reporting progress through the given widgets, and
 * that can be stopped.
 */
package my.download;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;

public interface ExportTask{
	File produceFile(NumberProgressBar progress,TextView info,CheckBox ckDirection);
	void stop();
}
