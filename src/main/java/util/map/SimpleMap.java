package util.map;

import java.util.Arrays;

/**
 * Entries are stored interleaved in one array, with the key of entry i at 2*i and its value at
 * 2*i+1. Null keys and values are allowed.
 */
public class SimpleMap {

	Object[] array;
	int size;

	public SimpleMap()
	{
		this(4);
	}

	public SimpleMap(int capacity)
	{
		// Two slots per entry, so a capacity of 4 gives 8 slots. A negative capacity throws
		// NegativeArraySizeException.
		array = new Object[capacity << 1];
	}

	/**
	 * Offset 0 searches the keys and 1 the values. Returns -1 when absent.
	 */
	private int indexOf(Object obj, int offset)
	{
		// Linear scan over the used entries only, so a lookup costs up to size comparisons.
		for (int i = 0; i < size; i++)
		{
			Object o = array[(i << 1) + offset];
			if (obj == null ? o == null : obj.equals(o))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfKey(Object key)
	{
		return indexOf(key, 0);
	}

	public int indexOfValue(Object value)
	{
		return indexOf(value, 1);
	}

	public void ensureCapacity(int capacity)
	{
		// Capacity is counted in entries and compared against slots, which is capacity times 2.
		if (array.length < capacity << 1)
		{
			array = Arrays.copyOf(array, capacity << 1);
		}
	}

	/**
	 * Replaces the value of an existing key and returns the old one; otherwise appends the entry,
	 * doubling the array when it is full, and returns null.
	 */
	public Object put(Object key, Object value)
	{
		int index = indexOfKey(key);
		if (index >= 0)
		{
			return setValueAt(index, value);
		}
		// Starting from the default 8 slots, adding the 4th entry (size 3) asks for max(4, 6) = 6
		// entries and grows to 12 slots. From capacity 0, the first put asks for 1 entry, which is
		// 2 slots.
		ensureCapacity(Math.max(size + 1, size << 1));
		array[size << 1] = key;
		array[(size << 1) + 1] = value;
		size++;
		return null;
	}

	/**
	 * The entries after index move down one place, so every other key keeps its value.
	 */
	public Object removeAt(int index)
	{
		Object value = array[(index << 1) + 1];
		// For example, with size 3 and index 0, this moves 4 slots from position 2 down to 0.
		System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
		size--;
		// The freed last pair is cleared so the array keeps no stale references.
		array[size << 1] = null;
		array[(size << 1) + 1] = null;
		return value;
	}

	public Object setValueAt(int index, Object value)
	{
		Object old = array[(index << 1) + 1];
		array[(index << 1) + 1] = value;
		return old;
	}

	public void clear()
	{
		// Only used slots are cleared. The array keeps its length.
		Arrays.fill(array, 0, size << 1, null);
		size = 0;
	}

	public Object get(Object key)
	{
		int index = indexOfKey(key);
		// null means either an absent key or a null value. containsKey tells them apart.
		return index < 0 ? null : array[(index << 1) + 1];
	}

	public boolean containsKey(Object key)
	{
		return indexOfKey(key) >= 0;
	}

	public boolean containsValue(Object value)
	{
		return indexOfValue(value) >= 0;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public int size()
	{
		return size;
	}

	public Object remove(Object key)
	{
		int index = indexOfKey(key);
		return index < 0 ? null : removeAt(index);
	}
}
