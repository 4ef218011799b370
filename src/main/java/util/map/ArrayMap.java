/*
 * A Map whose storage is SimpleMap's flat array, where entry index i maps to array slot 2i plus an
 * offset; for example, index 3 with offset 1 is slot 7. One CollectionsView is created lazily, and
 * its col* hooks forward to this map's clear, put, removeAt, setValueAt and index lookups.
 * entrySet, keySet and values all come from that shared view.
 */
package util.map;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap extends SimpleMap implements Map {

	public ArrayMap(int size) {
		super(size);
	}

	public ArrayMap()
	{
	}
	
	/**
	 * Created on the first view request and reused, so repeated keySet or values calls share one
	 * backing view.
	 */
	CollectionsView collections;
	private CollectionsView getCollections()
	{
		if(collections==null)
		{
			collections = new CollectionsView()
			{
				@Override
				protected void colClear() 
				{
					ArrayMap.this.clear();
				}
				@Override
				protected Object colGet(int index, int offset) 
				{
					return ArrayMap.this.array[( index << 1 ) + offset ];
				}
				@Override
				protected Map colGetMap() 
				{
					return ArrayMap.this;
				}
				@Override
				protected int colGetSize() 
				{					
					return ArrayMap.this.size;
				}
				@Override
				protected int colIndexOfKey(Object obj) 
				{
					return ArrayMap.this.indexOfKey(obj);
				}
				@Override
				protected int colIndexOfValue(Object obj) 
				{
					return ArrayMap.this.indexOfValue(obj);
				}
				@Override
				protected void colPut(Object key, Object value) 
				{
					ArrayMap.this.put(key, value);
				}
				@Override
				protected void colRemoveAt(int offset) 
				{
					ArrayMap.this.removeAt(offset);
				}
				@Override
				protected Object colSetValue(int index, Object value) 
				{
					return ArrayMap.this.setValueAt(index,value);
				}
				
			};
		}
		return collections;
	}

	@Override
	public Set entrySet() 
	{
		return getCollections().getEntrySet();
	}

	@Override
	public Set keySet() 
	{
		return getCollections().getKeySet();
	}

	@Override
	public void putAll( Map map ) 
	{
		// Reserves room for every incoming entry in one step, even when some of the keys are
		// already present.
		ensureCapacity( size + map.size() );
		for( Object o: map.entrySet() )
		{
			Map.Entry entry = (Map.Entry)o;
			put(entry.getKey(), entry.getValue());
		}		
	}

	@Override
	public Collection values() 
	{
		return getCollections().getValues();
	}

}
