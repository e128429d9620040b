/*
 * Generates the Java source of JSON-backed node classes from model descriptions. Each
 * generateClass overload writes one whole class body into an AdmSourceCodeBuilder by calling the
 * private write helpers in a fixed order, and each helper appends its lines to codeBuilder.last(),
 * so the call order is the order of the emitted members. Entity output branches on whether the
 * entity is embedded, root, a container, transactional or a message, and per-field output branches
 * on the field's model type. Emitted accessors track presence in a per-instance _fieldBitmask long
 * array. Emitted serializers pass JSON through the factory's mapper and the message slot that
 * sync() and setMessage fill and empty.
 */
package com.prilavia.json.adm;

import com.prilavia.adm.AdmArray;
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmScopedType;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Helpers inherited from AdmGenerator, such as writeFieldBitmaskInitializer,
 * writeReadOnlyValidator and writeToStringMethod, are called unqualified; the static AdmGenerator
 * helpers supply member names and shared annotations. Qualified type names are written wrapped in
 * %{...} inside the emitted text instead of as short names, so callers of this class never manage
 * imports for those references by hand.
 */
final class JsonAdmNodeGenerator extends AdmGenerator
{
	/**
	 * Adds imports on top of the base class's set. For a primitive field whose type has a raw
	 * value form, it also adds the raw value implementation type, because the raw accessors
	 * emitted in writeUserPrimitiveFieldMethods call create(...) on that implementation class.
	 */
	@Override
	protected final void appendFieldImport(final AdmEntity container, final AdmField field, final boolean forInterface, final TreeSet<String> imports)
	{
		// The base imports are added first. The target is a TreeSet, so adding a type that is
		// already present changes nothing and the imports come out sorted whatever order they are
		// added in.
		super.appendFieldImport(container, field, forInterface, imports);

		final AdmType fieldType = field.getType();
		if(fieldType instanceof AdmPrimitive) {
			final AdmPrimitive.Type primitiveType = ((AdmPrimitive)fieldType).getType();
			if(primitiveType.hasRawValue()) {
				imports.add(primitiveType.getRawValueTypeImpl());
			}
		}
	}

