package util.map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Live key, value and entry views on a map, read and changed only through the col... methods.
 */
abstract class CollectionsView
{
	protected abstract int colGetSize();
	protected abstract Object colGet(int index, int offset);
	protected abstract int colIndexOfKey(Object key);
	protected abstract int colIndexOfValue(Object value);
	protected abstract Map colGetMap();
	protected abstract void colPut(Object key, Object value);
	protected abstract Object colSetValue(int index, Object value);
	protected abstract void colRemoveAt(int index);
	protected abstract void colClear();

	/**
	 * Offset 0 gives the keys, 1 the values and 2 the entries. remove() takes out the entry
	 * last returned, and the next one then moves into its place.
	 */
	final class ViewIterator implements Iterator
	{
		final int offset;
		int index = 0;
		boolean canRemove = false;

		ViewIterator(int offset)
		{
			this.offset = offset;
		}

		public boolean hasNext()
		{
			// Size is read on every call, so removals through the map shorten the iteration.
			return index < colGetSize();
		}

		public Object next()
		{
			if (!hasNext()) throw new NoSuchElementException();
			// An entry keeps an index, not a snapshot. If an earlier entry is removed, it reads
			// the entry that moved into that place.
			Object result = offset == 2 ? new ViewEntry(index) : colGet(index, offset);
			index++;
			canRemove = true;
			return result;
		}

		public void remove()
		{
			if (!canRemove) throw new IllegalStateException();
			// After next() returns entry 2, index is 3. remove() deletes entry 2, and the next
			// call to next() returns the former entry 3, now at 2.
			index--;
			colRemoveAt(index);
			canRemove = false;
		}
	}

	/**
	 * Reads and writes the entry at its index in the map.
	 */
	final class ViewEntry implements Map.Entry
	{
		final int index;

		ViewEntry(int index)
		{
			this.index = index;
		}

		public Object getKey()
		{
			return colGet(index, 0);
		}

		public Object getValue()
		{
			return colGet(index, 1);
		}

		public Object setValue(Object value)
		{
			return colSetValue(index, value);
		}
	}

	/**
	 * remove() is inherited and goes through the iterator. add() is not supported, as in
	 * AbstractCollection.
	 */
	final class KeySet extends AbstractSet
	{
		public Iterator iterator() { return new ViewIterator(0); }
		public int size() { return colGetSize(); }
		public boolean contains(Object o) { return colIndexOfKey(o) >= 0; }
		public void clear() { colClear(); }
	}

	final class Values extends AbstractCollection
	{
		public Iterator iterator() { return new ViewIterator(1); }
		public int size() { return colGetSize(); }
		public boolean contains(Object o) { return colIndexOfValue(o) >= 0; }
		public void clear() { colClear(); }
	}

	final class EntrySet extends AbstractSet
	{
		public Iterator iterator() { return new ViewIterator(2); }
		public int size() { return colGetSize(); }
		public void clear() { colClear(); }

		public boolean contains(Object o)
		{
			if (!(o instanceof Map.Entry)) return false;
			Map.Entry entry = (Map.Entry) o;
			int index = colIndexOfKey(entry.getKey());
			if (index < 0) return false;
			Object value = colGet(index, 1);
			// The key locates the entry, and the values are then compared null-safely.
			return value == null ? entry.getValue() == null : value.equals(entry.getValue());
		}
	}

	/**
	 * Each call returns a new view. All of them read the map live.
	 */
	public Set getEntrySet()
	{
		return new EntrySet();
	}

	public Set getKeySet()
	{
		return new KeySet();
	}

	public Collection getValues()
	{
		return new Values();
	}
}
