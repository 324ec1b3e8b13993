/*
 * Growable list of CharSequence values in an array that doubles when full, so styled runs keep
 * their spans; get throws for indexes at or past size.
 */
package buffers;

import java.util.Arrays;

/**
 * Growable list of character sequences (styled runs keep their spans).
 */
public class TextList {
	private CharSequence[] values;
	private int size;

	public TextList(int capacity) {
		values = new CharSequence[Math.max(capacity, 1)];
	}

	public void add(CharSequence value) {
		if (size == values.length) values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public CharSequence get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
		return values[index];
	}

	public int size() {
		return size;
	}
}
