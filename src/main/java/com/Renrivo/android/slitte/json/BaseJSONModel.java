package com.Renrivo.android.slitte.json;

import com.Renrivo.android.helpers.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the JSON models. The fields of a model are named like the JSON keys (compared without
 * regard to case) and are filled from a JSON object and written back to one. A list field is
 * filled by the model's own method fillCollection(String, JSONArray); a field whose type is a
 * model is built with that type's JSONObject constructor.
 */
public abstract class BaseJSONModel
{
	// ////////////////////////////////////////////////////
	public BaseJSONModel()
	{
	}

	// ////////////////////////////////////////////////////
	/**
	 * Fills every field of the model that has a key in the given object.
	 */
	public BaseJSONModel(JSONObject _jsonObject) throws Exception
	{
		Logger.enter();

		for (Field field : getModelFields())
		{
			String strKey = findKey(_jsonObject, field.getName());
			if (strKey == null || _jsonObject.isNull(strKey))
			{
				continue;
			}

			Class<?> type = field.getType();
			field.setAccessible(true);

			if (type == String.class)
				field.set(this, _jsonObject.getString(strKey));
			else if (type == int.class || type == Integer.class)
				field.set(this, _jsonObject.getInt(strKey));
			else if (type == long.class || type == Long.class)
				field.set(this, _jsonObject.getLong(strKey));
			else if (type == double.class || type == Double.class)
				field.set(this, _jsonObject.getDouble(strKey));
			else if (type == float.class || type == Float.class)
				field.set(this, (float) _jsonObject.getDouble(strKey));
			else if (type == boolean.class || type == Boolean.class)
				field.set(this, _jsonObject.getBoolean(strKey));
			else if (type == JSONObject.class)
				field.set(this, _jsonObject.getJSONObject(strKey));
			else if (type == JSONArray.class)
				field.set(this, _jsonObject.getJSONArray(strKey));
			else if (BaseJSONModel.class.isAssignableFrom(type))
				field.set(this, type.getConstructor(JSONObject.class).newInstance(_jsonObject.getJSONObject(strKey)));
			else if (Collection.class.isAssignableFrom(type))
			{
				Method fillCollection = getClass().getDeclaredMethod("fillCollection", String.class, JSONArray.class);
				fillCollection.setAccessible(true);
				fillCollection.invoke(this, field.getName(), _jsonObject.getJSONArray(strKey));
			}
			else
				throw new Exception("Nicht unterstuetzter Feldtyp: " + type.getName() + " " + field.getName());
		}
	}

	// ////////////////////////////////////////////////////
	/**
	 * Writes every field that is not null into a new JSON object, under the field's name.
	 */
	public JSONObject toJson() throws Exception
	{
		Logger.enter();

		JSONObject jsonObject = new JSONObject();
		for (Field field : getModelFields())
		{
			field.setAccessible(true);
			Object value = field.get(this);
			if (value instanceof BaseJSONModel)
			{
				value = ((BaseJSONModel) value).toJson();
			}
			else if (value instanceof Collection)
			{
				JSONArray jsonArray = new JSONArray();
				for (Object item : (Collection<?>) value)
				{
					jsonArray.put(item instanceof BaseJSONModel ? ((BaseJSONModel) item).toJson() : item);
				}
				value = jsonArray;
			}
			jsonObject.putOpt(field.getName(), value);
		}
		return jsonObject;
	}

	// ////////////////////////////////////////////////////
	/**
	 * The instance fields of the model and its superclasses below this class.
	 */
	private List<Field> getModelFields()
	{
		List<Field> alFields = new ArrayList<Field>();
		for (Class<?> cls = getClass(); cls != BaseJSONModel.class; cls = cls.getSuperclass())
		{
			for (Field field : cls.getDeclaredFields())
			{
				int iModifiers = field.getModifiers();
				if (!Modifier.isStatic(iModifiers) && !Modifier.isTransient(iModifiers) && !field.isSynthetic())
				{
					alFields.add(field);
				}
			}
		}
		return alFields;
	}

	// ////////////////////////////////////////////////////
	/**
	 * The key of the object that equals the field name, or one that differs from it only in case;
	 * null if there is none.
	 */
	private static String findKey(JSONObject _jsonObject, String _strName)
	{
		if (_jsonObject.has(_strName))
		{
			return _strName;
		}
		Iterator<String> keys = _jsonObject.keys();
		while (keys.hasNext())
		{
			String strKey = keys.next();
			if (strKey.equalsIgnoreCase(_strName))
			{
				return strKey;
			}
		}
		return null;
	}
}
