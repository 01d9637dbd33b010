/*
 * Stand-in for the maker's utility library, which can't be had here: Hessian 2 serialization of
 * values that have no converter of their own, handed on to com.caucho:hessian.
 */
package com.calvatro.util;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HessianSerializabler {

	public static byte[] toBytes(Object src) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Hessian2Output output = new Hessian2Output(out);
		try {
			output.writeObject(src);
			output.close();
		} catch (IOException e) {
			throw new IllegalStateException("hessian serialization failed", e);
		}
		return out.toByteArray();
	}

	public static Object toObject(byte[] src, Class<?> type) {
		Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(src));
		try {
			return input.readObject(type);
		} catch (IOException e) {
			throw new IllegalStateException("hessian deserialization failed", e);
		}
	}
}
