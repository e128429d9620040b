// Stand-in for the outside ADM host's com.prilavia.adm.AdmModel (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.List;

/**
 * A model: its factories, enumerations, collections, messages and entities, generated into one
 * package. Factories and types register themselves when they are built.
 */
public class AdmModel {

	private final String name;
	private final String packageName;
	private final List<AdmFactory> factories = new ArrayList<AdmFactory>();
	private final List<AdmEnumeration> enumerations = new ArrayList<AdmEnumeration>();
	private final List<AdmCollection> collections = new ArrayList<AdmCollection>();
	private final List<AdmMessage> messages = new ArrayList<AdmMessage>();
	private final List<AdmEntity> entities = new ArrayList<AdmEntity>();

	public AdmModel(final String name, final String packageName) {
		this.name = name;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	void add(final AdmFactory factory) {
		factories.add(factory);
	}

	void add(final AdmEnumeration enumeration) {
		enumerations.add(enumeration);
	}

	void add(final AdmFactoryType type) {
		if (type instanceof AdmCollection) {
			collections.add((AdmCollection)type);
		}
		else if (type instanceof AdmMessage) {
			messages.add((AdmMessage)type);
		}
		else {
			entities.add((AdmEntity)type);
		}
	}

	public List<AdmFactory> getFactories() {
		return factories;
	}

	public List<AdmEnumeration> getEnumerations() {
		return enumerations;
	}

	public List<AdmCollection> getCollections() {
		return collections;
	}

	public List<AdmMessage> getMessages() {
		return messages;
	}

	/**
	 * The entities that are not messages.
	 */
	public List<AdmEntity> getEntities() {
		return entities;
	}
}
