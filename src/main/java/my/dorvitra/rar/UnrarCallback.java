/*
 * Receives data chunks as a ByteBuffer plus a byte count.
 */
package my.dorvitra.rar;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public interface UnrarCallback {
	
	@Keep
	public void processData(ByteBuffer buf, int size)  ;
	
}
