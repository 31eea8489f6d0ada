package com.nortetix.data;

import com.nortetix.database.JDBCUtils;

import java.io.File;
import java.math.BigDecimal;

public class BasicTypeConverter {

	/**
	 * @param nullable if false, null becomes the type's empty value where it has one
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> T convertObjectToClass(Object value, boolean nullable, Class<T> targetClass) {
		final Object result;
		if (targetClass == String.class) {
			result = JDBCUtils.convertObjectToString(value, nullable);
		} else if (targetClass == Integer.class || targetClass == int.class) {
			result = JDBCUtils.convertObjectToInteger(value, nullable);
		} else if (targetClass == Long.class || targetClass == long.class) {
			result = JDBCUtils.convertObjectToLong(value, nullable);
		} else if (targetClass == Boolean.class || targetClass == boolean.class) {
			result = JDBCUtils.convertObjectToBoolean(value, nullable);
		} else if (targetClass == Double.class || targetClass == double.class) {
			result = JDBCUtils.convertObjectToDouble(value, nullable);
		} else if (targetClass == Float.class || targetClass == float.class) {
			result = JDBCUtils.convertObjectToFloat(value, nullable);
		} else if (targetClass == Short.class || targetClass == short.class) {
			result = JDBCUtils.convertObjectToShort(value, nullable);
		} else if (targetClass == Byte.class || targetClass == byte.class) {
			result = JDBCUtils.convertObjectToByte(value, nullable);
		} else if (targetClass == BigDecimal.class) {
			result = JDBCUtils.convertObjectToBigDecimal(value, nullable);
		} else if (value == null) {
			if (!nullable) {
				throw new IllegalArgumentException("A null value cannot be converted to " + targetClass.getName());
			}
			result = null;
		} else if (targetClass.isInstance(value)) {
			result = value;
		} else if (targetClass == Character.class || targetClass == char.class) {
			final String text = value.toString();
			if (text.length() != 1) {
				throw new IllegalArgumentException("Could not convert " + value + " to a char.");
			}
			result = text.charAt(0);
		} else if (targetClass == File.class) {
			result = new File(value.toString());
		} else if (targetClass.isEnum()) {
			result = Enum.valueOf((Class)targetClass, value.toString().trim());
		} else {
			throw new IllegalArgumentException("Could not convert " + value + " to " + targetClass.getName());
		}
		return (T)result;
	}
}
