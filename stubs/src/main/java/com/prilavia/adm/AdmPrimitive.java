// Stand-in for the outside ADM host's com.prilavia.adm.AdmPrimitive (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

/**
 * A primitive field type. The names its Type gives are the ones the generated code uses for the
 * field value, its iterators (com.prilavia.lang) and, where it has one, its raw value holder.
 */
public class AdmPrimitive extends AdmType {

	public enum Type {
		Byte("byte", "java.lang.Byte", "Byte", null),
		Short("short", "java.lang.Short", "Short", null),
		Integer("int", "java.lang.Integer", "Int", null),
		Long("long", "java.lang.Long", "Long", null),
		Float("float", "java.lang.Float", "Float", null),
		Double("double", "java.lang.Double", "Double", null),
		Boolean("boolean", "java.lang.Boolean", "Boolean", null),
		Char("char", "java.lang.Character", "Char", null),
		String("String", "java.lang.String", "String", null),
		Date("%{java.util.Date}", "java.util.Date", "Date", null),
		Currency("%{java.util.Currency}", "java.util.Currency", null, "com.prilavia.lang.XCurrency"),
		UUID("%{com.eaio.uuid.UUID}", "com.eaio.uuid.UUID", null, null);

		private final java.lang.String primitiveTypeName;
		private final java.lang.String javaTypeName;
		private final java.lang.String iteratorKind;
		private final java.lang.String rawValueType;

		/**
		 * @param iteratorKind the X in XIterator and XArrayIterator, or null where the generic
		 *            XIterator&lt;T&gt; and XArrayIterator&lt;T&gt; serve
		 */
		Type(final java.lang.String primitiveTypeName, final java.lang.String javaTypeName, final java.lang.String iteratorKind, final java.lang.String rawValueType) {
			this.primitiveTypeName = primitiveTypeName;
			this.javaTypeName = javaTypeName;
			this.iteratorKind = iteratorKind;
			this.rawValueType = rawValueType;
		}

		public java.lang.String getJavaTypeName() {
			return javaTypeName;
		}

		/**
		 * The boxed type: a java.lang name stays simple, any other becomes a placeholder.
		 */
		public java.lang.String getTemplatedJavaTypeName() {
			return javaTypeName.startsWith("java.lang.") ? javaTypeName.substring(10) : "%{" + javaTypeName + "}";
		}

		public java.lang.String getTemplatedPrimitiveTypeName() {
			return primitiveTypeName;
		}

		public boolean hasRawValue() {
			return rawValueType != null;
		}

		public java.lang.String getRawValueType() {
			return rawValueType;
		}

		public java.lang.String getRawValueTypeImpl() {
			return rawValueType + "Impl";
		}

		public java.lang.String getTemplatedXIteratorType() {
			return iteratorKind != null ? "%{com.prilavia.lang.X" + iteratorKind + "Iterator}" : "%{com.prilavia.lang.XIterator}<" + getTemplatedJavaTypeName() + ">";
		}

		/**
		 * The iterator type of getters, which iterate without garbage.
		 */
		public java.lang.String getTemplatedZGXIteratorType() {
			return getTemplatedXIteratorType();
		}

		public java.lang.String getTemplatedXArrayIteratorType() {
			return "%{" + getXArrayIteratorTypeRaw() + "}" + (iteratorKind != null ? "" : "<" + getTemplatedJavaTypeName() + ">");
		}

		public java.lang.String getXArrayIteratorType() {
			return getXArrayIteratorTypeRaw() + (iteratorKind != null ? "" : "<" + javaTypeName + ">");
		}

		public java.lang.String getXArrayIteratorTypeRaw() {
			return "com.prilavia.lang.X" + (iteratorKind != null ? iteratorKind : "") + "ArrayIterator";
		}
	}

	private final Type type;

	public AdmPrimitive(final Type type) {
		super(type.name());
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String getJavaTypeName() {
		return type.getJavaTypeName();
	}

	@Override
	public String getTemplatedJavaTypeName() {
		return type.getTemplatedJavaTypeName();
	}

	@Override
	public String getTemplatedPrimitiveTypeName() {
		return type.getTemplatedPrimitiveTypeName();
	}
}
