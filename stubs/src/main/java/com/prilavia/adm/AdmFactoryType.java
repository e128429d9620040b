// Stand-in for the outside ADM host's com.prilavia.adm.AdmFactoryType (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

import java.io.File;

/**
 * A type created by a factory: collections, entities and messages. It registers itself with its
 * factory, which numbers it.
 */
public abstract class AdmFactoryType extends AdmScopedType {

	private final AdmFactory factory;
	private boolean transactional;

	protected AdmFactoryType(final AdmFactory factory, final String name) {
		super(factory.getModel(), name);
		this.factory = factory;
		factory.add(this);
	}

	public AdmFactory getFactory() {
		return factory;
	}

	public AdmModel getModel() {
		return model;
	}

	public boolean isTransactional() {
		return transactional;
	}

	public void setTransactional(final boolean transactional) {
		this.transactional = transactional;
	}

	/**
	 * Starts an empty class: the node generators write the declaration and the closing brace.
	 */
	public AdmSourceCodeBuilder startClassGeneration() {
		return new AdmSourceCodeBuilder(model.getPackageName(), getName());
	}

	public void completeClassGeneration(final AdmSourceCodeBuilder codeBuilder, final File outputDir, final boolean absoluteUri) throws Exception {
		codeBuilder.write(outputDir, absoluteUri);
	}
}
