// Stands in for the engine library kairo: a growable list with open fields.
package kairo.android.util;

import java.util.Arrays;

public final class ObjectList {
	public int size;
	public Object[] items = new Object[8];

	public void clear() {
		Arrays.fill(items, null);
		size = 0;
	}

	public void add(Object item) {
		insert(item, size);
	}

	public Object last() {
		return items[size - 1];
	}

	public void setSize(int newSize) {
		Arrays.fill(items, newSize, size, null);
		size = newSize;
	}

	public void insert(Object item, int index) {
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		System.arraycopy(items, index, items, index + 1, size - index);
		items[index] = item;
		size++;
	}
}
