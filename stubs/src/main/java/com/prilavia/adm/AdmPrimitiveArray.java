// Stand-in for the outside ADM host's com.prilavia.adm.AdmPrimitiveArray (no registry serves it).
package com.prilavia.adm;

public class AdmPrimitiveArray extends AdmArray {

	private final AdmPrimitive.Type type;

	public AdmPrimitiveArray(final AdmPrimitive.Type type) {
		super(new AdmPrimitive(type));
		this.type = type;
	}

	public AdmPrimitive.Type getType() {
		return type;
	}
}
