package com.calvatro.hbase.common;

import com.calvatro.util.HessianSerializabler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TransitionUtil {

	/**
	 * Null in gives null out; types missing from PARSER_MAP fall back to Hessian.
	 */
	public static byte[] toBytes(Object src) {
		if (src == null) {
			return null;
		}
		Transition transition = Transition.PARSER_MAP.get(src.getClass());
		if (transition != null) {
			return transition.toBytes(src);
		}
		return HessianSerializabler.toBytes(src);
	}

	/**
	 * Lookup is by the declared target type, so it must match the class the value was written as;
	 * Hessian gets the raw class of a parameterized type.
	 */
	public static Object parse(byte[] src, Type targetClass) {
		if (src == null) {
			return null;
		}
		Transition transition = Transition.PARSER_MAP.get(targetClass);
		if (transition != null) {
			return transition.parse(src);
		}
		if (targetClass instanceof ParameterizedType) {
			targetClass = ((ParameterizedType) targetClass).getRawType();
		}
		return HessianSerializabler.toObject(src, (Class) targetClass);
	}

}
