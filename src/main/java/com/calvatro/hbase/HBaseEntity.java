package com.calvatro.hbase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * An object stored as one HBase row: the entity names its table, its one column family and its
 * row key; each of its own fields is a cell of that family.
 */
public abstract class HBaseEntity {

	public abstract String fetchHTableName();

	public abstract String singleFimaly();

	/**
	 * Computed from the entity's fields; an empty row key is not written.
	 */
	public abstract String fetchRowkey();

	/**
	 * False makes puts skip the write-ahead log, as SKIP_WAL in the test shows.
	 */
	public boolean fetchWriteToWAL() {
		return true;
	}

	/**
	 * HBase chooses the cell timestamp unless the entity gives one.
	 */
	public VersionInfo fetchVersion() {
		return new VersionInfo();
	}

	/**
	 * Each non-static, non-transient field declared by the entity's class, qualified by its name.
	 */
	public Set<MappingInfo> fetchMappingInfos() {
		Set<MappingInfo> infos = new HashSet<MappingInfo>();
		// getDeclaredFields leaves out inherited fields, so fields of a superclass are never
		// mapped.
		for (Field field : getClass().getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
				// A null DynQualifier writes the cell under the field name.
				infos.add(new MappingInfo(field, field.getName(), null));
			}
		}
		return infos;
	}

	public HBaseEntity newInstance() {
		try {
			// Needs an accessible no-argument constructor, as Note and User declare.
			return getClass().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("can't create " + getClass().getName(), e);
		}
	}
}
