// Stand-in for the outside ADM host's com.prilavia.adm.AdmArray (no registry serves it).
package com.prilavia.adm;

/**
 * An array field type; the Java type is the element type followed by [].
 */
public abstract class AdmArray extends AdmType {

	protected AdmArray(final AdmType elementType) {
		super(elementType.getName() + "[]");
	}
}
