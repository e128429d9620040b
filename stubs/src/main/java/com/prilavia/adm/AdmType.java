// Stand-in for the outside ADM host's com.prilavia.adm.AdmType (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

/**
 * Root of the model types. Templated names may hold %{fully.qualified.Name} placeholders, which the
 * source code builder resolves when a class is completed.
 */
public abstract class AdmType {

	private final String name;
	private boolean deprecated;

	protected AdmType(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The fully qualified Java name of the type.
	 */
	public abstract String getJavaTypeName();

	/**
	 * The Java type as written in generated code.
	 */
	public String getTemplatedJavaTypeName() {
		return "%{" + getJavaTypeName() + "}";
	}

	/**
	 * The Java type a field of this type is held in; primitives override it with the unboxed type.
	 */
	public String getTemplatedPrimitiveTypeName() {
		return getTemplatedJavaTypeName();
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(final boolean deprecated) {
		this.deprecated = deprecated;
	}
}
