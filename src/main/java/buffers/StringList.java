package buffers;

import java.util.Arrays;

/**
 * Growable list of strings, for the display lines of a laid-out text.
 */
public class StringList {
	private String[] values;
	private int size;

	public StringList(int capacity) {
		values = new String[Math.max(capacity, 1)];
	}

	public void add(String value) {
		if (size == values.length) values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public String get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
		return values[index];
	}

	public int size() {
		return size;
	}

	/** Empties the list; a buffer grown past capacity is dropped for a new one of that size. */
	public void reset(int capacity) {
		if (values.length > capacity) values = new String[Math.max(capacity, 1)];
		else Arrays.fill(values, 0, size, null);
		size = 0;
	}
}
