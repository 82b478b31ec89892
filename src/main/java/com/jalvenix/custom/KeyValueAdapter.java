/*
 * An adapter base that keeps an object-to-object map on the side, so callers can store pairs with
 * put and look up a key from its value. The map is emptied on every notifyDataSetChanged, so pairs
 * last only until the next refresh.
 */
package com.jalvenix.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyValueAdapter extends BaseAdapter 
{
	public HashMap<Object, Object> valueMap = new HashMap<Object, Object>();

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return null;
	}
	
	public void put(Object key,Object value)
	{
		valueMap.put(key, value);
	}
	
	/**
	 * Identity comparison, not equals, so findKey matches only the very same object.
	 */
	public boolean isSameObject(Object A,Object B)
	{
		return A == B;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		valueMap.clear();
		super.notifyDataSetChanged();
	}
	
	/**
	 * A linear scan: when several keys share one value, it returns whichever entry HashMap
	 * iteration meets first, and null when none matches.
	 */
	public Object findKey(Object value)
	{
		for(Map.Entry<Object, Object> entry : valueMap.entrySet())
		{
			if(isSameObject(value, entry.getValue()))
			{
				return entry.getKey();
			}
		}
		return null;
	}
	
	public ArrayList<Object> getKeys()
	{
		ArrayList<Object> keys = new ArrayList<Object>();
		for(Map.Entry<Object, Object> entry : valueMap.entrySet())
		{
			keys.add(entry.getKey());
		}
		return keys;
	}
}
