// Stand-in for the outside ADM host's com.prilavia.adm.AdmCollection (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

/**
 * A collection of entities; map kinds key their entities by a field of the key type.
 */
public class AdmCollection extends AdmFactoryType {

	public enum Type {
		List, Queue, ByteMap, CharMap, ShortMap, IntMap, LongMap, FloatMap, DoubleMap, StringMap
	}

	private final Type type;
	private final AdmEntity contains;
	private final AdmType keyType;

	public AdmCollection(final AdmFactory factory, final String name, final Type type, final AdmEntity contains, final AdmType keyType) {
		super(factory, name);
		this.type = type;
		this.contains = contains;
		this.keyType = keyType;
	}

	public Type getType() {
		return type;
	}

	public AdmEntity getContains() {
		return contains;
	}

	public AdmType getKeyType() {
		return keyType;
	}
}
