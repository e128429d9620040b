// Stand-in for the outside ADM host's com.prilavia.adm.AdmGenerator (no registry serves it): the base
// class of the node generators, with only the helpers the plug-ins call. Each write* helper emits one
// small member or annotation computed from its arguments.
package com.prilavia.adm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public abstract class AdmGenerator {

	protected AdmGenerator() {
	}

	/**
	 * Adds the imports that the bare type names of a field's generated code need.
	 */
	protected void appendFieldImport(final AdmEntity container, final AdmField field, final boolean forInterface, final TreeSet<String> imports) {
		AdmType type = field.getType();
		if (type instanceof AdmPrimitiveArray) {
			type = new AdmPrimitive(((AdmPrimitiveArray)type).getType());
		}
		if (type instanceof AdmPrimitive && !type.getJavaTypeName().startsWith("java.lang.")) {
			imports.add(type.getJavaTypeName());
		}
	}

	// ----- names -----

	public static String toFirstLetterLowercase(final String s) {
		return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	private static String capitalized(final AdmField field) {
		return Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
	}

	public static String fieldValueVarName(final AdmField field) {
		return "_" + field.getName();
	}

	public static String fieldFidVarName(final AdmField field) {
		return "FID_" + field.getName().toUpperCase();
	}

	public static String fieldIdxFieldVarName(final AdmField field) {
		return "IDX_" + field.getName().toUpperCase();
	}

	public static String fieldSetterMethodName(final AdmField field) {
		return "set" + capitalized(field);
	}

	public static String fieldGetterMethodName(final AdmField field) {
		return "get" + capitalized(field);
	}

	public static String fieldClearerMethodName(final AdmField field) {
		return "clear" + capitalized(field);
	}

	public static String fieldSetterFromMethodName(final AdmField field) {
		return "set" + capitalized(field) + "From";
	}

	public static String fieldCheckerMethodName(final AdmField field) {
		return "has" + capitalized(field);
	}

	public static String fieldLenderMethodName(final AdmField field) {
		return "lend" + capitalized(field);
	}

	public static String fieldAdderMethodName(final AdmField field) {
		return "add" + capitalized(field);
	}

	public static String fieldGetterToMethodName(final AdmField field) {
		return "get" + capitalized(field) + "To";
	}

	public static String fieldGetterAsTimestampMethodName(final AdmField field) {
		return "get" + capitalized(field) + "AsTimestamp";
	}

	public static String fieldGetterUnsafeMethodName(final AdmField field) {
		return "get" + capitalized(field) + "Unsafe";
	}

	public static String fieldTakerMethodName(final AdmField field) {
		return "take" + capitalized(field);
	}

	public static String fieldSetterAsTimestampMethodName(final AdmField field) {
		return "set" + capitalized(field) + "AsTimestamp";
	}

	public static String fieldCopyFactoryMethodName(final AdmField field) {
		return "get" + capitalized(field) + "Copy";
	}

	/**
	 * Accessors of a final class are final too.
	 */
	public static String fieldAccessorFinalModifier(final AdmEntity entity) {
		return entity.isFinal() ? "final " : "";
	}

	/**
	 * The interface a type implements: I&lt;Name&gt; in the model's package.
	 */
	public static String interfaceTemplatedTypeName(final AdmFactoryType type) {
		return "%{" + type.getModel().getPackageName() + ".I" + type.getName() + "}";
	}

	// ----- model helpers -----

	/**
	 * The first field of the collection's entity whose type is the key type, or null.
	 */
	public static AdmField keyFieldFor(final AdmCollection collection) {
		final AdmType keyType = collection.getKeyType();
		for (final AdmField field : collection.getContains().getFields()) {
			final AdmType type = field.getType();
			if (type == keyType || (type instanceof AdmPrimitive && keyType instanceof AdmPrimitive && ((AdmPrimitive)type).getType() == ((AdmPrimitive)keyType).getType())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The entity's fields in bitmask index order.
	 */
	public static List<AdmField> prepareFieldList(final AdmEntity entity) {
		final List<AdmField> fields = new ArrayList<AdmField>(entity.getFields());
		fields.sort(Comparator.comparingInt(AdmField::getIndex));
		return fields;
	}

	/**
	 * Counts the deprecated fields, and with countFieldTypes the fields of a deprecated type, and
	 * with countElementTypes those of an array of a deprecated type.
	 */
	public static int getDeprecatedFieldCount(final AdmType type, final List<AdmField> fields, final boolean countFieldTypes, final boolean countElementTypes) {
		int count = 0;
		for (final AdmField field : fields) {
			final AdmType fieldType = field.getType();
			if (field.isDeprecated()
					|| (countFieldTypes && fieldType.isDeprecated())
					|| (countElementTypes && fieldType instanceof AdmEntityArray && ((AdmEntityArray)fieldType).getType().isDeprecated())
					|| (countElementTypes && fieldType instanceof AdmEnumerationArray && ((AdmEnumerationArray)fieldType).getType().isDeprecated())) {
				count++;
			}
		}
		return count;
	}

	// ----- annotations -----

	public static void writeAdmGeneratedAnnotations(final Class<?> generatorClass, final String generatorName, final AdmModel model, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("@%{javax.annotation.processing.Generated}(value = \"" + generatorClass.getName() + "\", comments = \"" + generatorName + " encoding of model " + model.getName() + "\")");
	}

	public static void writeFactoryTypeInfoAnnotation(final AdmFactoryType type, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("@%{com.prilavia.adm.runtime.AdmFactoryTypeInfo}(factory = " + type.getFactory().getName() + ".class, type = " + type.getFactory().getName() + ".ID_" + type.getName() + ")");
	}

	public static void writeJsonPropertyOrderAnnotation(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		final List<String> names = new ArrayList<String>();
		for (final AdmField field : fields) {
			names.add("\"" + field.getJsonName() + "\"");
		}
		cb.last().appendln("@%{com.fasterxml.jackson.annotation.JsonPropertyOrder}({" + String.join(", ", names) + "})");
	}

	public static void writeSuppressDeprecationWarnings(final String indent, final AdmEntity container, final AdmType fieldType, final AdmSourceCodeBuilder cb) {
		if (fieldType.isDeprecated() && !container.isDeprecated()) {
			cb.last().appendln(indent + "@SuppressWarnings(\"deprecation\")");
		}
	}

	protected void writeDeprecationComment(final String indent, final AdmField field, final AdmSourceCodeBuilder cb) {
		if (field.isDeprecated()) {
			cb.last().appendln(indent + "/** @deprecated field '" + field.getName() + "' is deprecated in the model */");
			cb.last().appendln(indent + "@Deprecated");
		}
	}

	protected void writeJsonSetterAnnotations(final AdmField field, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonProperty}(\"" + field.getJsonName() + "\")");
	}

	protected void writeJsonGetterAnnotations(final AdmField field, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonProperty}(\"" + field.getJsonName() + "\")");
		cb.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonInclude}(%{com.fasterxml.jackson.annotation.JsonInclude}.Include.NON_NULL)");
	}

	/**
	 * Javadoc of the class; the imports its fields' code needs are gathered here too.
	 */
	protected void writeJavadocTypeComment(final String indent, final AdmEntity entity, final AdmSourceCodeBuilder cb) {
		for (final AdmField field : entity.getFields()) {
			appendFieldImport(entity, field, false, cb.imports);
		}
		cb.last().appendln(indent + "/**");
		cb.last().appendln(indent + " * " + (entity.isMessage() ? "Message" : entity.isEmbedded() ? "Embedded entity" : "Entity") + " '" + entity.getName() + "' of model '" + entity.getModel().getName() + "'.");
		cb.last().appendln(indent + " */");
	}

	// ----- members -----

	/**
	 * A static accessor of the field's id.
	 */
	public static void writeFieldIdMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder cb) {
		cb.last().appendln();
		cb.last().appendln("    final public static int " + fieldGetterMethodName(field) + "FieldId() {");
		cb.last().appendln("        return " + field.getId() + ";");
		cb.last().appendln("    }");
	}

	/**
	 * A with&lt;Field&gt; setter returning this, for chained calls.
	 */
	public static void writeFieldFluentMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder cb) {
		cb.last().appendln();
		cb.last().appendln("    " + fieldAccessorFinalModifier(entity) + "public " + entity.getTemplatedJavaTypeName() + " with" + fieldSetterMethodName(field).substring(3) + "(final " + field.getType().getTemplatedPrimitiveTypeName() + " val) {");
		cb.last().appendln("        " + fieldSetterMethodName(field) + "(val);");
		cb.last().appendln("        return this;");
		cb.last().appendln("    }");
	}

	/**
	 * A getter of the value as an Optional, empty when the field is not set.
	 */
	public static void writeOptionalGetterMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder cb) {
		final AdmType type = field.getType();
		cb.last().appendln();
		cb.last().appendln("    " + fieldAccessorFinalModifier(entity) + "public %{java.util.Optional}<" + type.getTemplatedJavaTypeName() + "> " + fieldGetterMethodName(field) + "Optional() {");
		if (type instanceof AdmPrimitive) {
			cb.last().appendln("        return " + fieldCheckerMethodName(field) + "() ? %{java.util.Optional}.of(" + fieldGetterMethodName(field) + "()) : %{java.util.Optional}.empty();");
		}
		else {
			cb.last().appendln("        return %{java.util.Optional}.ofNullable(" + fieldGetterMethodName(field) + "());");
		}
		cb.last().appendln("    }");
	}

	/**
	 * A constant per collection that holds the entity, naming that collection's type id.
	 */
	public static void writeContainedEntityCollectionElementMethods(final AdmEntity entity, final AdmSourceCodeBuilder cb) {
		for (final AdmCollection collection : entity.containedInSet()) {
			cb.last().appendln("    final public static short CONTAINED_IN_" + collection.getName().toUpperCase() + " = " + collection.getFactory().getName() + ".ID_" + collection.getName() + ";");
		}
	}

	protected void writeReadOnlyFieldDeclaration(final AdmEntity entity, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    private boolean readOnly;");
	}

	protected void writeReadOnlyValidator(final AdmEntity entity, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("        if (readOnly) {throw new IllegalStateException(\"'" + entity.getName() + "' is read only\");}");
	}

	/**
	 * isReadOnly and setReadOnly, which passes the flag on to embedded entity values.
	 */
	protected void writeReadOnlyGetterSetterMethods(final AdmScopedType type, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		cb.last().appendln("    final public boolean isReadOnly() {");
		cb.last().appendln("        return readOnly;");
		cb.last().appendln("    }");
		cb.last().appendln("    final public void setReadOnly(final boolean val) {");
		cb.last().appendln("        readOnly = val;");
		for (final AdmField field : fields) {
			if (field.getType() instanceof AdmEntity && ((AdmEntity)field.getType()).isEmbedded()) {
				cb.last().appendln("        if (" + fieldValueVarName(field) + " != null) " + fieldValueVarName(field) + ".setReadOnly(val);");
			}
		}
		cb.last().appendln("    }");
	}

	protected void writeFieldBitmaskDeclaration(final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    private long[] _fieldBitmask;");
	}

	/**
	 * Allocates one bitmask word per 64 field indexes.
	 */
	protected void writeFieldBitmaskInitializer(final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		int maxIndex = 0;
		for (final AdmField field : fields) {
			maxIndex = Math.max(maxIndex, field.getIndex());
		}
		cb.last().appendln("        _fieldBitmask = new long[" + ((maxIndex >> 6) + 1) + "];");
	}

	protected void writeFieldFidDeclarations(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		for (final AdmField field : fields) {
			cb.last().appendln("    final public static int " + fieldFidVarName(field) + " = " + field.getId() + ";");
		}
	}

	protected void writeIndexFieldDeclarations(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		for (final AdmField field : fields) {
			cb.last().appendln("    final public static int " + fieldIdxFieldVarName(field) + " = " + field.getIndex() + ";");
		}
	}

	protected void writeIndexFieldsGetter(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		final List<String> indexes = new ArrayList<String>();
		for (final AdmField field : fields) {
			indexes.add(String.valueOf(field.getIndex()));
		}
		cb.last().appendln();
		cb.last().appendln("    final public static int[] getIndexFields() {");
		cb.last().appendln("        return new int[] {" + String.join(", ", indexes) + "};");
		cb.last().appendln("    }");
	}

	protected void writeRogMessageReflectorFieldDeclarations(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		final List<String> names = new ArrayList<String>();
		for (final AdmField field : fields) {
			names.add("\"" + field.getName() + "\"");
		}
		cb.last().appendln("    final private static String[] FIELD_NAMES = {" + String.join(", ", names) + "};");
	}

	/**
	 * Field names and values by name, for reflection over a message.
	 */
	protected void writeRogMessageReflectorMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    final public String[] getFieldNames() {");
		cb.last().appendln("        return FIELD_NAMES.clone();");
		cb.last().appendln("    }");
		cb.last().appendln("    final public Object getFieldValue(final String name) {");
		cb.last().appendln("        switch (name) {");
		for (final AdmField field : fields) {
			cb.last().appendln("            case \"" + field.getName() + "\": return " + fieldGetterMethodName(field) + "();");
		}
		cb.last().appendln("            default: throw new IllegalArgumentException(\"no field '\" + name + \"' in " + entity.getName() + "\");");
		cb.last().appendln("        }");
		cb.last().appendln("    }");
	}

	/**
	 * The type ids of the fields that hold child nodes.
	 */
	protected void writeOverridenRogContainerNodeMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		final List<String> ids = new ArrayList<String>();
		for (final AdmField field : fields) {
			if (AdmEntity.holdsChild(field)) {
				ids.add(String.valueOf(field.getId()));
			}
		}
		cb.last().appendln("    final public int[] getChildFieldIds() {");
		cb.last().appendln("        return new int[] {" + String.join(", ", ids) + "};");
		cb.last().appendln("    }");
	}

	protected void writeImplementedIRogPojoShadowNodeMethods(final AdmEntity entity, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    final public String getPojoTypeName() {");
		cb.last().appendln("        return \"" + entity.getFullName() + "\";");
		cb.last().appendln("    }");
	}

	protected void writeCloneMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    @Override");
		cb.last().appendln("    final public " + entity.getTemplatedJavaTypeName() + " clone() {");
		cb.last().appendln("        return copy();");
		cb.last().appendln("    }");
	}

	/**
	 * validate() passes on to the embedded entity values.
	 */
	protected void writeValidatorMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		cb.last().appendln();
		cb.last().appendln("    final public void validate() {");
		for (final AdmField field : fields) {
			if (field.getType() instanceof AdmEntity && ((AdmEntity)field.getType()).isEmbedded()) {
				cb.last().appendln("        if (" + fieldGetterMethodName(field) + "() != null) " + fieldGetterMethodName(field) + "().validate();");
			}
		}
		cb.last().appendln("    }");
	}

	protected void writeVisitFieldsMethod(final List<AdmField> fields, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    final public void visitFields(final %{java.util.function.BiConsumer}<String, Object> visitor) {");
		for (final AdmField field : fields) {
			cb.last().appendln("        visitor.accept(\"" + field.getName() + "\", " + fieldGetterMethodName(field) + "());");
		}
		cb.last().appendln("    }");
	}

	protected void writeToJsonStringMethod(final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    final public String toJsonString() {");
		cb.last().appendln("        return serializeToJson();");
		cb.last().appendln("    }");
	}

	/**
	 * toString of the fields' values, after the base class's text where withSuper is set.
	 */
	protected void writeToStringMethod(final List<AdmField> fields, final boolean withSuper, final AdmSourceCodeBuilder cb) {
		cb.last().appendln("    @Override");
		cb.last().appendln("    final public String toString() {");
		cb.last().appendln("        final StringBuilder sb = new StringBuilder(" + (withSuper ? "super.toString()" : "") + ");");
		for (final AdmField field : fields) {
			if (field.getType() instanceof AdmCollection) {
				continue;
			}
			final String value = fieldGetterMethodName(field) + "()";
			cb.last().appendln("        sb.append(\" " + field.getName() + "=\").append(" + (field.getType() instanceof AdmArray ? "%{java.util.Arrays}.toString(" + value + ")" : value) + ");");
		}
		cb.last().appendln("        return sb.toString();");
		cb.last().appendln("    }");
	}
}
