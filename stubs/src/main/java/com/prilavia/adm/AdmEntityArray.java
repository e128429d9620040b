// Stand-in for the outside ADM host's com.prilavia.adm.AdmEntityArray (no registry serves it).
package com.prilavia.adm;

public class AdmEntityArray extends AdmArray {

	private final AdmEntity type;

	public AdmEntityArray(final AdmEntity type) {
		super(type);
		this.type = type;
	}

	public AdmEntity getType() {
		return type;
	}
}
