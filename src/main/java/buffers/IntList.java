package buffers;

import java.util.Arrays;

/**
 * Growable list of ints without boxing, for per-line tables of many thousands of entries.
 */
public class IntList {
	private int[] values;
	private int size;

	public IntList(int capacity) {
		values = new int[Math.max(capacity, 1)];
	}

	public void add(int value) {
		if (size == values.length) values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public int get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
		return values[index];
	}

	public int size() {
		return size;
	}

	/** Empties the list; a buffer grown past capacity is dropped for a new one of that size. */
	public void reset(int capacity) {
		if (values.length > capacity) values = new int[Math.max(capacity, 1)];
		size = 0;
	}
}