	private final void writeClassDeclaration(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder)
	{
		if(collection.isDeprecated()) {
			codeBuilder.last().appendln("@Deprecated");
		}
		// The "json" argument names this generator's output flavour inside the generated-code
		// annotations, alongside the generator class and the model.
		AdmGenerator.writeAdmGeneratedAnnotations(this.getClass(), "json", collection.getModel(), codeBuilder);
		AdmGenerator.writeFactoryTypeInfoAnnotation(collection, codeBuilder);
		codeBuilder.last().append("final public class " + collection.getName() + " extends ");
		// Every case leaves an open "<" after the base class name; the next append closes it with
		// the contained entity's templated type followed by "> implements".
		switch(collection.getType()) {
			case List: codeBuilder.last().append("%{com.prilavia.rog.impl.RogList}<");break;
			case Queue: codeBuilder.last().append("%{com.prilavia.rog.impl.RogQueue}<");break;
			case ByteMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXByteMap}<");break;
			case CharMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXCharMap}<");break;
			case ShortMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXShortMap}<");break;
			case IntMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXIntMap}<");break;
			case LongMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXLongMap}<");break;
			case FloatMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXFloatMap}<");break;
			case DoubleMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXDoubleMap}<");break;
			case StringMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogStringMap}<");break;
			default: throw new IllegalStateException("unknown collection type '" + collection.getType() + "'");
		}
		codeBuilder.last().append(collection.getContains().getTemplatedJavaTypeName() + "> implements " + AdmGenerator.interfaceTemplatedTypeName(collection));
		// IRogJsonizable is appended after the collection's own interface, so every generated
		// collection class also declares that marker interface.
		codeBuilder.last().append(", %{com.prilavia.rog.IRogJsonizable}");
        codeBuilder.last().appendln(" {");
	}

	/**
	 * Emits the entity class header. Non-embedded entities extend one of three node base classes
	 * and implement their generated interface plus IRogJsonizable, with MessageReflector added for
	 * messages; embedded entities extend nothing and implement either their generated interface or
	 * only IRogValidatable. The class is final only when the entity is marked final. After the
	 * opening brace a public static zero-length EMPTY_ARRAY of the entity type is declared.
	 */
	private final void writeClassDeclaration(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder)
	{
		writeJavadocTypeComment("", entity, codeBuilder);
		AdmGenerator.writeAdmGeneratedAnnotations(this.getClass(), "json", entity.getModel(), codeBuilder);
		AdmGenerator.writeFactoryTypeInfoAnnotation(entity, codeBuilder);
		// The property-order annotation is built from the same prepared field list that the rest
		// of the generator uses, so the JSON key order follows the field order of the emitted
		// class.
		AdmGenerator.writeJsonPropertyOrderAnnotation(entity, fields, codeBuilder);
		codeBuilder.last().append((entity.isFinal() ? "final " : "") + "public class " + entity.getName());
		if(!entity.isEmbedded()) {
			// Root is checked before containsChildren, so a root entity that also holds children
			// still extends RogRootNode; only non-root entities with children get
			// RogContainerNode, and all other non-embedded entities get RogNode.
			if(entity.isRoot()) {
				codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogRootNode}");
			}
			else if(entity.containsChildren()) {
				codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogContainerNode}");
			}
			else {
				codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogNode}");
			}
			
	        codeBuilder.last().append(" implements " + AdmGenerator.interfaceTemplatedTypeName(entity)  + ", %{com.prilavia.rog.IRogJsonizable}");
	        
	        // Only messages implement MessageReflector; the matching constructor code registers
	        // the instance as its own reflector after any JSON has been parsed.
	        if(entity.isMessage()) {
	        	codeBuilder.last().append(", %{com.prilavia.sma.MessageReflector}");
	        }
		}
		else if(entity.getGenerateEmbeddedEntityInterfaces()) {
			// An embedded entity with interface generation enabled implements only its generated
			// interface; IRogJsonizable is not added on this path.
			codeBuilder.last().append(" implements ");
			codeBuilder.last().append(AdmGenerator.interfaceTemplatedTypeName(entity));
		}
		else {
			// Without a generated interface the embedded class still implements IRogValidatable,
			// so the validator methods written near the end of the class satisfy a declared type.
			codeBuilder.last().append(" implements %{com.prilavia.rog.IRogValidatable}");			
		}
		codeBuilder.last().appendln(" {");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("   /**");
		codeBuilder.last().appendln("    * A preallocated empty array used to avoid garbage when returning empty arrays of this type.");
		codeBuilder.last().appendln("    */");
		// The array has length zero, so one shared static instance can be handed out to every
		// caller without any of them seeing another's elements.
		codeBuilder.last().appendln("   final public static " + entity.getTemplatedJavaTypeName() + "[] EMPTY_ARRAY = new " + entity.getTemplatedJavaTypeName() + "[0];");
	}

	/**
	 * Emits an instance initializer whose body is whatever writeFieldBitmaskInitializer produces.
	 * Java runs instance initializers after the super constructor and before the rest of the
	 * constructor body, so that code runs before the constructors' deserializeFromJson call fills
	 * fields and touches the bitmask.
	 */
	private final void writeInitializer(final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- Initializer -----");
		codeBuilder.last().appendln("    {");
		writeFieldBitmaskInitializer(fields, codeBuilder);
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    // ----- Initializer -----");
	}

	/**
	 * Emits a package-private constructor taking a UUID that passes the factory's OFID and VFID
	 * constants, the collection's ID_<Name> constant, the id and the transactional flag to the
	 * base class; a no-argument constructor delegating with a null id; and a public static
	 * create() that goes through the factory's create<Name>() rather than calling new, so outside
	 * code builds instances only through the factory.
	 */
	private final void writeConstructors(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- Constructors -----");
		codeBuilder.last().appendln("    " + collection.getName() + "(final %{com.eaio.uuid.UUID} id) {");
		codeBuilder.last().appendln("        super(" + collection.getFactory().getName() + ".OFID,");
		codeBuilder.last().appendln("              " + collection.getFactory().getName() + ".VFID,");
		codeBuilder.last().appendln("              " + collection.getFactory().getName() + ".ID_" + collection.getName() + ",");
		codeBuilder.last().appendln("              id,");
		// isTransactional() is concatenated into the text, so the emitted source holds a literal
		// true or false fixed when the code is generated, not read at run time.
		codeBuilder.last().appendln("              " + collection.isTransactional() + ");");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    " + collection.getName() + "() {");
		codeBuilder.last().appendln("        this(null);");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    public static " + collection.getName() + " create() {return " + collection.getFactory().getName() + ".create" + collection.getName() + "();}");
		codeBuilder.last().appendln("    // -----Constructors -----");

	}

	/**
	 * Emits constructors and static factories in one of three shapes. Embedded entities get a
	 * public no-argument constructor, a JSON-string constructor and static create methods that
	 * call new directly. Root entities get a grid-aware constructor and statics taking a grid;
	 * other non-embedded entities get the same without a grid. The non-embedded statics all
	 * delegate to the factory's create<Name>... methods, and createFrom(byte[]) is an alias for
	 * createFromSerializedJson(byte[]).
	 */
	private final void writeConstructors(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- Constructors -----");
		if(entity.isEmbedded()) {
			// declare some constructors for embedded entities
			codeBuilder.last().appendln("    public " + entity.getName() + "() {");
			codeBuilder.last().appendln("    }");
			// The JSON constructor is package-private and declares throws Exception; public
			// callers reach it through createFromJson and createFromSerializedJson, which convert
			// the checked exception.
			codeBuilder.last().appendln("    " + entity.getName() + "(final String json) throws Exception {");
			codeBuilder.last().appendln("        if (json != null) {");
			// With non-null json, Jackson's withValueToUpdate fills this existing instance in
			// place instead of constructing a new one; a null json leaves every field unset and
			// every bitmask bit clear.
			codeBuilder.last().appendln("            " + entity.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(json);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			// @JsonCreator marks create() as the factory Jackson calls when it must instantiate
			// this embedded type itself, for example when it appears as a nested field value in a
			// parent's JSON.
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonCreator}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " create() {return new " + entity.getName() + "();}");
            // Converts the constructor's checked Exception into an unchecked one: a
            // RuntimeException is rethrown as it is, anything else is wrapped in a new
            // RuntimeException, so callers need no throws clause.
            codeBuilder.last().appendln("    public static " + entity.getName() + " createFromJson(final String json) {");
            codeBuilder.last().appendln("        try {");
            codeBuilder.last().appendln("            return new " + entity.getName() + "(json);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        catch (Exception e) {");
            codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
            codeBuilder.last().appendln("                throw (RuntimeException)e;");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("            else {");
            codeBuilder.last().appendln("                throw new RuntimeException(e);");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + entity.getName() + " createFromSerializedJson(final %{java.nio.ByteBuffer} serializedJson) {");
            codeBuilder.last().appendln("        try {");
            // The buffer is copied into a Protocol Buffers ByteString and decoded as UTF-8 text
            // before parsing, so the JSON constructor always receives a String whatever the input
            // form.
            codeBuilder.last().appendln("            return new " + entity.getName() + "(com.google.protobuf.ByteString.copyFrom(serializedJson).toStringUtf8());");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        catch (Exception e) {");
            codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
            codeBuilder.last().appendln("                throw (RuntimeException)e;");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("            else {");
            codeBuilder.last().appendln("                throw new RuntimeException(e);");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + entity.getName() + " createFromSerializedJson(final byte[] serializedJson) {");
            codeBuilder.last().appendln("        try {");
            // The byte-array variant follows the same path as the ByteBuffer one: copy into a
            // ByteString, decode UTF-8, parse into a new instance, with the same exception
            // conversion.
            codeBuilder.last().appendln("            return new " + entity.getName() + "(com.google.protobuf.ByteString.copyFrom(serializedJson).toStringUtf8());");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        catch (Exception e) {");
            codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
            codeBuilder.last().appendln("                throw (RuntimeException)e;");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("            else {");
            codeBuilder.last().appendln("                throw new RuntimeException(e);");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			// createFrom(byte[]) only forwards to createFromSerializedJson(byte[]); both names
			// resolve to the same parsing path.
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFrom(final byte[] serializedJson) {return createFromSerializedJson(serializedJson);}");
		}
		else if(entity.isRoot()) {
			codeBuilder.last().appendln("    " + entity.getName() + "() throws Exception {");
			// The no-argument root constructor delegates with grid -1 and null id and json, so it
			// builds an empty node and parses nothing.
			codeBuilder.last().appendln("        this(-1, null, null);");
			codeBuilder.last().appendln("    }");
			// The full root constructor takes the grid as well as id and json; the grid is passed
			// to the base constructor as its last argument after the transactional flag.
			codeBuilder.last().appendln("    " + entity.getName() + "(final int grid, final %{com.eaio.uuid.UUID} id, final String json) throws Exception {");
			codeBuilder.last().appendln("        super(" + entity.getFactory().getName() + ".OFID,");
			codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".VFID,");
			codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".ID_" + entity.getName() + ",");
			codeBuilder.last().appendln("              id,");
			codeBuilder.last().appendln("              " + entity.isTransactional() + ",");
			codeBuilder.last().appendln("              grid);");
			// Parsing runs only after super(...) has returned, so the node base is initialised
			// before deserializeFromJson clears and refills the fields.
			codeBuilder.last().appendln("        if (json != null) {");
			codeBuilder.last().appendln("            deserializeFromJson(json);");
			codeBuilder.last().appendln("        }");
				
			if(entity.isMessage()) {
 				// Registration happens after parsing, so the message is set as its own reflector
 				// on an instance that already holds the parsed content.
 				codeBuilder.last().appendln("        setMessageReflector(this);");
			}
			codeBuilder.last().appendln("    }");
			// Every root static factory forwards the grid, and the id or JSON, to a same-named
			// create method on the factory; this class holds no creation logic of its own for
			// roots.
			codeBuilder.last().appendln("    public static " + entity.getName() + " create(final int grid) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(grid);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " create(final int grid, final %{com.eaio.uuid.UUID} id) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(grid, id);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromRawJson(final int grid, final String json) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromRawJson(grid, json);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromJson(final int grid, final String json) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromJson(grid, json);}");
            codeBuilder.last().appendln("    public static " + entity.getName() + " createFromSerializedJson(final int grid, final %{java.nio.ByteBuffer} serializedJson) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromSerializedJson(grid, serializedJson);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromSerializedJson(final int grid, final byte[] serializedJson) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromSerializedJson(grid, serializedJson);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFrom(final int grid, final byte[] serializedJson) {return createFromSerializedJson(grid, serializedJson);}");
		}
		else {
			// Non-root, non-embedded entities get the same constructor pair as roots minus the
			// grid; the no-argument form delegates with null id and null json, so nothing is
			// parsed.
			codeBuilder.last().appendln("    " + entity.getName() + "() throws Exception {");
			codeBuilder.last().appendln("        this(null, null);");
			codeBuilder.last().appendln("    }");
			codeBuilder.last().appendln("    " + entity.getName() + "(final %{com.eaio.uuid.UUID} id, final String json) throws Exception {");
			codeBuilder.last().appendln("        super(" + entity.getFactory().getName() + ".OFID,");
			codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".VFID,");
			codeBuilder.last().appendln("              " + entity.getFactory().getName() + ".ID_" + entity.getName() + ",");
			codeBuilder.last().appendln("              id,");
			codeBuilder.last().appendln("              " + entity.isTransactional() + ");");
			codeBuilder.last().appendln("        if (json != null) {");
			codeBuilder.last().appendln("            deserializeFromJson(json);");
			codeBuilder.last().appendln("        }");
			if(entity.isMessage()) {
 				codeBuilder.last().appendln("        setMessageReflector(this);");
			}
			codeBuilder.last().appendln("    }");
			// These statics mirror the root ones without a grid argument and likewise forward to
			// the factory's create<Name>... methods.
			codeBuilder.last().appendln("    public static " + entity.getName() + " create() {return " + entity.getFactory().getName() + ".create" + entity.getName() + "();}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " create(final %{com.eaio.uuid.UUID} id) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "(id);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromRawJson(final String json) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromRawJson(json);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromJson(final String json) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromJson(json);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromSerializedJson(final %{java.nio.ByteBuffer} serializedJson) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromSerializedJson(serializedJson);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFromSerializedJson(final byte[] serializedJson) {return " + entity.getFactory().getName() + ".create" + entity.getName() + "FromSerializedJson(serializedJson);}");
			codeBuilder.last().appendln("    public static " + entity.getName() + " createFrom(final byte[] serializedJson) {return createFromSerializedJson(serializedJson);}");
		}
		codeBuilder.last().appendln("    // -----Constructors -----");
	}

	/**
	 * Emits clearContent(), which resets each listed field in list order. Collection fields and
	 * non-embedded entity fields are skipped entirely, so child nodes survive a clear. An embedded
	 * entity field first has its own content cleared and is then cleared itself; for an entity
	 * array each non-null element is cleared before the array is dropped. All remaining fields
	 * just call their clearer, which also turns off the field's bitmask bit.
	 */
	final void writeClearContentMethod(final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public void clearContent() {");
		for (final Iterator<AdmField> fieldIterator = fields.iterator() ; fieldIterator.hasNext() ;) {
			final AdmField field = fieldIterator.next();
			final AdmType fieldType = field.getType();

			// && binds tighter than ||, so this reads as: a collection, or an entity that is not
			// embedded. Both kinds skip the clearer call that ends each loop pass.
			if ((fieldType instanceof AdmCollection) || fieldType instanceof AdmEntity && !((AdmEntity)fieldType).isEmbedded()) {
				continue;
			}

			if(fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
				// clear content of all entity fields
				codeBuilder.last().appendln("        if (" + AdmGenerator.fieldGetterMethodName(field) + "() != null) {");
				codeBuilder.last().appendln("            " + AdmGenerator.fieldGetterMethodName(field) + "().clearContent();");
				codeBuilder.last().appendln("        }");
			}
			else if(fieldType instanceof AdmEntityArray) {
				// clear content of all array entity field items
				codeBuilder.last().appendln("        if (" + AdmGenerator.fieldGetterMethodName(field) + "() != null) {");
				// The loop variable takes the array's element type; null slots are skipped by the
				// emitted null check, so an array with gaps clears without a NullPointerException.
				codeBuilder.last().appendln("            for (" + ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName() + " v : "+ AdmGenerator.fieldGetterMethodName(field) + "()) {");
				codeBuilder.last().appendln("                if (v != null) {");
				codeBuilder.last().appendln("                    v.clearContent();");
				codeBuilder.last().appendln("                }");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("        }");
			}	
			// clear field value
			codeBuilder.last().appendln("        " + AdmGenerator.fieldClearerMethodName(field) + "();");
		}
		codeBuilder.last().appendln("    }");
	}

	/**
	 * JSON nodes have no protobuf form: the emitted serializeToProtobuf throws
	 * UnsupportedOperationException on every call.
	 */
	private final void writeSerializeToProtobufMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public com.google.protobuf.Message serializeToProtobuf() {");
		codeBuilder.last().appendln("        throw new UnsupportedOperationException();");
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Emits serializeToRawJson. sync() stores the current JSON text as the message, which is then
	 * read back and returned; the finally resets the message to null with the JSON encoding type,
	 * so the text is not kept on the node after the call, including when sync throws.
	 */
	private final void writeSerializeToRawJsonMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public String serializeToRawJson() {");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            sync();");
		codeBuilder.last().appendln("            return (String)getMessage(); ");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * For these classes the plain and raw JSON forms are the same: serializeToJson only forwards
	 * to serializeToRawJson.
	 */
	private final void writeSerializeToJsonMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public String serializeToJson() {");
		codeBuilder.last().appendln("        return serializeToRawJson(); ");
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Like serializeToProtobuf, the emitted deserializeFromProtobuf throws
	 * UnsupportedOperationException without reading the message.
	 */
	private final void writeDeserializeFromProtobufMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromProtobuf(final com.google.protobuf.Message message) {");
		codeBuilder.last().appendln("        throw new UnsupportedOperationException();");
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * For collections the emitted method returns this without reading the json. For entities it
	 * clears content first, so fields missing from the input end unset instead of keeping old
	 * values, lets the factory mapper update this instance in place, clears the stored message and
	 * returns this. Any failure, checked or unchecked, is wrapped in a new RuntimeException.
	 */
	private final void writeDeserializeFromRawJsonMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromRawJson(final String json) {");
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return this;");
		}
		else {
			codeBuilder.last().appendln("        try {");
			codeBuilder.last().appendln("            clearContent();");
			codeBuilder.last().appendln("            " + type.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(json);");
			// After a successful parse the stored message is reset to null, so a later read of the
			// message cannot return text from before this update.
			codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
			codeBuilder.last().appendln("            return this;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        catch (Exception e) {");
			codeBuilder.last().appendln("            throw new RuntimeException(e);");
			codeBuilder.last().appendln("        }");
		}
		codeBuilder.last().appendln("    }");
	}
	/**
	 * deserializeFromJson only forwards to deserializeFromRawJson, matching the serializer pair
	 * where the plain form forwards to the raw one.
	 */
	private final void writeDeserializeFromJsonMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromJson(final String json) {");
		codeBuilder.last().appendln("        return deserializeFromRawJson(json);");
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Writes the six IRogNode methods between marker comments in fixed order: the three
	 * serializers (protobuf, raw JSON, JSON) and then the three deserializers in the same order.
	 */
	private final void writeImplementedIRogNodeMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- IRogNode methods -----");
		writeSerializeToProtobufMethod(type, codeBuilder);
		writeSerializeToRawJsonMethod(type, codeBuilder);
		writeSerializeToJsonMethod(type, codeBuilder);
		writeDeserializeFromProtobufMethod(type, codeBuilder);
		writeDeserializeFromRawJsonMethod(type, codeBuilder);
		writeDeserializeFromJsonMethod(type, codeBuilder);
		codeBuilder.last().appendln("    // ----- IRogNode methods -----");
	}

	/**
	 * Wraps the inherited writeReadOnlyGetterSetterMethods in marker comments; embedded entities
	 * call that same helper directly from generateClass without the markers.
	 */
	private final void writeOverridenRogNodeMethods(final AdmScopedType type, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    // ----- RogNode methods -----");
		writeReadOnlyGetterSetterMethods(type, fields, codeBuilder);
		codeBuilder.last().appendln("    // ----- RogNode methods -----");
	}
	
	/**
	 * Emits every member for one primitive-typed field: the private backing variable, a
	 * Jackson-annotated setter and getter, fluent and optional methods from AdmGenerator,
	 * timestamp accessors for Date, XString accessors for String, raw-value accessors when the
	 * type has a raw form, a clearer and an is-set checker. Presence is tracked in _fieldBitmask
	 * at word index>>6, bit index&63; for example field index 70 uses word 1, bit 6, mask 1L<<6.
	 */
	private final void writeUserPrimitiveFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmPrimitive fieldType = (AdmPrimitive)field.getType();
		final AdmPrimitive.Type primitiveType = fieldType.getType();
		
		final String javaPrimitive = fieldType.getTemplatedPrimitiveTypeName();
		// hasInterface decides whether @Override is written on the extra accessors: true for
		// non-embedded entities and for embedded ones with interface generation, and false for any
		// field whose name starts with xRog. The plain setter and getter here never carry
		// @Override.
		final boolean hasInterface = (!entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces())
				&& !field.getName().startsWith("xRog");
			

		// declare internal variable
		codeBuilder.last().appendln("    private " + javaPrimitive + " " + AdmGenerator.fieldValueVarName(field) + ";");

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		// setter
		codeBuilder.last().appendln();
		// The deprecation comment helper is called with a four-space indent before each emitted
		// member, so each accessor of a deprecated field is marked on its own.
		writeDeprecationComment("    ", field, codeBuilder);
		// The setter and the getter both carry @JsonProperty with the field's JSON name, which is
		// how the mapper reads and writes this field during sync and deserialization.
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonProperty}(\"" + field.getJsonName() +  "\")");
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + javaPrimitive + " val) {");
		// writeReadOnlyValidator's output goes first in the setter body, ahead of change
		// recording, assignment and bitmask updates.
		writeReadOnlyValidator(entity, codeBuilder);
		// setter impl - field update
		if(!entity.isEmbedded() && entity.isTransactional()) {
			// Only transactional non-embedded entities record changes. The old value is read
			// through the getter and recordFieldUpdate gets the field index, old and new value,
			// but only when they differ. String and Date compare with equals and handle null, so
			// setting "a" over an equal "a" records nothing; all other types, Currency and UUID
			// included, compare with !=.
			codeBuilder.last().appendln("       final " + javaPrimitive + " old = "+ AdmGenerator.fieldGetterMethodName(field) + "();");
	   		if((primitiveType == AdmPrimitive.Type.String) || (primitiveType == AdmPrimitive.Type.Date)) {
	   	   	    codeBuilder.last().appendln("        if ((val == null && val != old) || (val != null && !val.equals(old))) {");
			} 
	   		else {
	   	   	    codeBuilder.last().appendln("        if (val != old) {");
			}
			codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldIdxFieldVarName(field) + ", old, val);");
			codeBuilder.last().appendln("        }");
		}
		// setter impl - value assignment
		codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = val;");
		// setter impl - field mask
		switch(primitiveType) {
			// Value primitives always turn the bit on, even when set to 0 or false, so a stored 0
			// still reads as set; only the clearer turns it off.
			case Byte:
			case Short:
			case Integer:
			case Long:
			case Float:
			case Double:
			case Boolean:
			case Char:
				codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
				break;
			
			case String:
			case Date:
			case Currency:
			case UUID:
				// Reference-typed values turn the bit on for non-null and off for null, so passing
				// null to the setter leaves the field reading as unset, just as the clearer does.
				codeBuilder.last().appendln("        if (val != null) {");
				codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
				codeBuilder.last().appendln("        }");
				break;
			
			// The default case writes no bitmask code, so a primitive kind outside these twelve
			// cases would be stored but never reported as set.
			default: break;
		}
		codeBuilder.last().appendln("    }");
		// Fluent methods are written right after the setter; what they contain comes from
		// AdmGenerator.writeFieldFluentMethods.
		AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
		
		// getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonProperty}(\"" + field.getJsonName() + "\")");
		// NON_NULL keeps null values out of the mapper's output, so unset String, Date, Currency
		// and UUID fields are omitted from the JSON rather than written as null.
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonInclude}(value=%{com.fasterxml.jackson.annotation.JsonInclude}.Include.NON_NULL)");
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
		codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + ";");
		codeBuilder.last().appendln("    }");

		// timestamp-related methods
		if(primitiveType == AdmPrimitive.Type.Date) {
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			// The timestamp setter maps any negative millisecond value to null, so -1 clears the
			// value and its bit while 0 stores the epoch date. The same read-only check as the
			// main setter is emitted first.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterAsTimestampMethodName(field) + "(final long val) {");
			writeReadOnlyValidator(entity, codeBuilder);
			codeBuilder.last().appendln("        final Date valAsDate = val >= 0l ? new Date(val) : null;");
			if(!entity.isEmbedded() && entity.isTransactional()) {
				codeBuilder.last().appendln("        final long old = "+ AdmGenerator.fieldGetterAsTimestampMethodName(field) + "();");
				codeBuilder.last().appendln("        if (val != old) {");
				// The transactional compare uses the long timestamps, where the getter reports -1
				// for null; recordFieldUpdate then receives Date objects rebuilt from both values,
				// so the recorded update carries dates and not raw longs.
				codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldIdxFieldVarName(field) + ", old >= 0l ? new Date(old) : null, valAsDate);");
				codeBuilder.last().appendln("        }");
			}
			codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = valAsDate;");
			codeBuilder.last().appendln("        if (valAsDate != null) {");
			codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");

			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// The timestamp getter is @JsonIgnore, so the field appears in JSON only once, through
			// the Date getter.
			codeBuilder.last().appendln("    " + finalModifier + "public long " + AdmGenerator.fieldGetterAsTimestampMethodName(field) + "() {");
			// An unset value reads as -1, the value the timestamp setter turns back into null, so
			// passing the result straight back to the setter keeps an unset field unset.
			codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " == null ? -1l : " + AdmGenerator.fieldValueVarName(field) + ".getTime();");
			codeBuilder.last().appendln("    }");
		}
		
		// XString specific variants
		if(primitiveType == AdmPrimitive.Type.String) {
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// The lender accepts only immutable XStrings. Null, uninitialised or null-valued input
			// clears the field through the setter; a mutable XString throws
			// IllegalArgumentException; otherwise its String value is stored through the setter,
			// so change recording and the bitmask behave as for a plain set.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldLenderMethodName(field) + "(final %{com.prilavia.lang.XString} val) {");
			codeBuilder.last().appendln("        if (val == null || !val.isInitialized() || val.isNull()) {" + AdmGenerator.fieldSetterMethodName(field) + "((String)null); return;}");
			codeBuilder.last().appendln("        if (!val.isImmutable()) {throw new IllegalArgumentException(\"value is mutable\");}");
			codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(val.getValue());");
			codeBuilder.last().appendln("    }");

			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterFromMethodName(field) + "(final long val) {");
			// String.valueOf stores the decimal text of the number; for example 42 is stored as
			// "42" and -7 as "-7".
			codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(String.valueOf(val));");
			codeBuilder.last().appendln("    }");
			// Deprecated alias accessors are written only when the entity asks for them; each one
			// forwards to its current counterpart and adds no logic of its own.
			if(entity.getGenerateDeprecatedAccessors()) {
				codeBuilder.last().appendln();
				if(hasInterface) {
					codeBuilder.last().appendln("    @Override");
				}
				codeBuilder.last().appendln("    @Deprecated");
				codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
				codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field)+ "AsLong(final long val) {");
				codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterFromMethodName(field) + "(val);");
				codeBuilder.last().appendln("    }");			
			}
			
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// Returns an XString made by the caller's factory from the current value, passing
			// false as the second argument, or null when the value is null rather than an empty
			// XString.
			codeBuilder.last().appendln("    " + finalModifier + "public <T extends %{com.prilavia.lang.XString}> T " + AdmGenerator.fieldGetterToMethodName(field) + "(final %{com.prilavia.lang.XString}.Factory<T> factory) {");
			codeBuilder.last().appendln("        final " + field.getType().getTemplatedJavaTypeName() + " val = " + AdmGenerator.fieldGetterMethodName(field) + "();");
			codeBuilder.last().appendln("        if (val != null) {");
			codeBuilder.last().appendln("            return factory.create(val, false);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            return null;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			if(entity.getGenerateDeprecatedAccessors()) {
				codeBuilder.last().appendln();
				if(hasInterface) {
					codeBuilder.last().appendln("    @Override");
				}
				codeBuilder.last().appendln("    @Deprecated");
				codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
				codeBuilder.last().appendln("    " + finalModifier + "public <T extends %{com.prilavia.lang.XString}> T " + AdmGenerator.fieldCopyFactoryMethodName(field) + "(final %{com.prilavia.lang.XString}.Factory<T> factory) {");
				codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterToMethodName(field) + "(factory);");
				codeBuilder.last().appendln("    }");
				codeBuilder.last().appendln();
				if(hasInterface) {
					codeBuilder.last().appendln("    @Override");
				}
				codeBuilder.last().appendln("    @Deprecated");
				codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
				codeBuilder.last().appendln("    public void " + AdmGenerator.fieldSetterMethodName(field) + "Value(final String val){");
				codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(val);");
				codeBuilder.last().appendln("    }");
				codeBuilder.last().appendln();
				if(hasInterface) {
					codeBuilder.last().appendln("    @Override");
				}
				codeBuilder.last().appendln("    @Deprecated");
				codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
				codeBuilder.last().appendln("    " + finalModifier + "public String " + AdmGenerator.fieldGetterMethodName(field) + "Value() {");
				codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "();");
				codeBuilder.last().appendln("    }");
			}
		}
		
		// raw type methods
		if (primitiveType.hasRawValue())
		{
			// The raw value type is wrapped in %{...} once and reused in every raw accessor
			// signature below.
			final String rawType = "%{" + primitiveType.getRawValueType() + "}";

			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterFromMethodName(field) + "(final " + rawType + " val) {");
			// A null raw value is passed on as null, so setting from a null raw holder clears the
			// field like the plain setter does.
			codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(val != null ? val.getValue() : null);");
			codeBuilder.last().appendln("    }");

			if(entity.getGenerateDeprecatedAccessors()) {
				codeBuilder.last().appendln();
				codeBuilder.last().appendln("    @Deprecated");
				codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
				if(hasInterface) {
					codeBuilder.last().appendln("    @Override");
				}
				codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "AsRaw(final " + rawType + " val) {");
				codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterFromMethodName(field) + "(val);");
				codeBuilder.last().appendln("    }");
			}

			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldGetterToMethodName(field) + "(final " + rawType + " val) {");
			// The current value is written into the caller's holder; val is dereferenced without a
			// check, so passing null throws NullPointerException.
			codeBuilder.last().appendln("        val.setValue(" + AdmGenerator.fieldGetterMethodName(field) + "());");
			codeBuilder.last().appendln("    }");

			
			if(entity.getGenerateDeprecatedAccessors()) {
				codeBuilder.last().appendln();
				if(hasInterface) {
					codeBuilder.last().appendln("    @Override");
				}
				codeBuilder.last().appendln("    @Deprecated");
				codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
				codeBuilder.last().appendln("    " + finalModifier + "public " + rawType + " " + AdmGenerator.fieldGetterMethodName(field) + "AsRaw() {");
				codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterUnsafeMethodName(field) + "();");
				codeBuilder.last().appendln("    }");
			}
			
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			codeBuilder.last().appendln("    " + finalModifier + "public " + rawType + " " + AdmGenerator.fieldGetterUnsafeMethodName(field) + "() {");
			// A new raw value is created from the current value on every call through the
			// implementation type's create(...); the result is not cached.
			codeBuilder.last().appendln("        return %{" + primitiveType.getRawValueTypeImpl() + "}.create(" + AdmGenerator.fieldGetterMethodName(field) + "());");
			codeBuilder.last().appendln("    }");
		}
		
		// optional-related getters
		AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
		
		// clearer
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		// The clearer assigns the type's zero value and then turns off the bit, so afterwards the
		// getter returns 0, false or null while the checker reports false, which is how a stored
		// zero is told apart from an unset field.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");	
		switch(primitiveType)
		{
			case Byte: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = (byte)0;"); break;
			case Short: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = (short)0;"); break;
			case Integer: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = 0;"); break;
			case Long: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = 0;"); break;
			case Float: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = (float)0.0;"); break;
			case Double: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = 0.0;"); break;
			case Boolean: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = false;"); break;
			case Char: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = (char)0;"); break;
			case String:
			case Date:
			case Currency:
			case UUID: codeBuilder.last().appendln("       " + AdmGenerator.fieldValueVarName(field) + " = null;"); break;
			default: break;
		}
		// Clearing records no transactional update; only the setter paths call recordFieldUpdate.
		codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");		
		codeBuilder.last().appendln("    }");

		// is set
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public boolean " + AdmGenerator.fieldCheckerMethodName(field) + "() {");
		// Tests exactly one bit: for field index 70 the emitted text is (_fieldBitmask[1] & (1L <<
		// 6)) == (1L << 6), true only when that bit is on.
		codeBuilder.last().appendln("        return (_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 63) + ")) == (1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Emits the members for a primitive array field: backing array, setter, iterator-based setter,
	 * appending adder, fluent methods, getter, an EmptyIfNull getter, an iterator getter, optional
	 * getters and a clearer. Element-type details such as the iterator classes and the empty-array
	 * constant come from the field's primitive element type. With generateArrayGetterEmptyIfNull
	 * the plain getter never returns null.
	 */
	@SuppressWarnings("deprecation")
    private final void writeUserPrimitiveArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmPrimitiveArray fieldType = (AdmPrimitiveArray)field.getType();
		final String javaPrimitive = fieldType.getType().getTemplatedPrimitiveTypeName();
		final String iteratorType = fieldType.getType().getTemplatedXIteratorType();
		final String zgIteratorType = fieldType.getType().getTemplatedZGXIteratorType();
		final String arrayIteratorType = fieldType.getType().getTemplatedXArrayIteratorType();
	    // Unlike the scalar primitive case, this hasInterface check does not look at the xRog name
	    // prefix.
	    boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();


		// declare internal variable
		if(field.isDeprecated()) {
			codeBuilder.last().appendln("    @Deprecated");
		}
		// A deprecated field also gets @Deprecated on its backing variable, not only on its
		// accessors.
		codeBuilder.last().appendln("    private " + javaPrimitive + "[] " + AdmGenerator.fieldValueVarName(field) + ";");

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		// setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
	    // The array setter's JSON annotations come from writeJsonSetterAnnotations rather than a
	    // fixed @JsonProperty as in the scalar case.
	    writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + javaPrimitive + "[] val) {");
		writeReadOnlyValidator(entity, codeBuilder);
		// setter impl - field update
		if(!entity.isEmbedded() && entity.isTransactional()) {
	   	    // Changes are detected by array reference, not contents: passing the same array
	   	    // instance again after editing it records nothing. On a change, recordFieldUpdate
	   	    // receives the field id and the previous array, and then the new array is assigned.
	   	    codeBuilder.last().appendln("        if (val != " + AdmGenerator.fieldValueVarName(field) + ") {");
			codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldFidVarName(field) + ", " + AdmGenerator.fieldValueVarName(field) + ");");
			codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = val;");
			codeBuilder.last().appendln("        }");
		}
		else {
			// setter impl - value assignment
			codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = val;");
		}
		// setter impl - field mask
		codeBuilder.last().appendln("        if (val != null) {");
		// Presence follows nullness: an empty array still counts as set, and only null turns the
		// bit off.
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6)  + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");

		// iterator-based from setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// Converts an iterator into an array. Null clears the field; an empty iterator stores the
		// runtime's shared empty array for the element type; an XArrayIterator hands over its
		// backing array or a copy of its window; any other iterator is walked twice, once to count
		// and once to fill. The result always goes through the setter, so change recording and the
		// bitmask apply.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterFromMethodName(field) + "(final " + iteratorType + " val) {");
		writeReadOnlyValidator(entity, codeBuilder);
	    codeBuilder.last().appendln("        if(val == null) {");
	    codeBuilder.last().appendln("            " + AdmGenerator.fieldSetterMethodName(field) + "(null);");
	    codeBuilder.last().appendln("            return;");
	    codeBuilder.last().appendln("        }");
	    // The iterator is rewound before hasNext, so a partly consumed iterator is read from its
	    // first element.
	    codeBuilder.last().appendln("        val.toFirst();");
	    codeBuilder.last().appendln("        if (!val.hasNext()) {");
	    switch(fieldType.getType()) {
	    	// Each case picks the shared empty-array constant for its element type; e.g. an
	    	// Integer array field gets EMPTY_INT_ARRAY.
	    	case Byte: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BYTE_ARRAY);");break;
	    	case Short: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_SHORT_ARRAY);");break;
	    	case Integer: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "( %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_INT_ARRAY);");break;
	    	case Long: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_LONG_ARRAY);");break;
	    	case Float: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_FLOAT_ARRAY);");break;
	    	case Double: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DOUBLE_ARRAY);");break;
	    	case Boolean: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BOOLEAN_ARRAY);");break;
	    	case Char: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CHAR_ARRAY);");break;
	    	case String: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_STRING_ARRAY);");break;
	    	case Date: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DATE_ARRAY);");break;
    		case Currency: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CURRENCY_ARRAY);");break;
	    	case UUID: codeBuilder.last().appendln("         " + AdmGenerator.fieldSetterMethodName(field) + "(%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_UUID_ARRAY);");break;
	    	// An element type with no case here throws IllegalStateException while generating, so
	    	// the model fails to generate instead of producing a class without this method.
	    	default: throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");	    	
	    }
	    codeBuilder.last().appendln("            return;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + javaPrimitive + "[] vArray;");
	    // The instanceof test uses the raw iterator class name, and the cast uses the
	    // non-templated type before assigning to the templated local.
	    codeBuilder.last().appendln("        if (val instanceof %{" + fieldType.getType().getXArrayIteratorTypeRaw() + "}) {");
	    codeBuilder.last().appendln("            final "+ arrayIteratorType + " a = (" + fieldType.getType().getXArrayIteratorType() + ") val;");
	    // When the backing array's length equals the iterator's length the array itself becomes
	    // the field value, so later writes through that array show up in the field.
	    codeBuilder.last().appendln("            vArray = a.array();");
	    codeBuilder.last().appendln("            if(vArray.length != a.length()) {");
	    // Otherwise only the window is copied: a 10-element backing array with offset 2 and length
	    // 4 yields a new 4-element array holding elements 2 to 5.
	    codeBuilder.last().appendln("                vArray = new " + javaPrimitive + "[a.length()];");
	    codeBuilder.last().appendln("                java.lang.System.arraycopy(a.array(), a.offset(), vArray, 0, a.length());");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
	    // For other iterators the first pass only counts; the iterator is then rewound and exactly
	    // that many elements are read into the new array.
	    codeBuilder.last().appendln("            int len = 0;");
	    codeBuilder.last().appendln("            while(val.hasNext()) {");
	    codeBuilder.last().appendln("               val.next();");
	    codeBuilder.last().appendln("               len++;");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("            vArray = new " + javaPrimitive + "[len];");
	    codeBuilder.last().appendln("            val.toFirst();");
	    codeBuilder.last().appendln("            for(int i = 0; i < len; i++)  {");
	    codeBuilder.last().appendln("               vArray[i] = val.next();");
	    codeBuilder.last().appendln("            }");
	    // The final rewind leaves the iterator at its start for the caller.
	    codeBuilder.last().appendln("            val.toFirst();");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(vArray);");
		codeBuilder.last().appendln("    }");


		// adder
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// Appends by allocating a new array one element longer and copying the old one in;
		// starting from null it makes a one-element array. Each call costs a full copy, so n
		// appends copy O(n²) elements in total.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldAdderMethodName(field) + "(final " + javaPrimitive + " val) {");
		writeReadOnlyValidator(entity, codeBuilder);
	    codeBuilder.last().appendln("        " + javaPrimitive + "[] vArray;");
	    codeBuilder.last().appendln("        if(" + AdmGenerator.fieldValueVarName(field) + " == null) {");
	    codeBuilder.last().appendln("            vArray = new " + javaPrimitive + "[1];");
	    codeBuilder.last().appendln("            vArray[0] = val;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
	    // Because each append yields a new array instance, the setter's reference comparison
	    // always sees a change, so every append records an update on transactional entities and
	    // turns the bit on.
	    codeBuilder.last().appendln("            vArray = new " + javaPrimitive + "[" + AdmGenerator.fieldValueVarName(field) + ".length + 1];");
	    codeBuilder.last().appendln("            java.lang.System.arraycopy(" + AdmGenerator.fieldValueVarName(field) + ", 0, vArray, 0, " + AdmGenerator.fieldValueVarName(field) + ".length);");
	    codeBuilder.last().appendln("            vArray[vArray.length - 1] = val;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(vArray);");
		codeBuilder.last().appendln("    }");

		AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
		
		// getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + "[] " + AdmGenerator.fieldGetterMethodName(field) + "() {");
		// With the option on, the getter returns the EmptyIfNull result, so callers and the mapper
		// see an empty array instead of null for an unset field.
		if(generateArrayGetterEmptyIfNull) {
			codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "EmptyIfNull();");
		}
		else {
			codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + ";");
		}
		codeBuilder.last().appendln("    }");

	
		// special no-null getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		// Returns the backing array, or the runtime's shared empty array for the element type when
		// the field is null, without changing the bitmask.
		codeBuilder.last().appendln("    " + finalModifier + "public " + javaPrimitive + "[] " + AdmGenerator.fieldGetterMethodName(field) + "EmptyIfNull() {");
		switch(fieldType.getType()) {
			case Byte: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BYTE_ARRAY;");break;
			case Short: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_SHORT_ARRAY;");break;
			case Integer: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_INT_ARRAY;");break;
			case Long: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_LONG_ARRAY;");break;
			case Float: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_FLOAT_ARRAY;");break;
			case Double: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DOUBLE_ARRAY;");break;
			case Boolean: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_BOOLEAN_ARRAY;");break;
			case Char: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CHAR_ARRAY;");break;
			case String: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_STRING_ARRAY;");break;
			case Date: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_DATE_ARRAY;");break;
			case Currency: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_CURRENCY_ARRAY;");break;
			case UUID: codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : %{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_UUID_ARRAY;");break;
			default: throw new IllegalStateException("Unsupported primitive array type '" + fieldType.getType() + "'");	    	
		}
		codeBuilder.last().appendln("    }");

		// iterator getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public " + zgIteratorType + " " + AdmGenerator.fieldGetterMethodName(field) + "Iterator() {");
		// The iterator wraps the EmptyIfNull result, so an unset field iterates as empty; a new
		// iterator object is created per call.
		codeBuilder.last().appendln("        return new " + arrayIteratorType + "(" + AdmGenerator.fieldGetterMethodName(field)+ "EmptyIfNull());");
		codeBuilder.last().appendln("    }");
		
		
		// optional-related getters
		AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
		
		// clearer
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");
		// The clearer assigns null directly and turns off the bit; unlike the setter it records no
		// field update.
		codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = null;");
		codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");		
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Emits the members for an array of entities, in the same pattern as primitive arrays, plus
	 * lender and taker methods. Element types come from the entity array's element entity; empty
	 * results are new zero-length arrays instead of shared constants.
	 */
	private final void writeUserEntityArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEntityArray fieldType = (AdmEntityArray)field.getType();
	    boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();

		// declare internal variable
		if(field.isDeprecated()) {
			codeBuilder.last().appendln("    @Deprecated");
		}
		// The backing variable is declared with the array's templated Java type, which already
		// includes the brackets; element-type uses below go through getType().
		codeBuilder.last().appendln("    private " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldValueVarName(field) + ";");

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		// setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		writeReadOnlyValidator(entity, codeBuilder);
		// setter impl - field update
		if(!entity.isEmbedded() && entity.isTransactional()) {
	   	    codeBuilder.last().appendln("        if (val != " + AdmGenerator.fieldValueVarName(field) + ") {");
			// As with primitive arrays, changes are detected by array reference and the previous
			// array is what gets recorded.
			codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldFidVarName(field) + ", " + AdmGenerator.fieldValueVarName(field) + ");");
			codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = val;");
			codeBuilder.last().appendln("        }");
		}
		else {
			// setter impl - value assignment
			codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = val;");
		}
		// setter impl - field mask
		codeBuilder.last().appendln("        if (val != null) {");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6)  + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");

		// iterator-based from setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// Same conversion as the primitive iterator setter, but over a generic XIterator of the
		// element entity type; this variant emits no read-only check of its own and relies on the
		// setter it ends with.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
	    codeBuilder.last().appendln("        if(val == null) {");
	    codeBuilder.last().appendln("            " + AdmGenerator.fieldSetterMethodName(field) + "(null);");
	    codeBuilder.last().appendln("            return;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        val.toFirst();");
	    codeBuilder.last().appendln("        if (!val.hasNext()) {");
	    // An empty iterator produces a new zero-length array on each call.
	    codeBuilder.last().appendln("            " + AdmGenerator.fieldSetterMethodName(field) + "(new " + fieldType.getType().getTemplatedJavaTypeName() + "[0]);");
	    codeBuilder.last().appendln("            return;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + fieldType.getTemplatedJavaTypeName() + " vArray;");
	    // The generic XArrayIterator is matched by its raw class and cast to the element type; the
	    // backing array is shared or its window copied as in the primitive case.
	    codeBuilder.last().appendln("        if (val instanceof %{com.prilavia.lang.XArrayIterator}) {");
	    codeBuilder.last().appendln("            final %{com.prilavia.lang.XArrayIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> a = (%{com.prilavia.lang.XArrayIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + ">) val;");
	    codeBuilder.last().appendln("            vArray = a.array();");
	    codeBuilder.last().appendln("            if(vArray.length != a.length()) {");
	    codeBuilder.last().appendln("                vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[a.length()];");
	    codeBuilder.last().appendln("                java.lang.System.arraycopy(a.array(), a.offset(), vArray, 0, a.length());");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
	    codeBuilder.last().appendln("            int len = 0;");
	    codeBuilder.last().appendln("            while(val.hasNext()) {");
	    codeBuilder.last().appendln("               val.next();");
	    codeBuilder.last().appendln("               len++;");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("            vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[len];");
	    codeBuilder.last().appendln("            val.toFirst();");
	    codeBuilder.last().appendln("            for(int i = 0; i < len; i++)  {");
	    codeBuilder.last().appendln("               vArray[i] = val.next();");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("            val.toFirst();");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(vArray);");
		codeBuilder.last().appendln("    }");

		// adder
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// The adder emits no read-only check of its own; the check comes from the setter it ends
		// with, which runs after the new array is built.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldAdderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");
	    codeBuilder.last().appendln("        " + fieldType.getType().getTemplatedJavaTypeName() + "[] vArray;");
	    codeBuilder.last().appendln("        if(" + AdmGenerator.fieldValueVarName(field) + " == null) {");
	    codeBuilder.last().appendln("            vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[1];");
	    codeBuilder.last().appendln("            vArray[0] = val;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
	    codeBuilder.last().appendln("            vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[" + AdmGenerator.fieldValueVarName(field) + ".length + 1];");
	    codeBuilder.last().appendln("            java.lang.System.arraycopy(" + AdmGenerator.fieldValueVarName(field) + ", 0, vArray, 0, " + AdmGenerator.fieldValueVarName(field) + ".length);");
	    codeBuilder.last().appendln("            vArray[vArray.length - 1] = val;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(vArray);");
		codeBuilder.last().appendln("    }");
		
		
		// lender
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// The iterator lender forwards to the iterator setter, so it takes the same copy-or-share
		// decisions.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldLenderMethodName(field) + "From(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterFromMethodName(field) + "(val);");
	    codeBuilder.last().appendln("    }");

	    codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
	    writeJsonSetterAnnotations(field, codeBuilder);
		// The single-element lender appends through the adder and carries the JSON setter
		// annotations.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldLenderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldAdderMethodName(field) + "(val);");
	    codeBuilder.last().appendln("    }");
	    
	    codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		// The whole-array lender forwards to the setter, so it stores the given array instance
		// rather than a copy.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(val);");
	    codeBuilder.last().appendln("    }");

	    AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
		
		// getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
		if(generateArrayGetterEmptyIfNull) {
		    // With the option on, an unset field reads as a new zero-length array created on each
		    // call.
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : new " + fieldType.getType().getTemplatedJavaTypeName() + "[0];");
		}
		else {
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + ";");
		}
		codeBuilder.last().appendln("    }");

	
		// special no-null getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "EmptyIfNull() {");
		// With the option on the getter already never returns null, so EmptyIfNull only forwards;
		// without it, EmptyIfNull substitutes a new zero-length array for null.
		if(generateArrayGetterEmptyIfNull) {
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "();");
		}
		else {
		    codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + AdmGenerator.fieldGetterMethodName(field) + "();");
		    codeBuilder.last().appendln("        return val != null ? val : new " + fieldType.getType().getTemplatedJavaTypeName() + "[0];");			
		}
		codeBuilder.last().appendln("    }");

		
		// iterator getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + AdmGenerator.fieldGetterMethodName(field) + "Iterator() {");
		// Iteration goes over the EmptyIfNull result, so an unset field yields an empty iterator
		// rather than failing.
		codeBuilder.last().appendln("        return new %{com.prilavia.lang.XArrayIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + ">(" + AdmGenerator.fieldGetterMethodName(field)+ "EmptyIfNull());");
		codeBuilder.last().appendln("    }");
		
	    codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		// The taker returns the getter's result and leaves the field and its bit as they are.
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldTakerMethodName(field) + "() {");
	    codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "();" );
	    codeBuilder.last().appendln("    }");
		
		// optional-related getters
		AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
		
		// clearer
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}

		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");
		// Clearing assigns null and turns off the bit; elements are not cleared here, that happens
		// in clearContent before it calls this clearer.
		codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = null;");
		codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");		
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Emits the members for an array of enumeration values: the array setter and iterator setter,
	 * an appending adder, a List-based setter, getters that use the enumeration's EMPTY_ARRAY
	 * constant, an XIndexedList getter, an iterator getter, optional getters and a clearer.
	 */
	private final void writeUserEnumerationArrayFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEnumerationArray fieldType = (AdmEnumerationArray)field.getType();

	    boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();

		// declare internal variable
		if(field.isDeprecated()) {
			codeBuilder.last().appendln("    @Deprecated");
		}

		codeBuilder.last().appendln("    private " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldValueVarName(field) + ";");

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		// setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		writeReadOnlyValidator(entity, codeBuilder);
		// setter impl - field update
		if(!entity.isEmbedded() && entity.isTransactional()) {
	   	    // Changes are detected by array reference and the previous array is recorded, as for
	   	    // the other array kinds.
	   	    codeBuilder.last().appendln("        if (val != " + AdmGenerator.fieldValueVarName(field) + ") {");
			codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldFidVarName(field) + ", " + AdmGenerator.fieldValueVarName(field) + ");");
			codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = val;");
			codeBuilder.last().appendln("        }");
		}
		else {
			// setter impl - value assignment
			codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = val;");
		}
		// setter impl - field mask
		codeBuilder.last().appendln("        if (val != null) {");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6)  + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");

		// iterator-based from setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// Same iterator conversion as for entity arrays, with the read-only check emitted at the
		// start of this method as well as in the setter.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterFromMethodName(field) + "(final %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
		writeReadOnlyValidator(entity, codeBuilder);
	    codeBuilder.last().appendln("        if(val == null) {");
	    codeBuilder.last().appendln("            " + AdmGenerator.fieldSetterMethodName(field) + "(null);");
	    codeBuilder.last().appendln("            return;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        val.toFirst();");
	    codeBuilder.last().appendln("        if (!val.hasNext()) {");
	    // An empty iterator stores a new zero-length array, not the enumeration's shared
	    // EMPTY_ARRAY.
	    codeBuilder.last().appendln("            " + AdmGenerator.fieldSetterMethodName(field) + "(new " + fieldType.getType().getTemplatedJavaTypeName() + "[0]);");
	    codeBuilder.last().appendln("            return;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + fieldType.getTemplatedJavaTypeName() + " vArray;");
	    codeBuilder.last().appendln("        if (val instanceof %{com.prilavia.lang.XArrayIterator}) {");
	    codeBuilder.last().appendln("            final %{com.prilavia.lang.XArrayIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> a = (%{com.prilavia.lang.XArrayIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + ">) val;");
	    codeBuilder.last().appendln("            vArray = a.array();");
	    codeBuilder.last().appendln("            if(vArray.length != a.length()) {");
	    codeBuilder.last().appendln("                vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[a.length()];");
	    codeBuilder.last().appendln("                java.lang.System.arraycopy(a.array(), a.offset(), vArray, 0, a.length());");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
	    codeBuilder.last().appendln("            int len = 0;");
	    codeBuilder.last().appendln("            while(val.hasNext()) {");
	    codeBuilder.last().appendln("               val.next();");
	    codeBuilder.last().appendln("               len++;");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("            vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[len];");
	    codeBuilder.last().appendln("            val.toFirst();");
	    codeBuilder.last().appendln("            for(int i = 0; i < len; i++)  {");
	    codeBuilder.last().appendln("               vArray[i] = val.next();");
	    codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("            val.toFirst();");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(vArray);");
		codeBuilder.last().appendln("    }");

		// adder
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldAdderMethodName(field) + "(final " + fieldType.getType().getTemplatedJavaTypeName() + " val) {");
		// The enumeration adder emits its own read-only check before building the longer array.
		writeReadOnlyValidator(entity, codeBuilder);
	    codeBuilder.last().appendln("        " + fieldType.getType().getTemplatedJavaTypeName() + "[] vArray;");
	    codeBuilder.last().appendln("        if(" + AdmGenerator.fieldValueVarName(field) + " == null) {");
	    codeBuilder.last().appendln("            vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[1];");
	    codeBuilder.last().appendln("            vArray[0] = val;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
	    codeBuilder.last().appendln("            vArray = new " + fieldType.getType().getTemplatedJavaTypeName() + "[" + AdmGenerator.fieldValueVarName(field) + ".length + 1];");
	    codeBuilder.last().appendln("            java.lang.System.arraycopy(" + AdmGenerator.fieldValueVarName(field) + ", 0, vArray, 0, " + AdmGenerator.fieldValueVarName(field) + ".length);");
	    codeBuilder.last().appendln("            vArray[vArray.length - 1] = val;");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(vArray);");
		codeBuilder.last().appendln("    }");

		AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
		
		// list setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// The List setter copies the list element by element into a new array. A null or empty
		// list sets the field to null and turns the bit off, unlike the array setter, where an
		// empty array stays set.
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "List(final %{java.util.List}<" + fieldType.getType().getTemplatedJavaTypeName() + "> val) {");
		writeReadOnlyValidator(entity, codeBuilder);
		if(!entity.isEmbedded() && entity.isTransactional()) {
			// In the transactional case the current getter value is recorded unconditionally,
			// before the list is looked at, so a call that changes nothing still records an
			// update.
			codeBuilder.last().appendln("        recordFieldUpdate(" + AdmGenerator.fieldFidVarName(field) + ", " + AdmGenerator.fieldGetterMethodName(field)+ "());");
		}
	    codeBuilder.last().appendln("        if (val != null && !val.isEmpty()) {");
		// The array is sized from val.size() and filled by index with val.get(i), so a list with
		// slow indexed access costs one lookup per element.
		codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = new " + fieldType.getType().getTemplatedJavaTypeName() + "[val.size()];");
		codeBuilder.last().appendln("            for (int i = 0; i < val.size(); i++) {");
		codeBuilder.last().appendln("                " + AdmGenerator.fieldValueVarName(field) + "[i] = val.get(i);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
		// The bit is turned off before the value is nulled; both happen in this branch, so the
		// field never ends null with its bit on.
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6)  + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = null;");
	    codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");

		// getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
		if(generateArrayGetterEmptyIfNull) {
		    // The shared EMPTY_ARRAY constant is taken from the enumeration type, so the getter
		    // allocates nothing for an unset field.
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + " != null ? " + AdmGenerator.fieldValueVarName(field) + " : " + fieldType.getType().getTemplatedJavaTypeName() + ".EMPTY_ARRAY;");
		}
		else {
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + ";");
		}
		codeBuilder.last().appendln("    }");

	
		// special no-null getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "EmptyIfNull() {");
		if(generateArrayGetterEmptyIfNull) {
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "();");
		}
		else {
		    codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " val = " + AdmGenerator.fieldGetterMethodName(field) + "();");
		    // Without the option, EmptyIfNull substitutes the enumeration's EMPTY_ARRAY for a null
		    // getter result.
		    codeBuilder.last().appendln("        return val != null ? val : " + fieldType.getType().getTemplatedJavaTypeName() + ".EMPTY_ARRAY;");			
		}
		codeBuilder.last().appendln("    }");

		// special xIndexedList getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		// Builds a new XIndexedList on each call from the backing array; changing the returned
		// list does not change the field. An unset field gives an empty list constructed with 0.
		codeBuilder.last().appendln("    " + finalModifier + "public %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + AdmGenerator.fieldGetterMethodName(field) + "List() {");
		codeBuilder.last().appendln("        " + AdmGenerator.fieldGetterMethodName(field) + "();");
		codeBuilder.last().appendln("        %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + "> list = null;");
		codeBuilder.last().appendln("        if (" + AdmGenerator.fieldValueVarName(field) + " != null) {");
		// The list is constructed with the array length and then filled in array order, so index i
		// of the list matches index i of the field.
		codeBuilder.last().appendln("            list = new %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + ">(" + AdmGenerator.fieldValueVarName(field) + ".length);");
		codeBuilder.last().appendln("            for(int i = 0; i < " + AdmGenerator.fieldValueVarName(field) + ".length; i++) {");
		codeBuilder.last().appendln("                list.add(" + AdmGenerator.fieldValueVarName(field) + "[i]);");
		codeBuilder.last().appendln("            }");
	    codeBuilder.last().appendln("        }");
	    codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            list = new %{com.prilavia.lang.XIndexedList}<" + fieldType.getType().getTemplatedJavaTypeName() + ">(0);");
	    codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return list;");
		codeBuilder.last().appendln("    }");

		// iterator getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    " + finalModifier + "public %{com.prilavia.lang.XIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + "> " + AdmGenerator.fieldGetterMethodName(field) + "Iterator() {");
		// Iteration goes over the EmptyIfNull result, so an unset field yields an empty iterator.
		codeBuilder.last().appendln("        return new %{com.prilavia.lang.XArrayIterator}<" + fieldType.getType().getTemplatedJavaTypeName() + ">(" + AdmGenerator.fieldGetterMethodName(field)+ "EmptyIfNull());");
		codeBuilder.last().appendln("    }");
		
		// optional-related getters
		AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
		
		// clearer
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}

		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");
		// Clearing assigns null and turns off the bit without recording an update.
		codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = null;");
		codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");		
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Emits the members for a single enumeration value: backing variable, setter with change
	 * recording and bitmask upkeep, fluent methods, getter, optional getters, clearer and is-set
	 * checker.
	 */
	private final void writeUserEnumerationFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEnumeration fieldType = (AdmEnumeration)field.getType();

	    boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();

		// declare internal variable
		if(field.isDeprecated()) {
			codeBuilder.last().appendln("    @Deprecated");
		}

		codeBuilder.last().appendln("    private " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldValueVarName(field) + ";");

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		// setter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonSetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
		writeReadOnlyValidator(entity, codeBuilder);
		// setter impl - field update
		if(!entity.isEmbedded() && entity.isTransactional()) {
			// Enumeration constants are single instances, so the != compare against the old value
			// detects any change of constant; recordFieldUpdate gets the field index, old and new
			// value.
			codeBuilder.last().appendln("        final "+fieldType.getTemplatedJavaTypeName() + " old = " + AdmGenerator.fieldGetterMethodName(field)+ "();");
	   	    codeBuilder.last().appendln("        if (val != old) {");
			codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldIdxFieldVarName(field) + ", old, val);");
			codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = val;");
			codeBuilder.last().appendln("        }");
		}
		else {
			// setter impl - value assignment
			codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = val;");
		}
		// setter impl - field mask
		codeBuilder.last().appendln("        if (val != null) {");
		// A non-null constant turns the bit on and null turns it off, so setting null reads as
		// unset afterwards.
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        else {");
		codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6)  + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");

		AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
		
		// getter
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}
		writeJsonGetterAnnotations(field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
		codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + ";");
		codeBuilder.last().appendln("    }");
		
		// optional-related getters
		AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
		
		// clearer
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}

		codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");
		// The clearer nulls the value and turns off the bit directly, without recording an update.
		codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = null;");
		codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");		
		codeBuilder.last().appendln("    }");
		
		// is set
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		if(hasInterface) {
			codeBuilder.last().appendln("    @Override");
		}

		codeBuilder.last().appendln("    " + finalModifier + "public boolean " + AdmGenerator.fieldCheckerMethodName(field) + "() {");
		// The checker tests the field's single bit, with the same word and bit arithmetic as the
		// primitive checker.
		codeBuilder.last().appendln("        return (_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 63) + ")) == (1L << " + (field.getIndex() & 63) + ");");
		codeBuilder.last().appendln("    }");


	}

	
	/**
	 * Emits the members for a field whose type is an entity, in one of two layouts. When neither
	 * the owning entity nor the field's entity is embedded, the value is a child node held by the
	 * node base through setChild and getChild, with no backing variable or bitmask bit. Otherwise
	 * the entity is held in a private variable with bitmask tracking, plus lender, copy-to and
	 * taker methods.
	 */
	@SuppressWarnings("deprecation")
    private final void writeUserEntityFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmEntity fieldType = (AdmEntity)field.getType();
		
        boolean hasInterface = !entity.isEmbedded() || entity.getGenerateEmbeddedEntityInterfaces();

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		// Both entities must be non-embedded to take the child-node layout; an embedded field
		// entity, or any field of an embedded owner, uses the variable layout below.
		if(!entity.isEmbedded() && !fieldType.isEmbedded()) {
			// setter
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
	        // setChild is called only when the new node is a different instance from the current
	        // child, so setting the same node again does nothing.
	        codeBuilder.last().appendln("        if (val != " + AdmGenerator.fieldGetterMethodName(field) + "()) {");
		    codeBuilder.last().appendln("            setChild(" + AdmGenerator.fieldFidVarName(field) + ", val);");
	        codeBuilder.last().appendln("        }");
		    codeBuilder.last().appendln("    }");

			AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
			
			// getter
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
			// The getter casts whatever getChild returns for the field's id to the field's entity
			// type.
			codeBuilder.last().appendln("        return (" + fieldType.getTemplatedJavaTypeName() + ")getChild(" + AdmGenerator.fieldFidVarName(field) + ");");
			codeBuilder.last().appendln("    }");
			
			AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
	
			// clearer
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");
			// Clearing a child field is setting it to null through the setter, so it goes through
			// the same setChild path as any other change.
			codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(null);");
			codeBuilder.last().appendln("    }");
			
			// is set
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public boolean " + AdmGenerator.fieldCheckerMethodName(field) + "() {");
			// Presence of a child field is getChild returning non-null; this layout has no bitmask
			// bit.
			codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "() != null;");
			codeBuilder.last().appendln("    }");
		}
		else {
			// declare internal variable
			codeBuilder.last().appendln("    private " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldValueVarName(field) + ";");

			// setter
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			writeJsonSetterAnnotations(field, codeBuilder);
			// The variable-layout setter follows the scalar pattern: read-only check, change
			// recording for transactional non-embedded owners, assignment, then the bitmask
			// update.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldSetterMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
			writeReadOnlyValidator(entity, codeBuilder);
			// setter impl - field update
			if(!entity.isEmbedded() && entity.isTransactional()) {
				// Change detection is by reference: setting the same entity instance after editing
				// its content records nothing.
				codeBuilder.last().appendln("        final "+fieldType.getTemplatedJavaTypeName() + " old = " + AdmGenerator.fieldGetterMethodName(field)+ "();");
		   	    codeBuilder.last().appendln("        if (val != old) {");
				codeBuilder.last().appendln("            recordFieldUpdate(" + AdmGenerator.fieldIdxFieldVarName(field) + ", old, val);");
				codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = val;");
				codeBuilder.last().appendln("        }");
			}
			else {
				// setter impl - value assignment
				codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = val;");
			}
			// setter impl - field mask
			codeBuilder.last().appendln("        if (val != null) {");
			codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            _fieldBitmask[" + (field.getIndex() >> 6)  + "] &= ~(1L << " + (field.getIndex() & 63) + ");");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			// The lender forwards to the setter, so it stores the given instance rather than a
			// copy.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldLenderMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " val) {");
			codeBuilder.last().appendln("        " + AdmGenerator.fieldSetterMethodName(field) + "(val);");
			codeBuilder.last().appendln("    }");

			AdmGenerator.writeFieldFluentMethods(entity, field, codeBuilder);
			
			// getter
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			writeJsonGetterAnnotations(field, codeBuilder);
			codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
			codeBuilder.last().appendln("        return " + AdmGenerator.fieldValueVarName(field) + ";");
			codeBuilder.last().appendln("    }");
			
			codeBuilder.newCodeSegment();
			// copy to
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
			// If the field is set, its content is copied into the caller's instance with copyInto;
			// otherwise the target is emptied with clearContent, so the target ends matching this
			// field either way. A null target throws NullPointerException.
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldGetterToMethodName(field) + "(final " + fieldType.getTemplatedJavaTypeName() + " to) {");
	        codeBuilder.last().appendln("        if(" + AdmGenerator.fieldCheckerMethodName(field) + "()) {");
			codeBuilder.last().appendln("            " + AdmGenerator.fieldGetterMethodName(field) + "().copyInto(to);");
	        codeBuilder.last().appendln("        }");
	        codeBuilder.last().appendln("        else {");
			codeBuilder.last().appendln("            to.clearContent();");
	        codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("    }");
			

		    codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			// The taker returns the getter's result and leaves the field and its bit as they are.
			codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldTakerMethodName(field) + "() {");
		    codeBuilder.last().appendln("        return " + AdmGenerator.fieldGetterMethodName(field) + "();" );
		    codeBuilder.last().appendln("    }");
			
			
			// optional-related getters
			AdmGenerator.writeOptionalGetterMethods(entity, field, codeBuilder);
	
			// clearer
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public void " + AdmGenerator.fieldClearerMethodName(field) + "() {");
			// Clearing assigns null and turns off the bit; the nested entity's content is not
			// cleared here, that happens in clearContent before it calls this clearer.
			codeBuilder.last().appendln("        " + AdmGenerator.fieldValueVarName(field) + " = null;");
			codeBuilder.last().appendln("        _fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");");		
			codeBuilder.last().appendln("    }");
			
			// is set
			codeBuilder.last().appendln();
			writeDeprecationComment("    ", field, codeBuilder);
			if(hasInterface) {
				codeBuilder.last().appendln("    @Override");
			}
			codeBuilder.last().appendln("    " + finalModifier + "public boolean " + AdmGenerator.fieldCheckerMethodName(field) + "() {");
			codeBuilder.last().appendln("        return (_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 63) + ")) == (1L << " + (field.getIndex() & 63) + ");");
			codeBuilder.last().appendln("    }");
		}
	}

	
	/**
	 * Emits only a getter for a collection field, and that getter creates the collection on first
	 * use. No setter, clearer or bitmask bit is written, and clearContent skips collection fields.
	 */
	private final void writeUserCollectionFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder)
	{
		final AdmCollection fieldType = (AdmCollection)field.getType();

		// determine how to declare methods
		final String finalModifier = AdmGenerator.fieldAccessorFinalModifier(entity);
		
		codeBuilder.last().appendln();
		writeDeprecationComment("    ", field, codeBuilder);
		codeBuilder.last().appendln("    " + finalModifier + "public " + fieldType.getTemplatedJavaTypeName() + " " + AdmGenerator.fieldGetterMethodName(field) + "() {");
	    // The stored child for the field id is fetched and cast to the collection type; null means
	    // none has been created yet.
	    codeBuilder.last().appendln("        " + fieldType.getTemplatedJavaTypeName() + " val = (" + fieldType.getTemplatedJavaTypeName() + ")getChild(" + AdmGenerator.fieldFidVarName(field) + ");");
	    codeBuilder.last().appendln("        if (val == null) {");
	    // When missing, a new collection from the static create() is registered with setChild and
	    // returned, so the getter never returns null, and its first call changes the node's
	    // children.
	    codeBuilder.last().appendln("            setChild(" + AdmGenerator.fieldFidVarName(field) + ", val = " + fieldType.getTemplatedJavaTypeName() + ".create());");
	    codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return val;");
		codeBuilder.last().appendln("    }");
	}
	

	/**
	 * Emits the field's id methods and then dispatches on the field type to the matching writer.
	 * An array type that is none of the three known array kinds gets only the id methods; a type
	 * outside every listed family throws IllegalArgumentException naming the type and its class.
	 */
	private final void writeUserFieldMethods(
		final AdmEntity entity,
		final boolean generateArrayGetterEmptyIfNull,
		final AdmSourceCodeBuilder codeBuilder,
		final AdmField field
	)
	{
		final AdmType fieldType = field.getType();

		// write out field id methods
		AdmGenerator.writeFieldIdMethods(entity, field, codeBuilder);
		
		// write out relevant methods based on type
		if(fieldType instanceof AdmPrimitive) {
			writeUserPrimitiveFieldMethods(entity, field, codeBuilder);			
		}
		else if(fieldType instanceof AdmArray) {				
			if(fieldType instanceof AdmPrimitiveArray) {
				writeUserPrimitiveArrayFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
			}
			else if(fieldType instanceof AdmEntityArray) {
				writeUserEntityArrayFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
			}
			else if(fieldType instanceof AdmEnumerationArray) {
				writeUserEnumerationArrayFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
			}
		}
		else if(fieldType instanceof AdmEnumeration) {
			writeUserEnumerationFieldMethods(entity, field, codeBuilder);
		}
		else if(fieldType instanceof AdmEntity) {
			writeUserEntityFieldMethods(entity, field, codeBuilder);				
		}
		else if(fieldType instanceof AdmCollection) {
			writeUserCollectionFieldMethods(entity, field, codeBuilder);
		}
		else  {
			// The message shows both the templated Java type name and the model class, so the
			// unsupported kind can be identified when generation fails.
			throw new IllegalArgumentException("unknown field type '" + fieldType.getTemplatedJavaTypeName() + "' (class=" + fieldType.getClass().getName() + ")");
		}
	}


	/**
	 * Writes the contained-entity collection element methods first, then every user field in the
	 * prepared list order, all between marker comments.
	 */
	private final void writeFieldMethods(
		final AdmEntity entity,
		final List<AdmField> fields,
		final boolean generateArrayGetterEmptyIfNull,
		final AdmSourceCodeBuilder codeBuilder
	)
	{
		codeBuilder.last().appendln("    // ----- Field getter/setter methods -----");

		// write out contained element collection methods
		AdmGenerator.writeContainedEntityCollectionElementMethods(entity, codeBuilder);

		// write out user fields
		for (final Iterator<AdmField> fieldIterator = fields.iterator() ; fieldIterator.hasNext() ;) {
			// Each field is handled on its own; the flag for empty array getters is passed through
			// unchanged to the array writers.
			writeUserFieldMethods(entity, generateArrayGetterEmptyIfNull, codeBuilder, fieldIterator.next());
		}
		codeBuilder.last().appendln("    // ----- Field getter/setter methods -----");
	}

	/**
	 * Emits serializeToByteArray: sync() stores the JSON text as the message, which is returned as
	 * UTF-8 bytes; the finally resets the stored message to null with the JSON encoding, whether
	 * or not the encoding succeeds.
	 */
	private final void writeSerializeToByteArrayMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public byte[] serializeToByteArray() {");		
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            sync();");
		codeBuilder.last().appendln("            try {");
		// getBytes with a charset name declares UnsupportedEncodingException, a subclass of
		// IOException, which is why the emitted code catches IOException and wraps it.
		codeBuilder.last().appendln("                return ((String)getMessage()).getBytes(\"UTF-8\");");
		codeBuilder.last().appendln("            } ");
		codeBuilder.last().appendln("            catch (%{java.io.IOException} e) {");
		codeBuilder.last().appendln("                throw new RuntimeException(e);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	private final void writeSerializeToByteBufferMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{java.nio.ByteBuffer} serializeToByteBuffer() {");	
		codeBuilder.last().appendln("        try {");
		// The array from serializeToByteArray is wrapped, not copied, so the buffer starts at
		// position 0 with its limit at the byte count.
		codeBuilder.last().appendln("            return %{java.nio.ByteBuffer}.wrap(serializeToByteArray());");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Emits serializeToPacket: after sync() it creates a packet with a TEXT body type and sets the
	 * stored JSON string as its text; the finally empties the stored message again.
	 */
	private final void writeSerializeToPacketMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serializeToPacket() {");
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            sync();");
		// The packet comes from the PktFactory singleton; its body is cast to PktBodyText, which
		// relies on the TEXT body type requested here.
		codeBuilder.last().appendln("            final %{com.prilavia.pkt.PktPacket} packet = %{com.prilavia.pkt.PktFactory}.getInstance().createPacket(%{com.prilavia.pkt.types.PktBodyTypesBase}.TEXT);");
		codeBuilder.last().appendln("            ((%{com.prilavia.pkt.types.PktBodyText})packet.getBody()).setText((String)getMessage());");
		codeBuilder.last().appendln("            return packet;");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * For entities, the emitted deserializeFromByteArray decodes the bytes as UTF-8 through a
	 * ByteString, then follows the same steps as deserializeFromRawJson: clear content, update in
	 * place, empty the stored message, return this. For collections it returns this without
	 * reading the array.
	 */
	private final void writeDeserializeFromByteArrayMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromByteArray(final byte[] array) {");

		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return this;");
		}
		else {
			codeBuilder.last().appendln("        try {");
			codeBuilder.last().appendln("            final String val = com.google.protobuf.ByteString.copyFrom(array).toStringUtf8();");
			codeBuilder.last().appendln("            clearContent();");
			codeBuilder.last().appendln("            " + type.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(val);");
			codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
			codeBuilder.last().appendln("            return this;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        catch (Exception e) {");
			codeBuilder.last().appendln("            throw new RuntimeException(e);");
			codeBuilder.last().appendln("        }");
		}
			
		codeBuilder.last().appendln("    }");
	}

	private final void writeDeserializeFromByteBufferMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromByteBuffer(final %{java.nio.ByteBuffer} buffer) {");

		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return this;");
		}
		else {
			// mark() and the finally's reset() put the buffer position back after copyFrom has
			// read the remaining bytes, so the caller sees the buffer unchanged, also when parsing
			// fails.
			codeBuilder.last().appendln("        buffer.mark();");
			codeBuilder.last().appendln("        try {");
			// Only the remaining bytes, from the current position to the limit, are decoded.
			codeBuilder.last().appendln("            final String val = com.google.protobuf.ByteString.copyFrom(buffer, buffer.remaining()).toStringUtf8();");
			codeBuilder.last().appendln("            clearContent();");
			codeBuilder.last().appendln("            " + type.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(val);");
			codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
			codeBuilder.last().appendln("            return this;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        catch (Exception e) {");
			codeBuilder.last().appendln("            throw new RuntimeException(e);");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        finally {");
			codeBuilder.last().appendln("            buffer.reset();");
			codeBuilder.last().appendln("        }");
		}		
		codeBuilder.last().appendln("    }");
	}

	/**
	 * Reads the packet body as text and parses it like the other deserializers. A body that is not
	 * text fails the cast with ClassCastException, which the catch wraps in a RuntimeException.
	 */
	private final void writeDeserializeFromPacketMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFromPacket(final %{com.prilavia.pkt.PktPacket} packet) {");

		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return this;");
		}
		else {
			codeBuilder.last().appendln("        try {");
			codeBuilder.last().appendln("            final String val = ((%{com.prilavia.pkt.types.PktBodyText})(packet.getBody())).getText();");
			codeBuilder.last().appendln("            clearContent();");
			codeBuilder.last().appendln("            " + type.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(val);");
			codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, null);");
			codeBuilder.last().appendln("            return this;");
			codeBuilder.last().appendln("        }");
			codeBuilder.last().appendln("        catch (Exception e) {");
			codeBuilder.last().appendln("            throw new RuntimeException(e);");
			codeBuilder.last().appendln("        }");
		}	
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Collections write only their type: sync stores the JSON object {"xRogType":N} with N from
	 * getType(); for example a type of 12 gives {"xRogType":12}. Elements are not written.
	 */
	protected final void writeSyncMethod(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public void sync() {");
		// The generator's escaped quotes become plain quotes inside a string literal in the
		// emitted code, which joins the text around the getType() call at run time.
		codeBuilder.last().appendln("        setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, \"{\\\"xRogType\\\":\" + getType() + \"}\");");
		codeBuilder.last().appendln("    }");
	}

	
	/**
	 * Emits an entity's sync(). For non-embedded entities it also declares a private _xRogType
	 * field with JSON name xRogType and sets it to getType() before writing, so each serialized
	 * entity carries its type id. The factory mapper writes this instance into a byte stream,
	 * which is decoded as UTF-8 and stored as the JSON message.
	 */
	private final void writeSyncMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		// generate json type alias + field for non-embedded entities
		if(!entity.isEmbedded()) {
			codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonProperty}(\"xRogType\")");
			codeBuilder.last().appendln("    private short _xRogType;");
		}
		
		
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public void sync() {");
		if(!entity.isEmbedded()) {
			// The type field is assigned on each sync, just before the mapper reads the instance,
			// so its value is current at write time.
			codeBuilder.last().appendln("        _xRogType = getType();");
		}
		codeBuilder.last().appendln("        final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();");
		codeBuilder.last().appendln("        try {");
	    codeBuilder.last().appendln("            " + entity.getFactory().getName() + ".mapper.writeValue(baos, this);");
	    // Runtime exceptions from the mapper or decoding are rethrown as they are; checked ones
	    // are wrapped in a new RuntimeException.
	    codeBuilder.last().appendln("            setMessage(%{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON, new String(baos.toByteArray(), \"utf-8\"));");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        catch (Exception e) {");
		codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
		codeBuilder.last().appendln("                throw (RuntimeException)e;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                throw new RuntimeException(e);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Emits copy() and copyInto(copy). copy() builds a new instance through the type's static
	 * create() and fills it with copyInto. copyInto handles each field by its kind: primitives and
	 * enumerations copy when set and clear otherwise; primitive arrays are cloned; entities and
	 * entity arrays are cloned element by element; enumeration arrays are copied into a new array.
	 * Collection fields have no branch and are not copied.
	 */
	@SuppressWarnings("deprecation")
	private final void writeCopyMethods(final AdmEntity type, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.newCodeSegment();

		// copy()
		if(type instanceof AdmMessage) {
			// Messages get @Override on copy() and copyInto; other callers of this method get the
			// same methods without it.
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " copy() {");
		codeBuilder.last().appendln("        final " + type.getTemplatedJavaTypeName() + " copy = " + type.getTemplatedJavaTypeName() + ".create();");
        codeBuilder.last().appendln("        copyInto(copy);");
		codeBuilder.last().appendln("        return copy;");
		codeBuilder.last().appendln("    }");

		codeBuilder.newCodeSegment();
		
		// copyInto()
		if(type instanceof AdmMessage) {
			codeBuilder.last().appendln("    @Override");
		}
		codeBuilder.last().appendln("    final public void copyInto(final " + type.getTemplatedJavaTypeName() + " copy) {");
        // The target's read-only flag is checked before any write, so a read-only target is left
        // untouched and the call throws IllegalStateException.
        codeBuilder.last().appendln("        if (copy.readOnly) {throw new IllegalStateException(\"copy target is read only\");}");
		for (final Iterator<AdmField> fieldIterator = fields.iterator() ; fieldIterator.hasNext() ;) {
			final AdmField field = fieldIterator.next();
			final AdmType fieldType = field.getType();
			
			if (fieldType instanceof AdmPrimitive) {
		        // Going through the checker and clearer copies presence as well as value: an unset
		        // field in the source leaves the matching field unset in the target.
		        codeBuilder.last().appendln("        if(" + AdmGenerator.fieldCheckerMethodName(field) + "()) {");
				codeBuilder.last().appendln("           copy." + AdmGenerator.fieldSetterMethodName(field) + "(this." + AdmGenerator.fieldGetterMethodName(field) + "());");
		        codeBuilder.last().appendln("        }");
		        codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("           copy." + AdmGenerator.fieldClearerMethodName(field) + "();");
		        codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("");
			}
			else if(fieldType instanceof AdmPrimitiveArray) {
				// Locals are named copier_<field> and copy_<field>, so several array and entity
				// fields in one copyInto do not clash.
				final String copierFieldName = "copier_" + field.getName();
				codeBuilder.last().appendln("        final " + fieldType.getTemplatedPrimitiveTypeName() + " " + copierFieldName + " = this." + AdmGenerator.fieldGetterMethodName(field) + "();");
				codeBuilder.last().appendln("        if (" + copierFieldName + " != null) {");
				// A cloned array is stored, so later edits to either array do not show in the
				// other.
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "(" + copierFieldName + ".clone());");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldClearerMethodName(field) + "();");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("");
			}
			else if(fieldType instanceof AdmEntity) {
				final String copierFieldName = "copier_" + field.getName();
			    // Deprecation-suppression annotations are written before locals whose declared
			    // type may be deprecated, driven by the owning type and the field type.
			    AdmGenerator.writeSuppressDeprecationWarnings("        ", type, field.getType(), codeBuilder);
				codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " " + copierFieldName + " = this." + AdmGenerator.fieldGetterMethodName(field) + "();");
				codeBuilder.last().appendln("        if (" + copierFieldName + " != null) {");
				// The nested entity is cloned and cast back to its type, so the copy gets its own
				// instance; a null source sets null on the target.
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "((" + fieldType.getTemplatedJavaTypeName() + ")" + copierFieldName + ".clone());");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "(null);");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("");
			}
			else if(fieldType instanceof AdmEntityArray) {
				final String copierFieldName = "copier_" + field.getName();
				final String copyFieldName = "copy_" + field.getName();
			    AdmGenerator.writeSuppressDeprecationWarnings("        ", type, field.getType(), codeBuilder);
				codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " " + copierFieldName + " = " + AdmGenerator.fieldGetterMethodName(field) + "();");
				codeBuilder.last().appendln("        if (" + copierFieldName + " != null) {");
			    AdmGenerator.writeSuppressDeprecationWarnings("            ", type, field.getType(), codeBuilder);
				// A new array of the same length is built and each non-null element is cloned into
				// it; null slots stay null.
				codeBuilder.last().appendln("            final " + fieldType.getTemplatedJavaTypeName() + " " + copyFieldName + " = new " + ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName() + "[" + copierFieldName + ".length];");
				codeBuilder.last().appendln("            for (int i = 0 ; i < " + copierFieldName + ".length ; i++) {");
				codeBuilder.last().appendln("                " + copyFieldName + "[i] = " + copierFieldName + "[i] != null ? (" + ((AdmEntityArray)fieldType).getType().getTemplatedJavaTypeName() + ")" + copierFieldName + "[i].clone() : null;");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "(" + copyFieldName + ");");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "(null);");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("");
			}
			else if(fieldType instanceof AdmEnumeration) {
		        codeBuilder.last().appendln("        if(" + AdmGenerator.fieldCheckerMethodName(field) + "()) {");
				codeBuilder.last().appendln("           copy." + AdmGenerator.fieldSetterMethodName(field) + "(this." + AdmGenerator.fieldGetterMethodName(field) + "());");
		        codeBuilder.last().appendln("        }");
		        codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("           copy." + AdmGenerator.fieldClearerMethodName(field) + "();");
		        codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("");
			}
			else if(fieldType instanceof AdmEnumerationArray) {
				final String copierFieldName = "copier_" + field.getName();
				final String copyFieldName = "copy_" + field.getName();
			    AdmGenerator.writeSuppressDeprecationWarnings("        ", type, field.getType(), codeBuilder);
				codeBuilder.last().appendln("        final " + fieldType.getTemplatedJavaTypeName() + " " + copierFieldName + " = " + AdmGenerator.fieldGetterMethodName(field) + "();");
				codeBuilder.last().appendln("        if (" + copierFieldName + " != null) {");
			    AdmGenerator.writeSuppressDeprecationWarnings("            ", type, field.getType(), codeBuilder);
			    codeBuilder.last().appendln("            final " + fieldType.getTemplatedJavaTypeName() + " " + copyFieldName + " = new " + ((AdmEnumerationArray)fieldType).getType().getTemplatedJavaTypeName() + "[" + copierFieldName + ".length];");
				codeBuilder.last().appendln("            for (int i = 0 ; i < " + copierFieldName + ".length ; i++) {");
				// Enumeration values are copied by reference into the new array; constants are
				// single instances, so no cloning is needed.
				codeBuilder.last().appendln("                " + copyFieldName + "[i] = " + copierFieldName + "[i];");
				codeBuilder.last().appendln("            }");
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "(" + copyFieldName + ");");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("        else {");
				codeBuilder.last().appendln("            copy." + AdmGenerator.fieldSetterMethodName(field) + "(null);");
				codeBuilder.last().appendln("        }");
				codeBuilder.last().appendln("");				
			}
		}
		if(type instanceof AdmMessage) {
			// Messages finish with copyCopyableFieldsToCopy, which runs after every model field
			// has been copied.
			codeBuilder.last().appendln("        copyCopyableFieldsToCopy(copy);");		
		}
        codeBuilder.last().appendln("    }");
	}
	
	
	/**
	 * Writes the MessageView methods for non-embedded entities in fixed order: serializers to byte
	 * array, byte buffer and packet; the matching deserializers; sync; and, for messages, copy and
	 * copyInto.
	 */
	private final void writeMessageViewSerializerMethods(
		final AdmEntity entity,
		final List<AdmField> fields,
		final AdmSourceCodeBuilder codeBuilder
	)
	{
		codeBuilder.last().appendln("    // ----- MessageView methods -----");
		writeSerializeToByteArrayMethod(entity, codeBuilder);
		writeSerializeToByteBufferMethod(entity, codeBuilder);
		writeSerializeToPacketMethod(entity, codeBuilder);
		writeDeserializeFromByteArrayMethod(entity, codeBuilder);
		writeDeserializeFromByteBufferMethod(entity, codeBuilder);
		writeDeserializeFromPacketMethod(entity, codeBuilder);
		writeSyncMethod(entity, codeBuilder);
		// Copy methods are written here only for messages; embedded entities get theirs from
		// generateClass alongside clone.
		if(entity instanceof AdmMessage) {
			writeCopyMethods(entity, fields, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- MessageView methods -----");
	}

	/**
	 * Embedded classes report that they are not buffer-backed; their content lives in plain Java
	 * fields.
	 */
	private final void writeEmbeddedEntityIsBufferBacked(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public boolean isBufferBacked() {");
		codeBuilder.last().appendln("        return false;");
		codeBuilder.last().appendln("    }");
	}

	
	private final void writeEmbeddedEntityGetSerializeToNativeLength(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @%{com.fasterxml.jackson.annotation.JsonIgnore}");
		codeBuilder.last().appendln("    final public int getSerializeToNativeLength() {");
		codeBuilder.last().appendln("        return serializeToByteArray().length;");
		codeBuilder.last().appendln("    }");
	}

	/**
	 * serializeToNative serializes to bytes, stages them in an IOBuffer of exactly that size,
	 * copies them to native memory at the given address and offset, disposes the buffer and
	 * returns the byte count. The caller must reserve getSerializeToNativeLength() bytes at the
	 * destination.
	 */
	private final void writeEmbeddedEntitySerializeToNativeMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public int serializeToNative(final long address, final int addressOffset) {");
		codeBuilder.last().appendln("        final byte[] bytes = serializeToByteArray();");
		codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} buf = %{com.prilavia.io.IOBuffer}.create(bytes.length);");
		codeBuilder.last().appendln("        buf.getBufferUnsafe().put(bytes, 0, bytes.length);");
		// The copy starts at position 0 of the staging buffer and covers exactly the serialized
		// length, so the bytes written equal the returned count.
		codeBuilder.last().appendln("        %{com.prilavia.util.UtlBuffer}.copyToNative(buf.getBufferUnsafe(), 0, address, addressOffset, bytes.length);");
		codeBuilder.last().appendln("        buf.dispose();");
		codeBuilder.last().appendln("        return bytes.length;");
		codeBuilder.last().appendln("    }");
	}

	private final void writeEmbeddedEntityDeserializeFromNativeMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public " + type.getName() + " deserializeFromNative(final long address, final int addressOffset, final int length) {");
		// deserializeFromNative copies length bytes from native memory into a new IOBuffer of that
		// size, decodes them with this class's deserializeFromByteBuffer, and returns this.
		codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} buf = %{com.prilavia.io.IOBuffer}.create(length);");
		codeBuilder.last().appendln("        %{com.prilavia.util.UtlBuffer}.copyFromNative(address, addressOffset, buf.getBufferUnsafe(), 0, length);");
		// takeBuffer and releaseBuffer bracket the decode, so the buffer is handed back before
		// dispose, also when the decode throws.
		codeBuilder.last().appendln("        try {");
		codeBuilder.last().appendln("            deserializeFromByteBuffer(buf.takeBuffer());");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        finally {");
		codeBuilder.last().appendln("            buf.releaseBuffer().dispose();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
	}
	
	
	/**
	 * The embedded serializeToByteArray writes JSON straight from the factory mapper and returns
	 * the bytes; there is no sync() step or stored message on this path.
	 */
	private final void writeEmbeddedEntitySerializeToByteArrayMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public byte[] serializeToByteArray() {");		
		codeBuilder.last().appendln("        final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();");
		codeBuilder.last().appendln("        try {");		
	    codeBuilder.last().appendln("            " + entity.getFactory().getName() + ".mapper.writeValue(baos, this);");
		// Failures are converted as in sync(): runtime exceptions pass through and checked ones
		// are wrapped.
		codeBuilder.last().appendln("            return baos.toByteArray();");
		codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("        catch (Exception e) {");
		codeBuilder.last().appendln("            if (e instanceof RuntimeException) {");
		codeBuilder.last().appendln("                throw (RuntimeException)e;");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("            else {");
		codeBuilder.last().appendln("                throw new RuntimeException(e);");
		codeBuilder.last().appendln("            }");
		codeBuilder.last().appendln("        }");		
		codeBuilder.last().appendln("    }");
	}
	

	private final void writeEmbeddedEntitySerializeToByteBufferMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public %{java.nio.ByteBuffer} serializeToByteBuffer() {");
		// The serialized array is wrapped, not copied, so the buffer starts at position 0 with its
		// limit at the array length.
		codeBuilder.last().appendln("        return %{java.nio.ByteBuffer}.wrap(serializeToByteArray());");
		codeBuilder.last().appendln("    }");
	}
	
	
	/**
	 * Decodes the bytes as UTF-8, clears content and updates this instance in place through the
	 * factory mapper; unlike the non-embedded version it touches no stored message. Failures are
	 * wrapped in RuntimeException.
	 */
	private final void writeEmbeddedEntityDeserializeFromByteArrayMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public " + entity.getName() + " deserializeFromByteArray(final byte[] array) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            final String val = com.google.protobuf.ByteString.copyFrom(array).toStringUtf8();");
        codeBuilder.last().appendln("            clearContent();");
        codeBuilder.last().appendln("            " + entity.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(val);");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        catch (Exception e) {");
        codeBuilder.last().appendln("            throw new RuntimeException(e);");
        codeBuilder.last().appendln("        }");
		codeBuilder.last().appendln("    }");
	}
	
	
	private final void writeEmbeddedEntityDeserializeFromByteBufferMethod(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    final public " + entity.getName() + " deserializeFromByteBuffer(final %{java.nio.ByteBuffer} buffer) {");
        // mark() and reset() restore the buffer's position after the remaining bytes are read, so
        // the caller's buffer is left as it was even when parsing fails.
        codeBuilder.last().appendln("        buffer.mark();");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            final String val = com.google.protobuf.ByteString.copyFrom(buffer, buffer.remaining()).toStringUtf8();");
        codeBuilder.last().appendln("            clearContent();");
        codeBuilder.last().appendln("            " + entity.getFactory().getName() + ".mapper.reader().withValueToUpdate(this).readValue(val);");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        catch (Exception e) {");
        codeBuilder.last().appendln("            throw new RuntimeException(e);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        finally {");
        codeBuilder.last().appendln("            buffer.reset();");
        codeBuilder.last().appendln("        }");		
		codeBuilder.last().appendln("    }");
	}
	
	/**
	 * Writes the embedded entity's serialize and deserialize methods between marker comments: byte
	 * array, byte buffer, buffer-backed flag, native length, native write, then the byte array,
	 * byte buffer and native readers.
	 */
	private final void writeEmbeddedEntitySerializerMethods(
		final AdmEntity entity,
		final AdmSourceCodeBuilder codeBuilder
	)
	{	
		codeBuilder.last().appendln("    // ----- Serialize/Deserialize methods -----");
		writeEmbeddedEntitySerializeToByteArrayMethod(entity, codeBuilder);
		writeEmbeddedEntitySerializeToByteBufferMethod(entity, codeBuilder);
		writeEmbeddedEntityIsBufferBacked(entity, codeBuilder);
		writeEmbeddedEntityGetSerializeToNativeLength(entity, codeBuilder);
		writeEmbeddedEntitySerializeToNativeMethod(entity, codeBuilder);
		writeEmbeddedEntityDeserializeFromByteArrayMethod(entity, codeBuilder);
		writeEmbeddedEntityDeserializeFromByteBufferMethod(entity, codeBuilder);
		writeEmbeddedEntityDeserializeFromNativeMethod(entity, codeBuilder);
		codeBuilder.last().appendln("    // ----- Serialize/Deserialize methods -----");
	}

	/**
	 * Embedded instances are plain objects for pooling purposes: they are not reference counted,
	 * acquire returns this, the owner count reports Integer.MAX_VALUE and dispose does nothing.
	 */
	private final void writeEmbeddedEntityPoolingMethods(
		final AdmEntity entity,
		final AdmSourceCodeBuilder codeBuilder
	)
	{
		codeBuilder.last().appendln("    // ----- Pooling related methods -----");
		codeBuilder.last().appendln("    final public boolean isReferenceCounted() {");
		codeBuilder.last().appendln("        return false;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public " + entity.getName() + " acquire() {");
		codeBuilder.last().appendln("        // NO-OP");
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public int getOwnerCount() {");
		// Integer.MAX_VALUE is returned as the owner count whatever the number of acquire calls,
		// since nothing is counted.
		codeBuilder.last().appendln("        return Integer.MAX_VALUE;");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    final public void dispose() {");
		codeBuilder.last().appendln("        // NO-OP");
		codeBuilder.last().appendln("    }");
		codeBuilder.last().appendln("    // ----- Pooling related methods -----");
	}
	
	/**
	 * Emits getContentEncodingType, which always reports Json for these classes.
	 */
	private final void writeGetContentEncodingMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public EncodingType getContentEncodingType() {");	
		codeBuilder.last().appendln("        return EncodingType.Json;");
		codeBuilder.last().appendln("    }");
	}


	/**
	 * Emits serialize(): collections delegate to serializeForStoreCommit, entities to
	 * serializeToPacket, which produces the JSON text packet.
	 */
	private final void writeSerializeMethod(final AdmScopedType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serialize() {");		
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        return serializeForStoreCommit();");
		}
		else {
			codeBuilder.last().appendln("        return serializeToPacket();");
		}
		codeBuilder.last().appendln("    }");
	}


	/**
	 * Emits deserialize(packet): collections pass the packet to
	 * deserializeFromStoreReplicationOrInit and return this; entities delegate to
	 * deserializeFromPacket.
	 */
	private final void writeDeserializeMethod(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder)
	{
		codeBuilder.last().appendln("    @Override");
		codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserialize(final %{com.prilavia.pkt.PktPacket} packet) {");
		if (type instanceof AdmCollection) {
			codeBuilder.last().appendln("        deserializeFromStoreReplicationOrInit(packet);");
			codeBuilder.last().appendln("        return this;");
		}
		else {
			codeBuilder.last().appendln("        return deserializeFromPacket(packet);");
		}
		codeBuilder.last().appendln("    }");
	}

	/**
	 * For transactional types, emits setFieldValue(id, val) as a chain of if blocks, one per
	 * stored field, each matching id against the field's FID constant and assigning val cast to
	 * the field type straight to the backing variable, bypassing setters, validators and the
	 * bitmask. Non-embedded entity and collection fields get no block, so their ids reach
	 * super.setFieldValue. Non-transactional types get a body with only a comment and return this.
	 */
	private final void writeSetFieldValueMethod(final AdmType type, final List<AdmField> fields, final boolean transactional, final AdmSourceCodeBuilder codeBuilder)
	{
		// @SuppressWarnings is written only when the type itself is not deprecated, it is
		// transactional and it has deprecated fields, since only then does the emitted body
		// reference deprecated members without an enclosing deprecation.
		if(!type.isDeprecated() && transactional && AdmGenerator.getDeprecatedFieldCount(type, fields, false, false) > 0) {
			codeBuilder.last().appendln("    @SuppressWarnings(\"deprecation\")");			
		}
		codeBuilder.last().appendln("    final public %{com.prilavia.ods.IStoreObject} setFieldValue(final int id, final Object val) {");
		if(transactional) {
			// The processed flag makes later blocks skip once a field has matched and decides
			// whether the call falls through to the superclass.
			codeBuilder.last().appendln("        boolean processed = false;");			
			for (final Iterator<AdmField> fieldIterator = fields.iterator() ; fieldIterator.hasNext() ;) {
				final AdmField field = fieldIterator.next();
				final AdmType fieldType = field.getType();
				
				if (fieldType instanceof AdmPrimitive) {
					codeBuilder.last().appendln("        if (!processed && id == " + AdmGenerator.fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = (" + fieldType.getTemplatedJavaTypeName() + ")val;");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmPrimitiveArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + AdmGenerator.fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = (" + fieldType.getTemplatedPrimitiveTypeName() + ")val;");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if(fieldType instanceof AdmEntity && ((AdmEntity)fieldType).isEmbedded()) {
					codeBuilder.last().appendln("        if (!processed && id == " + AdmGenerator.fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = (" + fieldType.getTemplatedJavaTypeName() + ")val;");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEntityArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + AdmGenerator.fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = (" + fieldType.getTemplatedJavaTypeName() + ")val;");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEnumeration) {
					codeBuilder.last().appendln("        if (!processed && id == " + AdmGenerator.fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = (" + fieldType.getTemplatedJavaTypeName() + ")val;");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
				else if (fieldType instanceof AdmEnumerationArray) {
					codeBuilder.last().appendln("        if (!processed && id == " + AdmGenerator.fieldFidVarName(field) + ") {");
					codeBuilder.last().appendln("            " + AdmGenerator.fieldValueVarName(field) + " = (" + fieldType.getTemplatedJavaTypeName() + ")val;");
					codeBuilder.last().appendln("            processed = true;");
					codeBuilder.last().appendln("        }");
				}
			}
			codeBuilder.last().appendln("        if (!processed) {");
			// An id that matched no field is handed to super.setFieldValue, which covers ids
			// outside this class's own stored fields.
			codeBuilder.last().appendln("            super.setFieldValue(id, val);");
			codeBuilder.last().appendln("        }");
		}
		else {
			// The non-transactional body does nothing except return this.
			codeBuilder.last().appendln("        // this method will never be called since this class was generated as a non-transactional entity");
		}
		codeBuilder.last().appendln("        return this;");
		codeBuilder.last().appendln("    }");		
	}
	
	/**
	 * Writes the IStoreObject methods between marker comments: content encoding, serialize and
	 * deserialize, then setFieldValue for entities only; collections never get setFieldValue.
	 */
	private final void writeImplementedIStoreObjectMethods(
			final AdmFactoryType type,
			final List<AdmField> fields,
			final boolean transactional,
			final AdmSourceCodeBuilder codeBuilder
	)
	{
		// implement the IStoreObject interface
		codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
		writeGetContentEncodingMethod(type, codeBuilder);
		writeSerializeMethod(type, codeBuilder);
		writeDeserializeMethod(type, codeBuilder);
		if(!(type instanceof AdmCollection)) {
			writeSetFieldValueMethod(type, fields, transactional, codeBuilder);
		}
		codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
	}
	
	/**
	 * For the eight map kinds, emits getMapElementKey and setMapElementKey, which read and write
	 * the key through the value entity's key field getter and setter. List and Queue get nothing.
	 * The key's Java type is the primitive keyword for the eight value primitives, String for
	 * String, and the qualified type name for Date, Currency, UUID and non-primitive keys.
	 */
	private final void writeImplementedCollectionMethods(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder)
	{
		switch(collection.getType()) {
			case ByteMap:
			case CharMap:
			case ShortMap:
			case IntMap:
			case LongMap:
			case FloatMap:
			case DoubleMap:
			case StringMap: {
				// for map-based collection, implement getKey/setKey methods
				final AdmType keyType = collection.getKeyType();
				final AdmEntity valueType = collection.getContains();
				final AdmField keyField = AdmGenerator.keyFieldFor(collection);
				// A map whose value entity has no matching key field stops generation with an
				// IllegalStateException naming the key type, the value entity's qualified name,
				// the map kind and the collection.
				if(keyField == null) {
					throw new IllegalStateException("No key field of type '"+ keyType.getName() + "' in entity '" + valueType.getQualifiedName(collection.getModel()) + "' which is declared as value of " + collection.getType() + " collection '"+ collection.getName() + "'");
				}
				// The qualified default covers non-primitive key types and any primitive kind that
				// falls to the default case below.
				String keyJavaType = "%{" + keyType.getJavaTypeName() + "}";
				if(keyType instanceof AdmPrimitive) {
					final AdmPrimitive primitiveKeyType = (AdmPrimitive)keyType;
					switch(primitiveKeyType.getType()) {
						case Byte: keyJavaType = "byte"; break;
						case Short: keyJavaType = "short"; break;
						case Integer: keyJavaType = "int"; break;
						case Long: keyJavaType = "long"; break;
						case Float: keyJavaType = "float"; break;
						case Double: keyJavaType = "double"; break;
						case Boolean: keyJavaType = "boolean"; break;
						case Char: keyJavaType = "char"; break;
						case String: keyJavaType = "String"; break;
						case Date:
						case Currency:
						case UUID: keyJavaType = "%{" + keyType.getJavaTypeName() + "}"; break;
						default:
							break;
					}
				}
				codeBuilder.last().appendln("    // ----- Rog Map methods -----");
				codeBuilder.last().appendln("    @Override");
				codeBuilder.last().appendln("    final protected " + keyJavaType + " getMapElementKey(final %{" + valueType.getFullName() + "} value) {");
				// The map reads an element's key through its getter, so the key is whatever the
				// value entity currently holds in its key field.
				codeBuilder.last().appendln("        return value." + AdmGenerator.fieldGetterMethodName(keyField) + "();");
				codeBuilder.last().appendln("    }");
				codeBuilder.last().appendln("");
				codeBuilder.last().appendln("    @Override");
				codeBuilder.last().appendln("    final protected void setMapElementKey(final %{" + valueType.getFullName() + "} value, final " + keyJavaType + " key) {");
				// Setting the key writes through the value entity's setter, so read-only checks
				// and change recording on that entity apply.
				codeBuilder.last().appendln("        value." + AdmGenerator.fieldSetterMethodName(keyField) + "(key);");
				codeBuilder.last().appendln("    }");
				codeBuilder.last().appendln("    // ----- Rog Map methods -----");
				break;
			}
			
			default: break;
		}

	}


	/**
	 * Writes one entity class in fixed order: header; FID and index declarations where needed;
	 * reflector fields for messages; the bitmask; readOnly for embedded; initializer;
	 * constructors; clearContent; node or read-only methods; container and pojo-shadow methods
	 * when they apply; field accessors; message-view or embedded serializers; reflector methods;
	 * store-object methods; embedded pooling, clone and copy; toJsonString and visitFields for
	 * non-embedded; index getters, validators, toString and the closing brace. The prepared field
	 * list is computed once and shared by every step, so all members agree on fields and order.
	 */
	final void generateClass(
		final AdmEntity entity,
		final boolean generateArrayGetterEmptyIfNull,
		final AdmSourceCodeBuilder codeBuilder
	)
	{
		// prepare a field list
		final List<AdmField> fields = AdmGenerator.prepareFieldList(entity);
		
		// start writing out class
		codeBuilder.last().appendln("");
		
		// class definition
		writeClassDeclaration(entity, fields, codeBuilder);

		// write out default fields (objects iff non-embedded, bitmask)
		if(!entity.isEmbedded() && (entity.containsChildren() || !entity.containedInSet().isEmpty() || entity.isTransactional())) {
			// FID and index declarations are written only for non-embedded entities that have
			// children, belong to at least one set or are transactional; the emitted setChild
			// calls, setFieldValue blocks and transactional recordFieldUpdate calls use these
			// constants.
			writeFieldFidDeclarations(entity, fields, codeBuilder);
			codeBuilder.last().appendln("");
		 	writeIndexFieldDeclarations(entity, fields, codeBuilder);
			codeBuilder.last().appendln("");
		}
		// Reflector field declarations are written only for messages, to go with the reflector
		// methods written further down.
		if(entity.isMessage()) {
			writeRogMessageReflectorFieldDeclarations(entity, fields, codeBuilder);
			codeBuilder.last().appendln("");
		}
		// The bitmask is declared for every entity, because the setters, clearers and checkers of
		// all non-child fields read and write _fieldBitmask.
		writeFieldBitmaskDeclaration(codeBuilder);
		
		// write out read only attribute for embedded entities
		if(entity.isEmbedded()) {
			// Only embedded entities get a readOnly declaration here; copyInto reads the target's
			// readOnly field directly.
			codeBuilder.last().appendln("");
			writeReadOnlyFieldDeclaration(entity, codeBuilder);			
		}
		codeBuilder.last().appendln("");

		// write out initializer
		writeInitializer(fields, codeBuilder);
		codeBuilder.last().appendln("");
		
		// write out constructor
		writeConstructors(entity, codeBuilder);
		codeBuilder.last().appendln("");
		
		// write out content clearer
		writeClearContentMethod(fields, codeBuilder);
		
		// write out rog-related methods - serialization, builder, path-related methods
		if(!entity.isEmbedded()) {
			codeBuilder.last().appendln("");
			// Non-embedded entities get the IRogNode serializers and the read-only accessors
			// inside RogNode markers; embedded entities get the read-only accessors without them.
			writeImplementedIRogNodeMethods(entity, codeBuilder);
			codeBuilder.last().appendln("");
			writeOverridenRogNodeMethods(entity, fields, codeBuilder);
		}
		else {
			codeBuilder.last().appendln("");
			writeReadOnlyGetterSetterMethods(entity, fields, codeBuilder);
		}
		// Container methods go to roots and to entities with children, the same entities that
		// extend RogRootNode or RogContainerNode in the header.
		if(entity.isRoot() || entity.containsChildren()) {
			codeBuilder.last().appendln("");
			writeOverridenRogContainerNodeMethods(entity, fields, codeBuilder);
		}
		
		// Pojo-shadow methods are written only when the entity is marked as a POJO shadow.
		if(entity.isPojoShadow()) {
			codeBuilder.last().appendln("");
			writeImplementedIRogPojoShadowNodeMethods(entity, codeBuilder);
		}

 		// write out field methods (field-specific getters/setters)
		codeBuilder.last().appendln("");
		// Field accessors come after the node and container methods and before the serializers,
		// which rely on the accessors' Jackson annotations through the mapper.
		writeFieldMethods(entity, fields, generateArrayGetterEmptyIfNull, codeBuilder);

		// write out MessageView methods if a non-embedded entity, otherwise write out object serialization methods
		codeBuilder.last().appendln("");
		// Non-embedded entities get the MessageView serializers, which pass through sync() and the
		// stored message; embedded entities get direct mapper-based serializers.
		if(!entity.isEmbedded()) {
			writeMessageViewSerializerMethods(entity, fields, codeBuilder);			
		}
		else {
			writeEmbeddedEntitySerializerMethods(entity, codeBuilder);
		}
		
		// Reflector methods are written only for messages, matching the MessageReflector interface
		// and the registration in the constructors.
		if(entity.isMessage()) {
			codeBuilder.last().appendln("");
			writeRogMessageReflectorMethods(entity, fields, codeBuilder);
		}
		
		// write out the IStoreObject methods
		if(!entity.isEmbedded()) {
			codeBuilder.last().appendln("");
			// The store-object methods receive the entity's transactional flag, which decides
			// whether setFieldValue gets real field handling or only a comment.
			writeImplementedIStoreObjectMethods(entity, fields, entity.isTransactional(), codeBuilder);
		}

		// write out implemented pooling methods
		if(entity.isEmbedded()) {
			// Only embedded entities get the no-op pooling methods.
			writeEmbeddedEntityPoolingMethods(entity, codeBuilder);
		}

		// write out cloneable methods
		if(entity.isEmbedded()) {
			// Embedded entities get clone and copy methods here; non-embedded messages got their
			// copy methods in the MessageView section.
			codeBuilder.last().appendln("");
			writeCloneMethod(entity, fields, codeBuilder);			
			writeCopyMethods(entity, fields, codeBuilder);
		}
		
		// toJsonString
		if(!entity.isEmbedded()) {
			// toJsonString is written only for non-embedded entities.
			codeBuilder.last().appendln("");
			writeToJsonStringMethod(codeBuilder);
		}

		// visit fields
		if(!entity.isEmbedded()) {
			codeBuilder.last().appendln("");
			// visitFields is written only for non-embedded entities, from the same prepared field
			// list.
			writeVisitFieldsMethod(fields, codeBuilder);
		}

		// index fields getter
		writeIndexFieldsGetter(entity, fields, codeBuilder);
		
		// validator methods
		writeValidatorMethods(entity, fields, codeBuilder);

		// write our standard toString() method
		codeBuilder.last().appendln("");
		// The second argument is true for non-embedded entities and false for embedded ones.
		writeToStringMethod(fields, !entity.isEmbedded(), codeBuilder);
		
		// last bracket
		codeBuilder.last().appendln("}");
	}
	
	/**
	 * Writes one collection class: header, constructors, store-object methods with an empty field
	 * list, map key methods for map kinds, the type-only sync, toJsonString, toString and the
	 * closing brace. No bitmask, initializer or field accessors are written, since a collection
	 * has no model fields of its own.
	 */
	final void generateClass(
			final AdmCollection collection,
			final AdmSourceCodeBuilder codeBuilder
	)
	{
		// fields are empty for collections
		final List<AdmField> fields = new ArrayList<AdmField>();
		
		codeBuilder.last().appendln("");
		
		// class definition
		writeClassDeclaration(collection, codeBuilder);

		// Collections use the UUID-based constructor pair and the factory-backed create(); there
		// is no JSON constructor, because collection deserializers return this without parsing.
		writeConstructors(collection, codeBuilder);
		codeBuilder.last().appendln("");
		
		// The empty field list and the collection type mean only the content encoding, serialize
		// and deserialize methods are written here.
		writeImplementedIStoreObjectMethods(collection, fields, true, codeBuilder);
		codeBuilder.last().appendln("");
		
		// write out the implemented collection methods
		writeImplementedCollectionMethods(collection, codeBuilder);
		codeBuilder.last().appendln("");		
		// The collection sync stores only the {"xRogType":N} object, so the JSON of a collection
		// carries its type and no elements.
		writeSyncMethod(collection, codeBuilder);
		codeBuilder.last().appendln("");
		
		// toJsonString
		writeToJsonStringMethod(codeBuilder);
		codeBuilder.last().appendln("");
		
		// write out standard toString() method
		writeToStringMethod(fields, true, codeBuilder);

		// last bracket
		codeBuilder.last().appendln("}");
	}
}
