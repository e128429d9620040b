// Stand-in for the outside ADM host's com.prilavia.adm.AdmArray (no registry serves it).
package com.prilavia.adm;

/**
 * An array field type; the Java type is the element type followed by [].
 */
public abstract class AdmArray extends AdmType {

	private final AdmType elementType;

	protected AdmArray(final AdmType elementType) {
		super(elementType.getName() + "[]");
		this.elementType = elementType;
	}

	@Override
	public String getJavaTypeName() {
		return elementType.getJavaTypeName() + "[]";
	}

	@Override
	public String getTemplatedJavaTypeName() {
		return elementType.getTemplatedPrimitiveTypeName() + "[]";
	}
}
