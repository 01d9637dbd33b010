package com.calvatro.hbase;

import java.lang.reflect.Field;

/**
 * Maps one field of an entity to the qualifier of its cell.
 */
public class MappingInfo {
	private final Field field;
	private final String qualifier;
	private final DynQualifier dynQualifier;

	/**
	 * @param dynQualifier builds the qualifier to write from the entity; null writes under qualifier
	 */
	public MappingInfo(Field field, String qualifier, DynQualifier dynQualifier) {
		// Done once here so getFieldValue can read private fields, as User's.
		field.setAccessible(true);
		this.field = field;
		this.qualifier = qualifier;
		this.dynQualifier = dynQualifier;
	}

	public Field getField() {
		return field;
	}

	public String getQualifier() {
		return qualifier;
	}

	public DynQualifier getDynQualifier() {
		return dynQualifier;
	}

	/**
	 * A field of a class other than the entity's makes Field.get throw IllegalArgumentException.
	 */
	public Object getFieldValue(HBaseEntity hBaseEntity) {
		try {
			return field.get(hBaseEntity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("can't read " + field.getName(), e);
		}
	}
}
