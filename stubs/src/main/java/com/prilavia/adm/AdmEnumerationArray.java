// Stand-in for the outside ADM host's com.prilavia.adm.AdmEnumerationArray (no registry serves it).
package com.prilavia.adm;

public class AdmEnumerationArray extends AdmArray {

	private final AdmEnumeration type;

	public AdmEnumerationArray(final AdmEnumeration type) {
		super(type);
		this.type = type;
	}

	public AdmEnumeration getType() {
		return type;
	}
}
