/*
 * Pairs a string key with a string value. Static helpers build pairs from a flat JSON object, keep
 * the pairs whose key is in a comma-separated list, and find one pair by key ignoring case. Pairs
 * sort by value: compareTo is case-sensitive and compare ignores case, and toString returns the
 * value. Pairs cross Android components through Parcelable, written and read as key then value.
 */
package com.zalmelix.hitec_for_teachers.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, Parcelable
	{
//region public members
	public String key;
	public String value;
//endregion public members

//region static methods
	public static List<KeyValue> filter(List<KeyValue> list, String filter)
		{
		// Splits on commas with any surrounding whitespace, so "a , b" yields "a" and "b". Keys
		// then match exactly and case-sensitively, and the input order is kept.
		List<String> filters = Arrays.asList(filter.split("\\s*,\\s*"));
		List<KeyValue> filtered = new ArrayList<KeyValue>();

		for (int i = 0; i < list.size(); i++)
			{ if (filters.contains(list.get(i).getKey())) filtered.add(list.get(i)); }

		return filtered;
		}

	public static KeyValue findByKey(String key, ArrayList<KeyValue> list)
		{
		try
			{
			// Returns the first pair whose key equals key ignoring case. A null list or null
			// element throws inside the try and ends as null, the same as no match.
			for (int i = 0; i < list.size(); i++)
				{ if (list.get(i).getKey().equalsIgnoreCase(key)) return list.get(i); }
			}
		catch (Exception e)
			{}

		return null;
		}

	public static List<KeyValue> list(String json)
		{
		List<KeyValue> list = new ArrayList<KeyValue>();

		try
			{
			// Malformed JSON throws here, which leaves the returned list empty.
			JSONObject jo = new JSONObject(json);

			Iterator<String> keys = jo.keys();
			while (keys.hasNext())
				{
				String key = keys.next();
				String value = jo.getString(key);

				try
					{ value = new String(value.getBytes(), "UTF-8"); }
				catch(Exception ex)
					{}

				list.add(new KeyValue(key, value));
				}
			}
		catch (JSONException e)
			{}

		return list;
		}

	public static List<KeyValue> sort(String json)
		{
		List<KeyValue> list = new ArrayList<KeyValue>();

		try
			{
			JSONObject jo = new JSONObject(json);

			Iterator<String> keys = jo.keys();
			while (keys.hasNext())
				{
				String key = keys.next();
				String value = jo.getString(key);

				try
					{ value = new String(value.getBytes(), "UTF-8"); }
				catch(Exception ex)
					{}

				list.add(new KeyValue(key, value));
				}
			}
		catch (JSONException e)
			{}

		// The natural order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(list);

		return list;
		}
//endregion static methods

//region public methods
	public KeyValue(String key, String value)
		{
		super();

		this.key = key;
		this.value = value;
		}

	public String getKey()
		{ return this.key; }

	public String getValue()
		{ return this.value; }

	public void setValue(String value)
		{ this.value = value; }

	@Override
	public String toString()
		{ return this.value; }

//region Parcelable implementation
	public KeyValue(Parcel in)
		{
		// Reads in the same order writeToParcel writes: key, then value.
		key = in.readString();
		value = in.readString();
		}

	@Override
	public int describeContents()
		{ return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeString(key);
		dest.writeString(value);
		}

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
		{
		@Override
		public KeyValue createFromParcel(Parcel in)
			{ return new KeyValue(in); }

		@Override
		public KeyValue[] newArray(int size)
			{ return new KeyValue[size]; }
		};
//endregion Parcelable implementation

//region Comparable implementation
	@Override
	public int compare(KeyValue lhs, KeyValue rhs)
		{
		// Unlike compareTo, this ignores case, so "alpha" comes before "Zeta".
		return lhs.getValue().compareToIgnoreCase(rhs.getValue());
		}

	@Override
	public int compareTo(KeyValue other)
		{
		return this.value.compareTo(other.getValue());
		}
//endregion Comparable implementation
//endregion public methods
	}
