package codec;

/**
 * Key of a ".met" text: the key stream that DecodingInputStream takes off the bytes, made from the
 * numbers it is given. No numbers give no key stream, so the bytes pass unchanged.
 */
public class DecodingKey {
	private final int[] state;
	private int i, j;

	public DecodingKey(int[] key) {
		if (key == null || key.length == 0) {
			state = null;
			return;
		}
		state = new int[256];
		for (int n = 0; n < 256; n++) state[n] = n;
		for (int n = 0, m = 0; n < 256; n++) {
			m = (m + state[n] + (key[n % key.length] & 0xFF)) & 0xFF;
			int t = state[n];
			state[n] = state[m];
			state[m] = t;
		}
	}

	/** The next byte of the key stream. */
	int next() {
		if (state == null) return 0;
		i = (i + 1) & 0xFF;
		j = (j + state[i]) & 0xFF;
		int t = state[i];
		state[i] = state[j];
		state[j] = t;
		return state[(state[i] + state[j]) & 0xFF];
	}
}
