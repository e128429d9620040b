// Stand-in for the outside ADM host's com.prilavia.adm.AdmEntity (no registry serves it): only the members the plug-ins call, plus addField to build a model.
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An entity: embedded entities are values inside other entities, the others are store objects and
 * roots head an object graph.
 */
public class AdmEntity extends AdmFactoryType {

	private final boolean embedded;
	private final boolean root;
	private final List<AdmField> fields = new ArrayList<AdmField>();

	public AdmEntity(final AdmFactory factory, final String name, final boolean embedded, final boolean root) {
		super(factory, name);
		this.embedded = embedded;
		this.root = root;
	}

	/**
	 * Adds a field; ids count from 1 and bitmask indexes from 0 in the order fields are added.
	 */
	public AdmField addField(final String name, final AdmType type) {
		final AdmField field = new AdmField(name, type, fields.size() + 1, fields.size());
		fields.add(field);
		return field;
	}

	List<AdmField> getFields() {
		return fields;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public boolean isRoot() {
		return root;
	}

	public boolean isMessage() {
		return this instanceof AdmMessage;
	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPojoShadow() {
		return false;
	}

	/**
	 * True when a field holds a child node: a collection or a non-embedded entity.
	 */
	public boolean containsChildren() {
		for (final AdmField field : fields) {
			if (holdsChild(field)) {
				return true;
			}
		}
		return false;
	}

	static boolean holdsChild(final AdmField field) {
		return field.getType() instanceof AdmCollection || (field.getType() instanceof AdmEntity && !((AdmEntity)field.getType()).isEmbedded());
	}

	/**
	 * The collections of the model that hold this entity.
	 */
	public Set<AdmCollection> containedInSet() {
		final Set<AdmCollection> collections = new LinkedHashSet<AdmCollection>();
		for (final AdmCollection collection : model.getCollections()) {
			if (collection.getContains() == this) {
				collections.add(collection);
			}
		}
		return collections;
	}

	public boolean getGenerateDeprecatedAccessors() {
		return false;
	}

	public boolean getGenerateEmbeddedEntityInterfaces() {
		return false;
	}

	public String getQualifiedName(final AdmModel model) {
		return model.getName() + ":" + getFullName();
	}
}
