// Stand-in for the outside ADM host's com.prilavia.adm.AdmScopedType (no registry serves it).
package com.prilavia.adm;

/**
 * A named type of a model, generated as a class of the model's package.
 */
public abstract class AdmScopedType extends AdmType {

	protected final AdmModel model;

	protected AdmScopedType(final AdmModel model, final String name) {
		super(name);
		this.model = model;
	}

	public String getFullName() {
		return model.getPackageName() + "." + getName();
	}

	@Override
	public String getJavaTypeName() {
		return getFullName();
	}
}
