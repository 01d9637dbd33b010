/*
 * Round-trips values through TransitionUtil.toBytes and parse, taking the target type from a
 * Fields field's generic type so that parse gets List<String> as a parameterized type and char as
 * a primitive.
 */
package com.calvatro.hbase.common;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class TransitionUtilTest {

	static class Fields {
		char letter;
		Character wide;
		byte small;
		BigInteger big;
		List<String> names;
	}

	private static Object roundTrip(Object value, String field) throws Exception {
		Type type = Fields.class.getDeclaredField(field).getGenericType();
		return TransitionUtil.parse(TransitionUtil.toBytes(value), type);
	}

	@Test
	public void valuesComeBackAsTheirFieldsRead() throws Exception {
		assertEquals('Z', roundTrip('Z', "letter"));
		assertEquals('\u4e2d', roundTrip('\u4e2d', "wide"));
		assertEquals((byte) 12, roundTrip((byte) 12, "small"));
		// 2^64 exceeds a long, so every byte of the value must survive.
		BigInteger pastLong = BigInteger.ONE.shiftLeft(64);
		assertEquals(pastLong, roundTrip(pastLong, "big"));
		// Eight bytes of a long are expected to read back as the BigInteger of that long.
		assertEquals(BigInteger.valueOf(-5), TransitionUtil.parse(Bytes.toBytes(-5L), BigInteger.class));
		assertEquals(Arrays.asList("a", "b"), roundTrip(new ArrayList<String>(Arrays.asList("a", "b")), "names"));
	}
}
