// Stand-in for the outside ADM host's com.prilavia.adm.AdmField (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

/**
 * A field of an entity: its id is the wire id, its index the bit in the presence bitmask.
 */
public class AdmField {

	private final String name;
	private final AdmType type;
	private final int id;
	private final int index;

	AdmField(final String name, final AdmType type, final int id, final int index) {
		this.name = name;
		this.type = type;
		this.id = id;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public AdmType getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getJsonName() {
		return name;
	}

	public boolean isDeprecated() {
		return false;
	}
}
