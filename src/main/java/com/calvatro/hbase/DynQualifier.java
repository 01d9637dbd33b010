package com.calvatro.hbase;

/**
 * Builds the qualifier a field is written under from the entity being written.
 */
public interface DynQualifier {

	/**
	 * Gets the whole entity, so a qualifier can include its row key.
	 */
	String build(HBaseEntity hBaseEntity);
}
