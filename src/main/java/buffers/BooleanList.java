package buffers;

import java.util.Arrays;

/**
 * Growable list of booleans, one flag per display line.
 */
public class BooleanList {
	private boolean[] values;
	private int size;

	public BooleanList(int capacity) {
		values = new boolean[Math.max(capacity, 1)];
	}

	public void add(boolean value) {
		if (size == values.length) values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public boolean get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
		return values[index];
	}

	public int size() {
		return size;
	}

	/** Empties the list; a buffer grown past capacity is dropped for a new one of that size. */
	public void reset(int capacity) {
		if (values.length > capacity) values = new boolean[Math.max(capacity, 1)];
		size = 0;
	}
}
