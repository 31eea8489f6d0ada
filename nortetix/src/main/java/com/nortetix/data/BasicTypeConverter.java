/*
 * Converts a value to a requested class, treating a primitive class as its wrapper. Strings,
 * numbers, booleans and BigDecimal go to JDBCUtils with the nullable flag. Character, File and
 * enums are handled here, and for these a null value yields null whatever nullable says.
 */
package com.nortetix.data;

import com.nortetix.database.JDBCUtils;

import java.io.File;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;

public class BasicTypeConverter {

	/**
	 * @param nullable if false, null becomes the type's empty value where it has one
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> T convertObjectToClass(Object value, boolean nullable, Class<T> targetClass) {
		// A primitive class as its wrapper
		final Class<?> type = MethodType.methodType(targetClass).wrap().returnType();
		final Object result;
		if (type == String.class) {
			result = JDBCUtils.convertObjectToString(value, nullable);
		} else if (type == Integer.class) {
			result = JDBCUtils.convertObjectToInteger(value, nullable);
		} else if (type == Long.class) {
			result = JDBCUtils.convertObjectToLong(value, nullable);
		} else if (type == Boolean.class) {
			result = JDBCUtils.convertObjectToBoolean(value, nullable);
		} else if (type == Double.class) {
			result = JDBCUtils.convertObjectToDouble(value, nullable);
		} else if (type == Float.class) {
			result = JDBCUtils.convertObjectToFloat(value, nullable);
		} else if (type == Short.class) {
			result = JDBCUtils.convertObjectToShort(value, nullable);
		} else if (type == Byte.class) {
			result = JDBCUtils.convertObjectToByte(value, nullable);
		} else if (type == BigDecimal.class) {
			result = JDBCUtils.convertObjectToBigDecimal(value, nullable);
		} else if (value == null) {
			result = null;
		} else if (type == Character.class) {
			final String text = value.toString();
			// Both "" and "ab" are refused, because only a one-character text becomes a char.
			if (text.length() != 1) {
				throw new IllegalArgumentException("Could not convert " + value + " to a char.");
			}
			result = text.charAt(0);
		} else if (type == File.class) {
			result = new File(value.toString());
		} else if (type.isEnum()) {
			// The constant name is trimmed and matched case-sensitively, so " RED " gives RED, and
			// an unknown name throws from valueOf.
			result = Enum.valueOf((Class)type, value.toString().trim());
		} else {
			// Any other class is refused, and the message names the class as requested.
			throw new IllegalArgumentException("Could not convert " + value + " to " + targetClass.getName());
		}
		return (T)result;
	}
}
