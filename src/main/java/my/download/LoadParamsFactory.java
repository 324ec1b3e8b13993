/*
 * Supplies a new builder for Android PDF load parameters through one static method.
 */
package my.download;

import android.graphics.pdf.LoadParams;

public abstract class LoadParamsFactory{
	public static LoadParams.Builder newBuilder(){
		return new LoadParams.Builder();
	}
}
