/*
 * Converts Java values to and from the byte arrays stored in HBase cells, with one shared registry
 * of converters keyed by class. Each entry pairs toBytes with a parse that reverses it, mostly
 * through HBase's Bytes helpers, so a value must be read back under the same key it was written
 * with. Lookup is by exact class, so subclasses and unlisted types find no entry, and
 * TransitionUtil then falls back to Hessian.
 */
package com.calvatro.hbase.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Each implementation's parse is meant to reverse its own toBytes for the class it is registered
 * under.
 */
public interface Transition {

	/**
	 * Filled by an instance initializer of an anonymous HashMap subclass. Wrapper and primitive
	 * classes are separate keys because a Class lookup never unboxes, so Integer.class and
	 * int.class each need an entry.
	 */
	public Map<Class, Transition> PARSER_MAP = new HashMap<Class, Transition>() {

		private static final long serialVersionUID = 1L;

		{
			put(Boolean.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toBoolean(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Boolean) src);
				}

			});
			// Only the first char is used on parse, and an empty array makes charAt(0) throw.
			put(Character.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					// The character is stored as UTF-8, whatever the platform charset.
					return Bytes.toString(src).charAt(0);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes(String.valueOf(src));
				}

			});
			// Unlike Short, the width depends on the value: -5 takes two bytes and 100 takes
			// three.
			put(Byte.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					// Byte values are stored as decimal text, e.g. 12 becomes the bytes of "12";
					// byte.class does the same, since a byte field's value comes here boxed.
					return Byte.parseByte(new String(src));
				}

				@Override
				public byte[] toBytes(Object src) {
					return String.valueOf(src).getBytes();
				}

			});
			put(Short.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toShort(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Short) src);
				}

			});
			// Writes four big-endian bytes, so 1 becomes {0,0,0,1}.
			put(Integer.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toInt(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Integer) src);
				}
			});

			put(Long.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toLong(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Long) src);
				}

			});

			put(Float.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toFloat(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Float) src);
				}

			});

			// Stored as the eight-byte epoch-millisecond long from getTime. No time zone is kept,
			// and parse rebuilds the same instant.
			put(Date.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return new Date(Bytes.toLong(src));
				}

				@Override
				public byte[] toBytes(Object src) {
					Date date = (Date) src;
					return Bytes.toBytes(date.getTime());
				}

			});

			// Needed because lookup uses the exact runtime class: a java.sql.Date is a Date
			// subclass but would not match the Date entry above.
			put(java.sql.Date.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return new java.sql.Date(Bytes.toLong(src));
				}

				@Override
				public byte[] toBytes(Object src) {
					Date date = (java.sql.Date) src;
					return Bytes.toBytes(date.getTime());
				}

			});

			// Uses UTF-8, the same encoding as the Character entry, so a one-char String and that
			// Character give identical bytes.
			put(String.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toString(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((String) src);
				}

			});

			// Bytes writes the scale as four bytes followed by the unscaled value's
			// two's-complement bytes, so 1.5 becomes scale 1 then 15, five bytes in all.
			put(BigDecimal.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toBigDecimal(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((BigDecimal) src);
				}

			});

			put(BigInteger.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					if (src == null) {
						return 0;
					}
					return new BigInteger(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					BigInteger integer = (BigInteger) src;
					// Writes the whole two's-complement value, which parse reads back.
					return integer.toByteArray();
				}

			});

			// TransitionUtil.toBytes looks up getClass(), which is never a primitive class, so
			// this and the other primitive entries are reached only when parsing into a primitive
			// target type. Their toBytes still receives a boxed value.
			put(int.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					// A missing cell reads as 0, the primitive default, since an int cannot hold
					// null.
					if (src == null) {
						return 0;
					}
					return Bytes.toInt(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Integer) src);
				}

			});

			put(boolean.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toBoolean(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Boolean) src);
				}

			});

			put(char.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toString(src).charAt(0);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes(String.valueOf(src));
				}

			});
			put(byte.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Byte.parseByte(new String(src));
				}

				@Override
				public byte[] toBytes(Object src) {
					return String.valueOf(src).getBytes();
				}

			});
			put(short.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toShort(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Short) src);
				}

			});
			put(long.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					if (src == null) {
						return 0;
					}
					return Bytes.toLong(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Long) src);
				}

			});
			put(float.class, new Transition() {

				@Override
				public Object parse(byte[] src) {
					return Bytes.toFloat(src);
				}

				@Override
				public byte[] toBytes(Object src) {
					return Bytes.toBytes((Float) src);
				}

			});

		}
	};

	/**
	 * Most entries cast src to their key's wrapper type and throw ClassCastException for any other
	 * type.
	 */
	public byte[] toBytes(Object src);

	/**
	 * Expects the bytes written by the same entry's toBytes. Most entries have no null check.
	 */
	public Object parse(byte[] src);

}
