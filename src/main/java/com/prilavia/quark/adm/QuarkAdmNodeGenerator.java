/*
 * Generates the Java source of a model's Quark-encoded classes by appending lines to the code
 * builder's last unit. generateClass for an entity writes, in order, the class line, members,
 * pooling, constructors, clearContent, accessors, the record writer and reader, JSON reading and
 * the store methods; generateClass for a collection writes a much smaller class. isChild splits
 * fields into child nodes and content, and contentFields gives the same ordered content list to
 * clearContent, the length and writer methods, the record reader and the JSON reader, so all of
 * them agree on which fields are encoded. The class declares no fields, so each call works only
 * from its arguments.
 */
package com.prilavia.quark.adm;

import com.prilavia.adm.AdmArray;
import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEntityArray;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmEnumerationArray;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmField;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.AdmPrimitiveArray;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.AdmType;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the Quark encoded classes of a model's collections, messages and entities, the Quark
 * counterpart of the json node generator. An entity is encoded as a sequence of records, one per
 * set field: [short fid][int length][length bytes], in native byte order.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {

    // ----- field kinds -----

    /**
     * True for a field held as a child node rather than as content: a collection, or a
     * non-embedded entity in a non-embedded entity. Such fields are neither cleared nor encoded.
     */
    private static boolean isChild(final AdmEntity entity, final AdmField field) {
        // Example: in a non-embedded entity, a field whose type is a non-embedded entity is a
        // child. The same field inside an embedded entity, or a field whose type is an embedded
        // entity, is content instead.
        final AdmType type = field.getType();
        return type instanceof AdmCollection || (type instanceof AdmEntity && !entity.isEmbedded() && !((AdmEntity)type).isEmbedded());
    }

    /**
     * The fields that are content of the entity: all but child nodes.
     */
    private static List<AdmField> contentFields(final AdmEntity entity, final List<AdmField> fields) {
        // Keeps the order of the fields, so clearContent, getSerializeToNativeLength,
        // serializeToNative, deserializeFrom and deserializeFromJsonNode all walk content fields
        // in one order. Records are written in this order, but the reader accepts any order
        // because it switches on each record's field id.
        final List<AdmField> content = new ArrayList<AdmField>();
        for (final AdmField field : fields) {
            if (!isChild(entity, field)) {
                content.add(field);
            }
        }
        return content;
    }

    /**
     * True when the class encodes entity values, whose lengths it takes through the child
     * serialization callback.
     */
    private static boolean encodesEntities(final AdmEntity entity, final List<AdmField> fields) {
        // An entity value or entity array among the content fields means the generated
        // serializeToNative passes this as the callback to nested entities. The class line's
        // callback interface, the _childSerializedLength field and childSerializeComplete all
        // depend on this one result.
        for (final AdmField field : contentFields(entity, fields)) {
            if (field.getType() instanceof AdmEntityArray || field.getType() instanceof AdmEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * The element type of an array type, or the type itself.
     */
    private static AdmType elementType(final AdmType type) {
        // Primitive arrays yield a new AdmPrimitive wrapping the element type, so width,
        // putStatement, getExpression and fromJson, which switch on AdmPrimitive, apply to
        // elements too. Example: a Long array gives a Long primitive of width 8.
        if (type instanceof AdmPrimitiveArray) {
            return new AdmPrimitive(((AdmPrimitiveArray)type).getType());
        }
        if (type instanceof AdmEnumerationArray) {
            return ((AdmEnumerationArray)type).getType();
        }
        return type instanceof AdmEntityArray ? ((AdmEntityArray)type).getType() : type;
    }

    /**
     * The bytes a value takes in a record: the Java width of primitives (a boolean one byte, a
     * Date its long millis), 0 for values written as text one byte per char (String, UUID,
     * Currency and enumerations), -1 for entities.
     */
    private static int width(final AdmType type) {
        // Callers branch on the sign. A positive width is a fixed-size value written by
        // putStatement. A width of 0 is text written one byte per char. A width of -1 covers
        // entities, arrays and collections, which callers handle before they ask for a width.
        if (!(type instanceof AdmPrimitive)) {
            return type instanceof AdmEnumeration ? 0 : -1;
        }
        switch (((AdmPrimitive)type).getType()) {
            case Byte:
            case Boolean:
                return 1;
            case Short:
            case Char:
                return 2;
            case Integer:
            case Float:
                return 4;
            case Long:
            case Double:
            case Date:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * True for types whose values may be null: all but the Java primitives.
     */
    private static boolean nullable(final AdmType type) {
        // The cast runs only when the width is positive, which happens only for an AdmPrimitive.
        // Arrays, entities and enumerations get -1 or 0 and so count as nullable. Date is 8 bytes
        // wide but is held as an object.
        return width(type) <= 0 || ((AdmPrimitive)type).getType() == AdmPrimitive.Type.Date;
    }

    /**
     * The value a cleared Java primitive field holds.
     */
    private static String defaultValue(final AdmPrimitive.Type type) {
        // Byte, Short, Float and Char fall to the default, a cast of 0 built from the type's
        // templated primitive name. The clearers of non-nullable fields assign this value.
        switch (type) {
            case Integer:
            case Long:
                return "0";
            case Double:
                return "0.0";
            case Boolean:
                return "false";
            default:
                return "(" + type.getTemplatedPrimitiveTypeName() + ")0";
        }
    }

    /**
     * A new instance of an entity type, to read a value into.
     */
    private static String newEntity(final AdmEntity type) {
        // A non-embedded root takes a grid argument and is given -1, the same value the pool
        // passes when it constructs a root. Every other entity uses the no-argument create.
        return type.getTemplatedJavaTypeName() + (type.isRoot() && !type.isEmbedded() ? ".create(-1)" : ".create()");
    }

    /**
     * The statement writing a fixed width value to buf.
     */
    private static String putStatement(final AdmType type, final String value) {
        // Valid only for fixed-width primitives; the cast fails for anything else. Short, Char,
        // Long, Float and Double fall to the default, which builds the ByteBuffer method name from
        // the enum constant, e.g. buf.putDouble(v). A null Date, which can occur as an array
        // element, is written as 0L.
        final AdmPrimitive.Type primitive = ((AdmPrimitive)type).getType();
        switch (primitive) {
            case Byte:
                return "buf.put(" + value + ");";
            case Boolean:
                return "buf.put((byte)(" + value + " ? 1 : 0));";
            case Integer:
                return "buf.putInt(" + value + ");";
            case Date:
                return "buf.putLong(" + value + " != null ? " + value + ".getTime() : 0L);";
            default:
                return "buf.put" + primitive.name() + "(" + value + ");";
        }
    }

    /**
     * The expression reading a fixed width value at addr + pos.
     */
    private static String getExpression(final AdmType type) {
        // The expression names addr and pos, the locals of the generated deserializeFrom, so it
        // only compiles inside that method's switch. Default cases read with IOBuffer.get plus the
        // enum name, e.g. getShort; Boolean reads one byte and treats any non-zero byte as true.
        final AdmPrimitive.Type primitive = ((AdmPrimitive)type).getType();
        switch (primitive) {
            case Boolean:
                return "%{com.prilavia.io.IOBuffer}.getByte(addr, pos) != 0";
            case Integer:
                return "%{com.prilavia.io.IOBuffer}.getInt(addr, pos)";
            case Date:
                return "new %{java.util.Date}(%{com.prilavia.io.IOBuffer}.getLong(addr, pos))";
            default:
                return "%{com.prilavia.io.IOBuffer}.get" + primitive.name() + "(addr, pos)";
        }
    }

    /**
     * The expression turning the text of a text valued type back into a value.
     */
    private static String fromText(final AdmType type, final String text) {
        // Only for enumerations and text primitives. String falls to the default and uses the text
        // as it is. Enumerations go through the generated type's static valueOf, UUID through its
        // String constructor and Currency through Currency.getInstance.
        if (type instanceof AdmEnumeration) {
            return type.getTemplatedJavaTypeName() + ".valueOf(" + text + ")";
        }
        switch (((AdmPrimitive)type).getType()) {
            case UUID:
                return "new %{com.eaio.uuid.UUID}(" + text + ")";
            case Currency:
                return "%{java.util.Currency}.getInstance(" + text + ")";
            default:
                return text;
        }
    }

    /**
     * The expression converting a Jackson JsonNode to a value of the type.
     */
    private static String fromJson(final AdmType type, final String node) {
        // Entities are checked first because width gives them -1. Text types then go through
        // fromText with asText(), and fixed-width primitives use the nearest Jackson accessor with
        // a narrowing cast where needed, e.g. (byte)v.asInt(). The default case is Date, read as
        // epoch millis.
        if (type instanceof AdmEntity) {
            return newEntity((AdmEntity)type) + ".deserializeFromJsonNode(" + node + ")";
        }
        if (width(type) == 0) {
            return fromText(type, node + ".asText()");
        }
        switch (((AdmPrimitive)type).getType()) {
            case Byte:
                return "(byte)" + node + ".asInt()";
            case Short:
                return "(short)" + node + ".asInt()";
            case Integer:
                return node + ".asInt()";
            case Long:
                return node + ".asLong()";
            case Float:
                return "(float)" + node + ".asDouble()";
            case Double:
                return node + ".asDouble()";
            case Boolean:
                return node + ".asBoolean()";
            case Char:
                // Appending a NUL char makes charAt(0) work on empty text: "" gives char 0 and
                // "xy" gives 'x'.
                return "(" + node + ".asText() + \"\\0\").charAt(0)";
            default:
                return "new %{java.util.Date}(" + node + ".asLong())";
        }
    }

    /**
     * The name the runtime's per-kind arrays and deserializers use: Int for Integer, else the type.
     */
    private static String kindName(final AdmPrimitive.Type type) {
        // Example: Integer gives Int, so the reader uses QuarkIntArrayDeserializer and the empty
        // constant EMPTY_INT_ARRAY; Long gives QuarkLongArrayDeserializer.
        return type == AdmPrimitive.Type.Integer ? "Int" : type.name();
    }

    /**
     * What an array getter hands out for a null array.
     */
    private static String emptyArray(final AdmType type) {
        // Primitive arrays share a runtime constant and entity arrays use the EMPTY_ARRAY field
        // that each entity class declares, so neither allocates. Enumeration arrays reach the last
        // line and get a new zero-length array on each call.
        if (type instanceof AdmPrimitiveArray) {
            final AdmPrimitive.Type element = ((AdmPrimitiveArray)type).getType();
            return "%{com.prilavia.adm.runtime.AdmRuntime}.EMPTY_" + kindName(element).toUpperCase() + "_ARRAY";
        }
        if (type instanceof AdmEntityArray) {
            return elementType(type).getTemplatedJavaTypeName() + ".EMPTY_ARRAY";
        }
        return "new " + elementType(type).getTemplatedJavaTypeName() + "[0]";
    }

    // ----- bitmask -----

    private static String bitmaskSet(final AdmField field) {
        // Field index i maps to word i >> 6 and bit i & 63. Example: index 70 sets bit 6 of
        // _fieldBitmask[1].
        return "_fieldBitmask[" + (field.getIndex() >> 6) + "] |= (1L << " + (field.getIndex() & 63) + ");";
    }

    private static String bitmaskClear(final AdmField field) {
        return "_fieldBitmask[" + (field.getIndex() >> 6) + "] &= ~(1L << " + (field.getIndex() & 63) + ");";
    }

    private static String bitmaskTest(final AdmField field) {
        // Comparing the masked word with the one-bit mask is true exactly when that bit is set.
        // This holds for bit 63 too, whose mask is negative.
        return "(_fieldBitmask[" + (field.getIndex() >> 6) + "] & (1L << " + (field.getIndex() & 63) + ")) == (1L << " + (field.getIndex() & 63) + ")";
    }

    /**
     * The bitmask lines of a setter: a primitive is always set; a nullable value sets the bit when
     * not null and clears it otherwise.
     */
    private void writeBitmaskUpdate(final AdmField field, final boolean nullable, final AdmSourceCodeBuilder codeBuilder) {
        // Non-nullable fields have no null to test, so their setters set the bit unconditionally.
        // For nullable fields, setting null clears the bit, so the checker reports false and the
        // serializers, which only touch fields whose checker is true, do not dereference a null
        // field value.
        if (!nullable) {
            codeBuilder.last().appendln("        " + bitmaskSet(field));
            return;
        }
        codeBuilder.last().appendln("        if (val != null) {");
        codeBuilder.last().appendln("            " + bitmaskSet(field));
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        else {");
        codeBuilder.last().appendln("            " + bitmaskClear(field));
        codeBuilder.last().appendln("        }");
    }

    /**
     * Opens a generated method or class: its javadoc lines, then its declaration.
     */
    private static void writeMemberStart(final AdmSourceCodeBuilder codeBuilder, final String declaration, final String... javadoc) {
        // Only opens the member, indented for a class body; the caller writes the body and the
        // closing brace.
        codeBuilder.last().appendln("    /**");
        for (final String line : javadoc) {
            codeBuilder.last().appendln("     * " + line);
        }
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    " + declaration + " {");
    }

    // ----- declarations -----

    private void writeClassDeclaration(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("/**");
        codeBuilder.last().appendln(" * Collection '" + collection.getName() + "' of model '" + collection.getModel().getName() + "'.");
        codeBuilder.last().appendln(" */");
        if (collection.isDeprecated()) {
            codeBuilder.last().appendln("@Deprecated");
        }
        writeAdmGeneratedAnnotations(this.getClass(), "quark", collection.getModel(), codeBuilder);
        writeFactoryTypeInfoAnnotation(collection, codeBuilder);
        // The base class follows from the collection type alone. List and Queue have their own
        // classes, and each map type selects the map base for its key kind, e.g. StringMap gives
        // RogStringMap.
        codeBuilder.last().append("final public class " + collection.getName() + " extends ");
        switch (collection.getType()) {
            case List: codeBuilder.last().append("%{com.prilavia.rog.impl.RogList}<"); break;
            case Queue: codeBuilder.last().append("%{com.prilavia.rog.impl.RogQueue}<"); break;
            case ByteMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXByteMap}<"); break;
            case CharMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXCharMap}<"); break;
            case ShortMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXShortMap}<"); break;
            case IntMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXIntMap}<"); break;
            case LongMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXLongMap}<"); break;
            case FloatMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXFloatMap}<"); break;
            case DoubleMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogXDoubleMap}<"); break;
            case StringMap: codeBuilder.last().append("%{com.prilavia.rog.impl.RogStringMap}<"); break;
            default: throw new IllegalStateException("unknown collection type '" + collection.getType() + "'");
        }
        // The generic argument is the contained entity's type, and the class implements the
        // collection's interface type. An unknown collection type has already thrown above.
        codeBuilder.last().appendln(collection.getContains().getTemplatedJavaTypeName() + "> implements " + interfaceTemplatedTypeName(collection) + " {");
    }

    /**
     * The class line (base class and interfaces by kind of entity) and EMPTY_ARRAY.
     */
    private void writeClassDeclaration(final AdmEntity entity, final boolean encodesEntities, final AdmSourceCodeBuilder codeBuilder) {
        writeJavadocTypeComment("", entity, codeBuilder);
        if (entity.isDeprecated()) {
            codeBuilder.last().appendln("@Deprecated");
        }
        writeAdmGeneratedAnnotations(this.getClass(), "quark", entity.getModel(), codeBuilder);
        writeFactoryTypeInfoAnnotation(entity, codeBuilder);
        // Non-embedded entities extend a node class chosen in this order: the root class for
        // roots, the container class when the entity contains children, otherwise the plain node.
        // Embedded entities extend nothing and only implement IRogValidatable.
        codeBuilder.last().append((entity.isFinal() ? "final " : "") + "public class " + entity.getName());
        if (!entity.isEmbedded()) {
            if (entity.isRoot()) {
                codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogRootNode}");
            }
            else if (entity.containsChildren()) {
                codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogContainerNode}");
            }
            else {
                codeBuilder.last().append(" extends %{com.prilavia.rog.impl.RogNode}");
            }
            codeBuilder.last().append(" implements " + interfaceTemplatedTypeName(entity));
            if (entity.isMessage()) {
                codeBuilder.last().append(", %{com.prilavia.sma.MessageReflector}");
            }
        }
        else {
            codeBuilder.last().append(" implements %{com.prilavia.rog.IRogValidatable}");
        }
        // Each branch above has already opened an implements clause, so the leading comma here
        // always follows one.
        if (encodesEntities) {
            codeBuilder.last().append(", %{com.prilavia.quark.IQuarkChildSerializationCompletionCallback}");
        }
        codeBuilder.last().appendln(" {");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * A preallocated empty array used to avoid garbage when returning empty arrays of this type.");
        codeBuilder.last().appendln("     */");
        // emptyArray refers to this constant for entity arrays, so each entity class must declare
        // it.
        codeBuilder.last().appendln("    final public static " + entity.getTemplatedJavaTypeName() + "[] EMPTY_ARRAY = new " + entity.getTemplatedJavaTypeName() + "[0];");
    }

    /**
     * Field ids, the bitmask, the read only flag of embedded entities, the length a child reports
     * and the JSON mapper, then the bitmask initializer.
     */
    private void writeMemberDeclarations(final AdmEntity entity, final List<AdmField> fields, final boolean encodesEntities, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("");
        // The field id constants written here are used both as the case labels of
        // deserializeFrom's switch and as the ids _beginRecord writes, which ties each record to
        // its reader.
        writeFieldFidDeclarations(entity, fields, codeBuilder);
        if (entity.isMessage()) {
            writeRogMessageReflectorFieldDeclarations(entity, fields, codeBuilder);
        }
        codeBuilder.last().appendln("");
        writeFieldBitmaskDeclaration(codeBuilder);
        if (entity.isEmbedded()) {
            writeReadOnlyFieldDeclaration(entity, codeBuilder);
        }
        if (encodesEntities) {
            // Holds the length that the latest nested entity reported through
            // childSerializeComplete. serializeToNative reads it right after each nested call,
            // before the next call overwrites it.
            codeBuilder.last().appendln("    private int _childSerializedLength;");
        }
        // A single static mapper serves all instances of the class when parsing JSON trees.
        codeBuilder.last().appendln("    final private static %{com.fasterxml.jackson.databind.ObjectMapper} _jsonMapper = new %{com.fasterxml.jackson.databind.ObjectMapper}();");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    // ----- Initializer -----");
        codeBuilder.last().appendln("    {");
        writeFieldBitmaskInitializer(fields, codeBuilder);
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- Initializer -----");
    }

    // ----- constructors and pooling -----

    /**
     * The super call of a store object's constructor, which takes the id as id.
     */
    private static void writeSuperCall(final AdmFactoryType type, final String lastArguments, final AdmSourceCodeBuilder codeBuilder) {
        final String factory = type.getFactory().getName();
        // The super constructor receives the factory's OFID and VFID constants, the type's own ID_
        // constant and the id; the caller supplies the remaining arguments as source text.
        codeBuilder.last().appendln("        super(" + factory + ".OFID,");
        codeBuilder.last().appendln("              " + factory + ".VFID,");
        codeBuilder.last().appendln("              " + factory + ".ID_" + type.getName() + ",");
        codeBuilder.last().appendln("              id,");
        codeBuilder.last().appendln("              " + lastArguments + ");");
    }

    private void writeConstructors(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- Constructors -----");
        codeBuilder.last().appendln("    " + collection.getName() + "(final %{com.eaio.uuid.UUID} id) {");
        // For a collection, the remaining argument is only the transactional flag, written as true
        // or false.
        writeSuperCall(collection, String.valueOf(collection.isTransactional()), codeBuilder);
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- Constructors -----");
    }

    /**
     * Embedded entities are plain objects; the others are made by the factory (through the pool),
     * roots with a graph id ahead of the id.
     */
    private void writeConstructors(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        final String name = entity.getName();
        codeBuilder.last().appendln("    // ----- Constructors -----");
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln("    public " + name + "() {");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + name + " create() {return new " + name + "();}");
        }
        else {
            // Example: for a root entity Customer of OrdersFactory, this writes Customer(final int
            // grid, final UUID id), create(final int grid) returning
            // OrdersFactory.createCustomer(grid), and create(grid, id). Non-roots drop the grid
            // and the separator.
            final String factoryCreate = entity.getFactory().getName() + ".create" + name;
            final String gridParameter = entity.isRoot() ? "final int grid" : "";
            final String gridArgument = entity.isRoot() ? "grid" : "";
            final String separator = entity.isRoot() ? ", " : "";
            codeBuilder.last().appendln("    " + name + "(" + gridParameter + separator + "final %{com.eaio.uuid.UUID} id) {");
            // Roots pass the transactional flag and then grid; non-roots pass only the flag.
            writeSuperCall(entity, entity.isTransactional() + separator + gridArgument, codeBuilder);
            if (entity.isMessage()) {
                // A message registers itself as its own reflector, which works because its class
                // line implements MessageReflector when isMessage is set.
                codeBuilder.last().appendln("        setMessageReflector(this);");
            }
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("    public static " + name + " create(" + gridParameter + ") {return " + factoryCreate + "(" + gridArgument + ");}");
            codeBuilder.last().appendln("    public static " + name + " create(" + gridParameter + separator + "final %{com.eaio.uuid.UUID} id) {return " + factoryCreate + "(" + gridArgument + separator + "id);}");
        }
        codeBuilder.last().appendln("    // ----- Constructors -----");
    }

    /**
     * The pool the factory creates instances through (_entityPool and its create argument), and
     * dispose and undispose, which return an instance to it and ready one taken from it.
     */
    private void writePoolingMembers(final AdmEntity entity, final AdmSourceCodeBuilder codeBuilder) {
        final String name = entity.getName();
        // The argument object lets the factory pass the id in and learn whether get constructed a
        // new instance. init resets wasCreated, so a reused argument never carries the previous
        // answer.
        final String argument = name + "PoolFactoryItemCreateArgument";
        codeBuilder.last().appendln("    // ----- Pooling -----");
        writeMemberStart(codeBuilder, "final public static class " + argument, "What the factory hands the pool: the id of the instance to create, and on return whether", "the pool created it (a pooled instance needs undispose instead).");
        codeBuilder.last().appendln("        public boolean wasCreated;");
        codeBuilder.last().appendln("        %{com.eaio.uuid.UUID} id;");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        public " + argument + "() {");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        public " + argument + " init(final %{com.eaio.uuid.UUID} id) {");
        codeBuilder.last().appendln("            this.id = id;");
        codeBuilder.last().appendln("            this.wasCreated = false;");
        codeBuilder.last().appendln("            return this;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "final public static class " + name + "Pool", "Disposed instances, handed out again before new ones are created.");
        // addFirst and pollFirst make the free list last in, first out, so the most recently
        // disposed instance is handed out first. get and put are synchronized on the pool, which
        // guards the deque.
        codeBuilder.last().appendln("        private final %{java.util.ArrayDeque}<" + name + "> _free = new %{java.util.ArrayDeque}<" + name + ">();");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public synchronized " + name + " get(final " + argument + " arg) {");
        codeBuilder.last().appendln("            final " + name + " val = _free.pollFirst();");
        // wasCreated is true only when the deque was empty and a new instance was constructed with
        // arg.id. A pooled instance still has its old id until undispose sets the new one.
        codeBuilder.last().appendln("            arg.wasCreated = val == null;");
        // Roots are constructed with grid -1, matching newEntity's create(-1).
        codeBuilder.last().appendln("            return val != null ? val : new " + name + "(" + (entity.isRoot() ? "-1, " : "") + "arg.id);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("        final public synchronized void put(final " + name + " val) {");
        codeBuilder.last().appendln("            _free.addFirst(val);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    final public static " + name + "Pool _entityPool = new " + name + "Pool();");
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "final public void dispose()", "Empties this instance and returns it to the pool.");
        // Clearing before put means instances in the pool hold no content. Child nodes, which
        // clearContent leaves alone, stay attached.
        codeBuilder.last().appendln("        clearContent();");
        codeBuilder.last().appendln("        _entityPool.put(this);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "final public void undispose(final %{com.eaio.uuid.UUID} id)", "Readies an instance taken from the pool: no content, and the given id.");
        // Until this runs, an instance returned by get still has the id it had when it was
        // disposed.
        codeBuilder.last().appendln("        clearContent();");
        codeBuilder.last().appendln("        setId(id);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- Pooling -----");
    }

    /**
     * clearContent clears every content field, emptying entity values and entity array items
     * first; child nodes are left as they are.
     */
    private void writeClearContentMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    final public void clearContent() {");
        // Only content fields are cleared; child nodes keep their values.
        for (final AdmField field : contentFields(entity, fields)) {
            final String getter = fieldGetterMethodName(field) + "()";
            if (field.getType() instanceof AdmEntity) {
                // A nested entity value is emptied through its own clearContent before the clearer
                // drops the reference, so the instance is left empty even if it is still held
                // elsewhere. Entity array elements are emptied the same way, and null elements are
                // skipped.
                codeBuilder.last().appendln("        if (" + getter + " != null) {");
                codeBuilder.last().appendln("            " + getter + ".clearContent();");
                codeBuilder.last().appendln("        }");
            }
            else if (field.getType() instanceof AdmEntityArray) {
                codeBuilder.last().appendln("        if (" + getter + " != null) {");
                codeBuilder.last().appendln("            for (" + elementType(field.getType()).getTemplatedJavaTypeName() + " v : " + getter + ") {");
                codeBuilder.last().appendln("                if (v != null) {");
                codeBuilder.last().appendln("                    v.clearContent();");
                codeBuilder.last().appendln("                }");
                codeBuilder.last().appendln("            }");
                codeBuilder.last().appendln("        }");
            }
            // The clearer resets the variable and clears the field's bit, so the checker turns
            // false.
            codeBuilder.last().appendln("        " + fieldClearerMethodName(field) + "();");
        }
        codeBuilder.last().appendln("    }");
    }

    // ----- field accessors -----

    /**
     * Opens an accessor: a blank line, the deprecation comment and the signature.
     */
    private void writeAccessorStart(final AdmEntity entity, final AdmField field, final String signature, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln();
        writeDeprecationComment("    ", field, codeBuilder);
        codeBuilder.last().appendln("    " + fieldAccessorFinalModifier(entity) + "public " + signature + " {");
    }

    /**
     * The clearer, running the given statements, and the checker, returning the given test.
     */
    private void writeClearAndHasMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder, final String hasExpression, final String... clearStatements) {
        writeAccessorStart(entity, field, "void " + fieldClearerMethodName(field) + "()", codeBuilder);
        for (final String statement : clearStatements) {
            codeBuilder.last().appendln("        " + statement);
        }
        codeBuilder.last().appendln("    }");
        writeAccessorStart(entity, field, "boolean " + fieldCheckerMethodName(field) + "()", codeBuilder);
        codeBuilder.last().appendln("        return " + hasExpression + ";");
        codeBuilder.last().appendln("    }");
    }

    /**
     * A field held in a value variable (primitive, enumeration, entity value, or array of these):
     * set, with, get, for arrays getXEmptyIfNull (which get returns when
     * generateArrayGetterEmptyIfNull is set), the Optional getter, clear and has.
     */
    private void writeValueFieldMethods(final AdmEntity entity, final AdmField field, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
        final AdmType type = field.getType();
        final String javaType = type.getTemplatedPrimitiveTypeName();
        final String var = fieldValueVarName(field);
        final boolean array = type instanceof AdmArray;

        codeBuilder.last().appendln();
        if (field.isDeprecated()) {
            codeBuilder.last().appendln("    @Deprecated");
        }
        codeBuilder.last().appendln("    private " + javaType + " " + var + ";");

        writeAccessorStart(entity, field, "void " + fieldSetterMethodName(field) + "(final " + javaType + " val)", codeBuilder);
        // The read-only validator lines go before the assignment, so the check runs before the
        // value or the bit changes.
        writeReadOnlyValidator(entity, codeBuilder);
        codeBuilder.last().appendln("        " + var + " = val;");
        writeBitmaskUpdate(field, nullable(type), codeBuilder);
        codeBuilder.last().appendln("    }");
        writeFieldFluentMethods(entity, field, codeBuilder);

        writeAccessorStart(entity, field, javaType + " " + fieldGetterMethodName(field) + "()", codeBuilder);
        // With generateArrayGetterEmptyIfNull set, an array getter returns getXEmptyIfNull() and
        // so never returns null. Otherwise it returns the variable, null included.
        codeBuilder.last().appendln("        return " + (array && generateArrayGetterEmptyIfNull ? fieldGetterMethodName(field) + "EmptyIfNull()" : var) + ";");
        codeBuilder.last().appendln("    }");
        if (array) {
            writeAccessorStart(entity, field, javaType + " " + fieldGetterMethodName(field) + "EmptyIfNull()", codeBuilder);
            // The empty value comes from emptyArray: a shared constant for primitive and entity
            // arrays, and a new array for enumeration arrays.
            codeBuilder.last().appendln("        return " + var + " != null ? " + var + " : " + emptyArray(type) + ";");
            codeBuilder.last().appendln("    }");
        }
        writeOptionalGetterMethods(entity, field, codeBuilder);

        // Nullable types reset to null and the others to defaultValue. The cast is valid because
        // non-nullable types are fixed-width primitives.
        final String reset = nullable(type) ? "null" : defaultValue(((AdmPrimitive)type).getType());
        // The checker tests the bitmask, not the variable, so a primitive set to its default value
        // still counts as set and is encoded.
        writeClearAndHasMethods(entity, field, codeBuilder, bitmaskTest(field), var + " = " + reset + ";", bitmaskClear(field));
    }

    /**
     * A child node field: a collection, created on first get, or a non-embedded entity set and got
     * through setChild and getChild.
     */
    private void writeChildFieldMethods(final AdmEntity entity, final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        final AdmType type = field.getType();
        final String javaType = type.getTemplatedJavaTypeName();
        final String fid = fieldFidVarName(field);
        // Child fields have no variable and no bit. The value lives in the node's child slot,
        // keyed by the field id.
        writeAccessorStart(entity, field, javaType + " " + fieldGetterMethodName(field) + "()", codeBuilder);
        if (type instanceof AdmCollection) {
            // A collection getter never returns null: a missing collection is created through its
            // factory and stored with setChild before it is returned. Collections get no setter,
            // clearer or checker.
            codeBuilder.last().appendln("        " + javaType + " val = (" + javaType + ")getChild(" + fid + ");");
            codeBuilder.last().appendln("        if (val == null) {");
            codeBuilder.last().appendln("            setChild(" + fid + ", val = " + ((AdmCollection)type).getFactory().getName() + ".create" + type.getName() + "());");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        return val;");
            codeBuilder.last().appendln("    }");
            return;
        }
        codeBuilder.last().appendln("        return (" + javaType + ")getChild(" + fid + ");");
        codeBuilder.last().appendln("    }");

        writeAccessorStart(entity, field, "void " + fieldSetterMethodName(field) + "(final " + javaType + " val)", codeBuilder);
        // The setter skips setChild when the same reference is already held, so setting the
        // current child again changes nothing.
        codeBuilder.last().appendln("        if (val != " + fieldGetterMethodName(field) + "()) {");
        codeBuilder.last().appendln("            setChild(" + fid + ", val);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        writeFieldFluentMethods(entity, field, codeBuilder);
        writeOptionalGetterMethods(entity, field, codeBuilder);
        // Clearing a child entity sets it to null, and the checker is a null test on the getter.
        writeClearAndHasMethods(entity, field, codeBuilder, fieldGetterMethodName(field) + "() != null", fieldSetterMethodName(field) + "(null);");
    }

    private void writeFieldMethods(final AdmEntity entity, final List<AdmField> fields, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- Field getter/setter methods -----");
        for (final AdmField field : fields) {
            final AdmType type = field.getType();
            // Any other type class throws IllegalArgumentException before any accessor for that
            // field is written.
            if (!(type instanceof AdmPrimitive || type instanceof AdmArray || type instanceof AdmEnumeration || type instanceof AdmEntity || type instanceof AdmCollection)) {
                throw new IllegalArgumentException("unknown field type '" + type.getTemplatedJavaTypeName() + "' (class=" + type.getClass().getName() + ")");
            }
            if (isChild(entity, field)) {
                writeChildFieldMethods(entity, field, codeBuilder);
            }
            else {
                writeValueFieldMethods(entity, field, generateArrayGetterEmptyIfNull, codeBuilder);
            }
        }
        codeBuilder.last().appendln("    // ----- Field getter/setter methods -----");
    }

    // ----- Quark encoding -----

    /**
     * getSerializeToNativeLength: per set field a 6 byte header plus its value.
     */
    private void writeSerializeToNativeLengthMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        writeMemberStart(codeBuilder, "final public int getSerializeToNativeLength()", "The number of bytes serializeToNative writes.");
        // Must agree byte for byte with serializeToNative. Each record header is a 2-byte fid plus
        // a 4-byte length, which is the 6 added for each set field.
        codeBuilder.last().appendln("        int len = 0;");
        for (final AdmField field : contentFields(entity, fields)) {
            final AdmType type = field.getType();
            final AdmType element = elementType(type);
            final String var = fieldValueVarName(field);
            final String loop = "            for (final " + element.getTemplatedPrimitiveTypeName() + " v : " + var + ") ";
            codeBuilder.last().appendln("        if (" + fieldCheckerMethodName(field) + "()) {");
            if (type instanceof AdmEntityArray) {
                // Each element adds a 4-byte length, and a non-null element also adds its own
                // records. A null element is only the 4 bytes of its -1 length.
                codeBuilder.last().appendln("            len += 6;");
                codeBuilder.last().appendln(loop + "len += 4 + (v != null ? v.getSerializeToNativeLength() : 0);");
            }
            else if (type instanceof AdmArray && width(element) == 0) {
                codeBuilder.last().appendln("            len += 6;");
                // Each text element is a 2-byte length plus one byte per char. Example: ["alpha",
                // null] gives 6 + 7 + 2 = 15.
                codeBuilder.last().appendln(loop + "len += 2 + _text(v).length();");
            }
            else if (type instanceof AdmArray) {
                // Fixed-width arrays have no per-element header. Example: three ints give 6 + 3 *
                // 4 = 18.
                codeBuilder.last().appendln("            len += 6 + " + var + ".length * " + width(element) + ";");
            }
            else if (type instanceof AdmEntity) {
                // A set entity value is non-null because its setter clears the bit on null, so the
                // value can report its own length.
                codeBuilder.last().appendln("            len += 6 + " + var + ".getSerializeToNativeLength();");
            }
            else {
                // Example: the String "quark" gives 6 + 5 = 11, and a Double gives 6 + 8 = 14.
                codeBuilder.last().appendln("            len += 6 + " + (width(type) == 0 ? "_text(" + var + ").length()" : String.valueOf(width(type))) + ";");
            }
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("        return len;");
        codeBuilder.last().appendln("    }");
    }

    /**
     * serializeToNative(ByteBuffer, callback): the records of the set fields. An entity value is
     * written by the entity itself, which reports its length back through this class's
     * childSerializeComplete; the parent writes the record (or array element) length from it.
     */
    private void writeSerializeToBufferMethod(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        writeMemberStart(codeBuilder, "final public int serializeToNative(final %{java.nio.ByteBuffer} buf, final %{com.prilavia.quark.IQuarkChildSerializationCompletionCallback} callback)", "Writes a record per set field at the buffer's position (native byte order), reports the", "bytes written to the callback where one is given, and returns them.");
        // start marks where this entity's records begin, so the length at the end counts only its
        // own bytes, even inside a parent's buffer.
        codeBuilder.last().appendln("        final int start = buf.position();");
        for (final AdmField field : contentFields(entity, fields)) {
            final AdmType type = field.getType();
            final AdmType element = elementType(type);
            final String var = fieldValueVarName(field);
            codeBuilder.last().appendln("        if (" + fieldCheckerMethodName(field) + "()) {");
            // p is the position of the record's 4-byte length, which stays 0 until the value has
            // been written.
            codeBuilder.last().appendln("            final int p = _beginRecord(buf, " + fieldFidVarName(field) + ");");
            if (type instanceof AdmEntity) {
                // The nested entity writes its records straight after the header and reports its
                // byte count through childSerializeComplete. That count goes into the header at p,
                // which is why this branch skips _endRecord.
                codeBuilder.last().appendln("            " + var + ".serializeToNative(buf, this);");
                codeBuilder.last().appendln("            buf.putInt(p, _childSerializedLength);");
                codeBuilder.last().appendln("        }");
                continue;
            }
            if (type instanceof AdmArray) {
                codeBuilder.last().appendln("            for (final " + element.getTemplatedPrimitiveTypeName() + " v : " + var + ") {");
                if (type instanceof AdmEntityArray) {
                    codeBuilder.last().appendln("                final int e = buf.position();");
                    // Each element starts with a 4-byte length that stays -1 unless it is
                    // overwritten. A null element keeps the -1, which the reader turns back into
                    // null.
                    codeBuilder.last().appendln("                buf.putInt(-1);");
                    codeBuilder.last().appendln("                if (v != null) {");
                    codeBuilder.last().appendln("                    v.serializeToNative(buf, this);");
                    codeBuilder.last().appendln("                    buf.putInt(e, _childSerializedLength);");
                    codeBuilder.last().appendln("                }");
                }
                else if (width(element) == 0) {
                    // _text turns null elements into empty text, so each element is a 2-byte
                    // length followed by that many bytes.
                    codeBuilder.last().appendln("                final String s = _text(v);");
                    codeBuilder.last().appendln("                buf.putShort((short)s.length());");
                    codeBuilder.last().appendln("                _putText(buf, s);");
                }
                else {
                    codeBuilder.last().appendln("                " + putStatement(element, "v"));
                }
                codeBuilder.last().appendln("            }");
            }
            else {
                // Text scalars write their chars with no length of their own, because the record
                // length bounds them. Fixed-width scalars use putStatement.
                codeBuilder.last().appendln("            " + (width(type) == 0 ? "_putText(buf, _text(" + var + "));" : putStatement(type, var)));
            }
            // _endRecord derives the length from the current position, so the header matches the
            // bytes actually written.
            codeBuilder.last().appendln("            _endRecord(buf, p);");
            codeBuilder.last().appendln("        }");
        }
        // When a callback is given, it is the parent that called this method, which reads the
        // length back from its _childSerializedLength. The writers to native memory and to byte
        // arrays pass null.
        codeBuilder.last().appendln("        final int length = buf.position() - start;");
        codeBuilder.last().appendln("        if (callback != null) {");
        codeBuilder.last().appendln("            callback.childSerializeComplete(length);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return length;");
        codeBuilder.last().appendln("    }");
    }

    /**
     * The case of deserializeFrom's switch that reads one field's record at addr + pos, len bytes.
     */
    private void writeDeserializeCase(final AdmField field, final AdmSourceCodeBuilder codeBuilder) {
        final AdmType type = field.getType();
        final AdmType element = elementType(type);
        final String setter = fieldSetterMethodName(field);
        final String elementJavaType = element.getTemplatedPrimitiveTypeName();
        // A non-array record yields one value: a nested entity read from the record's bytes into a
        // new instance, text read out and converted, or a fixed-width value read at pos.
        if (!(type instanceof AdmArray)) {
            final String value = type instanceof AdmEntity ? newEntity((AdmEntity)type) + ".deserializeFrom(addr, pos, len)" : width(type) == 0 ? fromText(type, "_getText(addr, pos, len)") : getExpression(type);
            codeBuilder.last().appendln("                case " + fieldFidVarName(field) + ": " + setter + "(" + value + "); break;");
            return;
        }
        codeBuilder.last().appendln("                case " + fieldFidVarName(field) + ": {");
        if (type instanceof AdmEntityArray) {
            // Steps past one element: its 4-byte length plus its bytes, counting the -1 of a null
            // element as 0. Example: a 10-byte element followed by a null one puts e at pos, pos +
            // 14, then pos + 18.
            final String next = "e += 4 + Math.max(0, %{com.prilavia.io.IOBuffer}.getInt(addr, e))";
            codeBuilder.last().appendln("                    int n = 0;");
            // The first pass counts the elements so the array can be sized exactly before the
            // second pass reads them.
            codeBuilder.last().appendln("                    for (int e = pos; e < pos + len; " + next + ") {");
            codeBuilder.last().appendln("                        n++;");
            codeBuilder.last().appendln("                    }");
            codeBuilder.last().appendln("                    final " + elementJavaType + "[] vals = new " + elementJavaType + "[n];");
            codeBuilder.last().appendln("                    for (int i = 0, e = pos; i < n; i++, " + next + ") {");
            codeBuilder.last().appendln("                        final int elementLength = %{com.prilavia.io.IOBuffer}.getInt(addr, e);");
            // A negative element length marks a null element; otherwise the element's records
            // start 4 bytes after its length.
            codeBuilder.last().appendln("                        vals[i] = elementLength < 0 ? null : " + newEntity((AdmEntity)element) + ".deserializeFrom(addr, e + 4, elementLength);");
            codeBuilder.last().appendln("                    }");
        }
        else if (width(element) == 0) {
            codeBuilder.last().appendln("                    final %{com.prilavia.quark.QuarkStringArrayDeserializer} d = %{com.prilavia.quark.QuarkStringArrayDeserializer}.create().init(addr, pos, len);");
            codeBuilder.last().appendln("                    int n = 0;");
            // This pass only counts, using nextLength to advance over each element; toFirst then
            // rewinds the deserializer for the reading pass.
            codeBuilder.last().appendln("                    for (; d.hasNext(); n++) {");
            codeBuilder.last().appendln("                        d.nextLength();");
            codeBuilder.last().appendln("                    }");
            codeBuilder.last().appendln("                    d.toFirst();");
            codeBuilder.last().appendln("                    final " + elementJavaType + "[] vals = new " + elementJavaType + "[n];");
            codeBuilder.last().appendln("                    for (int i = 0; i < n; i++) {");
            codeBuilder.last().appendln("                        final String s = d.next();");
            // Null elements were written as empty text; only strings read empty text as a value.
            final boolean string = element instanceof AdmPrimitive && ((AdmPrimitive)element).getType() == AdmPrimitive.Type.String;
            codeBuilder.last().appendln("                        vals[i] = " + (string ? "s" : "s.isEmpty() ? null : " + fromText(element, "s")) + ";");
            codeBuilder.last().appendln("                    }");
        }
        else {
            final AdmPrimitive.Type primitive = ((AdmPrimitive)element).getType();
            final String deserializer = "%{com.prilavia.quark.Quark" + kindName(primitive) + "ArrayDeserializer}";
            // The deserializer, set up over the record's bytes, gives the element count, and getTo
            // copies all the values into the new array.
            codeBuilder.last().appendln("                    final " + deserializer + " d = " + deserializer + ".create().init(addr, pos, len);");
            codeBuilder.last().appendln("                    final " + elementJavaType + "[] vals = new " + elementJavaType + "[d.numElements()];");
            codeBuilder.last().appendln("                    d.getTo(vals, 0);");
        }
        // The setter is called once with the filled array, so the bit is set even for an empty
        // array.
        codeBuilder.last().appendln("                    " + setter + "(vals);");
        codeBuilder.last().appendln("                    break;");
        codeBuilder.last().appendln("                }");
    }

    /**
     * deserializeFrom(long, int, int), which reads the records, and the forms that copy their
     * input to native memory and hand on to it.
     */
    private void writeDeserializeFromMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        final String type = entity.getTemplatedJavaTypeName();
        writeMemberStart(codeBuilder, "final public " + type + " deserializeFrom(final long addr, final int offset, final int length)", "Clears the content, then sets the fields of the records in the length bytes at addr +", "offset; records of unknown field ids are skipped.");
        // Clearing first means fields without a record end up cleared rather than keeping earlier
        // content.
        codeBuilder.last().appendln("        clearContent();");
        codeBuilder.last().appendln("        final int end = offset + length;");
        codeBuilder.last().appendln("        int pos = offset;");
        codeBuilder.last().appendln("        while (pos < end) {");
        // Fewer than 6 remaining bytes cannot hold a fid and a length. Example: with end 20 and
        // pos 16, this throws instead of reading past end.
        codeBuilder.last().appendln("            if (end - pos < 6) {");
        codeBuilder.last().appendln("                throw new IllegalStateException(\"truncated record header at offset \" + pos);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            final int fid = %{com.prilavia.io.IOBuffer}.getShort(addr, pos);");
        codeBuilder.last().appendln("            final int len = %{com.prilavia.io.IOBuffer}.getInt(addr, pos + 2);");
        codeBuilder.last().appendln("            pos += 6;");
        // A negative length, or one that runs past end, throws, so each case reads only between
        // addr + pos and addr + pos + len.
        codeBuilder.last().appendln("            if (len < 0 || len > end - pos) {");
        codeBuilder.last().appendln("                throw new IllegalStateException(\"record of field \" + fid + \" (\" + len + \" bytes) overruns its sequence at offset \" + pos);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            switch (fid) {");
        for (final AdmField field : contentFields(entity, fields)) {
            writeDeserializeCase(field, codeBuilder);
        }
        // Unknown field ids, and the ids of child fields, which have no case, end up here, and the
        // record is skipped by its length.
        codeBuilder.last().appendln("                default: break;");
        codeBuilder.last().appendln("            }");
        // Advancing by len rather than by what a case read keeps the walk aligned on record
        // boundaries.
        codeBuilder.last().appendln("            pos += len;");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return this;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    final public " + type + " deserializeFrom(final %{com.prilavia.io.IOBuffer} buf, final int offset, final int length) {");
        // Reads directly from the IOBuffer's native memory, so offset and length are relative to
        // its address.
        codeBuilder.last().appendln("        return deserializeFrom(buf.getNativeAddress(), offset, length);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    final public " + type + " deserializeFrom(final byte[] bytes, final int offset, final int length) {");
        // A byte array has no native address, so its bytes are copied into a new native staging
        // buffer of exactly length bytes and read from offset 0.
        codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} staging = %{com.prilavia.io.IOBuffer}.create(length);");
        codeBuilder.last().appendln("        staging.getBufferUnsafe().put(bytes, offset, length);");
        codeBuilder.last().appendln("        return deserializeFromStaging(staging, length);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "final public " + type + " deserializeFrom(final %{java.nio.ByteBuffer} buffer)", "Reads the buffer's remaining bytes, leaving its position as it is.");
        codeBuilder.last().appendln("        final int length = buffer.remaining();");
        codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} staging = %{com.prilavia.io.IOBuffer}.create(length);");
        // duplicate shares the content but has its own position, so copying from it leaves the
        // caller's buffer position unchanged.
        codeBuilder.last().appendln("        staging.getBufferUnsafe().put(buffer.duplicate());");
        codeBuilder.last().appendln("        return deserializeFromStaging(staging, length);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    private " + type + " deserializeFromStaging(final %{com.prilavia.io.IOBuffer} staging, final int length) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            return deserializeFrom(staging, 0, length);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        finally {");
        // reachabilityFence keeps staging strongly reachable until the read is done, because
        // deserializeFrom holds only its raw address.
        codeBuilder.last().appendln("            %{java.lang.ref.Reference}.reachabilityFence(staging);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * The Quark encoding: its length, the writers (into a buffer, native memory or a byte array),
     * the child callback, the readers and the record and text helpers they share.
     */
    private void writeQuarkSerializerMethods(final AdmEntity entity, final List<AdmField> fields, final boolean encodesEntities, final AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("    // ----- Quark serialization -----");
        writeSerializeToNativeLengthMethod(entity, fields, codeBuilder);
        codeBuilder.last().appendln("");
        writeSerializeToBufferMethod(entity, fields, codeBuilder);
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "final public int serializeToNative(final long address, final int offset)", "Writes the records to native memory at address + offset and returns the bytes written.");
        // The length is computed first so the staging buffer can be sized exactly. The records are
        // then written there with no callback and copied to address + offset, and the fence keeps
        // staging reachable through the copy.
        codeBuilder.last().appendln("        final int length = getSerializeToNativeLength();");
        codeBuilder.last().appendln("        final %{com.prilavia.io.IOBuffer} staging = %{com.prilavia.io.IOBuffer}.create(length);");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            serializeToNative(staging.getBufferUnsafe(), null);");
        codeBuilder.last().appendln("            %{com.prilavia.io.IOBuffer}.copy(staging.getNativeAddress(), 0, address, offset, length);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        finally {");
        codeBuilder.last().appendln("            %{java.lang.ref.Reference}.reachabilityFence(staging);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        return length;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    final public byte[] serializeToByteArray() {");
        codeBuilder.last().appendln("        final byte[] bytes = new byte[getSerializeToNativeLength()];");
        // The wrapped array is set to native byte order, the order the records use.
        codeBuilder.last().appendln("        serializeToNative(%{java.nio.ByteBuffer}.wrap(bytes).order(%{java.nio.ByteOrder}.nativeOrder()), null);");
        codeBuilder.last().appendln("        return bytes;");
        codeBuilder.last().appendln("    }");
        if (encodesEntities) {
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    @Override");
            // Nested entities call this on their parent at the end of their serializeToNative,
            // which is how the parent learns each child's length.
            codeBuilder.last().appendln("    final public void childSerializeComplete(final int serializedLength) {");
            codeBuilder.last().appendln("        _childSerializedLength = serializedLength;");
            codeBuilder.last().appendln("    }");
        }
        codeBuilder.last().appendln("");
        writeDeserializeFromMethods(entity, fields, codeBuilder);
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "private static int _beginRecord(final %{java.nio.ByteBuffer} buf, final int fid)", "Writes a record header with a zero length and returns the position of the length.");
        // Example: at position 100, the fid fills bytes 100 and 101, the zero length fills 102 to
        // 105, and 102 is returned.
        codeBuilder.last().appendln("        buf.putShort((short)fid);");
        codeBuilder.last().appendln("        buf.putInt(0);");
        codeBuilder.last().appendln("        return buf.position() - 4;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    private static void _endRecord(final %{java.nio.ByteBuffer} buf, final int lengthPosition) {");
        // Continuing the example, 8 value bytes leave the position at 114, so the length written
        // at 102 is 114 - 102 - 4 = 8.
        codeBuilder.last().appendln("        buf.putInt(lengthPosition, buf.position() - lengthPosition - 4);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "private static String _text(final Object val)", "The text a String, UUID, Currency or enumeration value is written as; empty for null.");
        // Null becomes empty text, so a null value and an empty value are written the same way.
        codeBuilder.last().appendln("        return val != null ? val.toString() : \"\";");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    private static void _putText(final %{java.nio.ByteBuffer} buf, final String text) {");
        codeBuilder.last().appendln("        for (int i = 0; i < text.length(); i++) {");
        // Each char is cast to one byte, the one-byte-per-char form that QuarkString reads back
        // through ISO-8859-1.
        codeBuilder.last().appendln("            buf.put((byte)text.charAt(i));");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    private static String _getText(final long addr, final int offset, final int length) {");
        // A new QuarkString is made per call, so no byte buffer is shared between calls or
        // threads.
        codeBuilder.last().appendln("        final %{com.prilavia.quark.QuarkString} text = new %{com.prilavia.quark.QuarkString}();");
        codeBuilder.last().appendln("        text.setFrom(addr, offset, length);");
        codeBuilder.last().appendln("        return text.toString();");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- Quark serialization -----");
    }

    // ----- JSON -----

    /**
     * deserializeFromJson and deserializeFromRawJson, which parse the text, and
     * deserializeFromJsonNode, which sets each content field the JSON object names.
     */
    private void writeJsonDeserializerMethods(final AdmEntity entity, final List<AdmField> fields, final AdmSourceCodeBuilder codeBuilder) {
        final String type = entity.getTemplatedJavaTypeName();
        codeBuilder.last().appendln("    // ----- JSON -----");
        codeBuilder.last().appendln("    final public " + type + " deserializeFromJson(final String json) {");
        // deserializeFromJson and deserializeFromRawJson behave the same; both parse the whole
        // text into a tree first.
        codeBuilder.last().appendln("        return deserializeFromRawJson(json);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    final public " + type + " deserializeFromRawJson(final String json) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            return deserializeFromJsonNode(_jsonMapper.readTree(json));");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        catch (%{java.io.IOException} e) {");
        // Parse failures surface as an unchecked RuntimeException wrapping the IOException.
        codeBuilder.last().appendln("            throw new RuntimeException(e);");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        writeMemberStart(codeBuilder, "final public " + type + " deserializeFromJsonNode(final %{com.fasterxml.jackson.databind.JsonNode} node)", "Clears the content, then sets the fields the JSON object names.");
        // Clearing first leaves cleared any field that the object omits or gives as JSON null.
        codeBuilder.last().appendln("        clearContent();");
        codeBuilder.last().appendln("        %{com.fasterxml.jackson.databind.JsonNode} v;");
        for (final AdmField field : contentFields(entity, fields)) {
            final AdmType fieldType = field.getType();
            // The assignment inside the test keeps the looked-up node, keyed by the field's JSON
            // name, in v for the setter line below.
            final String get = "(v = node.get(\"" + field.getJsonName() + "\")) != null";
            final String setter = fieldSetterMethodName(field);
            if (!(fieldType instanceof AdmArray)) {
                // A non-array field is set only when it is present and not JSON null. A value of
                // the wrong JSON type is still converted, e.g. asInt gives 0 for text that is not
                // a number.
                codeBuilder.last().appendln("        if (" + get + " && !v.isNull()) {");
                codeBuilder.last().appendln("            " + setter + "(" + fromJson(fieldType, "v") + ");");
                codeBuilder.last().appendln("        }");
                continue;
            }
            final AdmType element = elementType(fieldType);
            // Array fields are set only from a JSON array; any other value leaves the field
            // cleared.
            codeBuilder.last().appendln("        if (" + get + " && v.isArray()) {");
            codeBuilder.last().appendln("            final " + element.getTemplatedPrimitiveTypeName() + "[] vals = new " + element.getTemplatedPrimitiveTypeName() + "[v.size()];");
            codeBuilder.last().appendln("            for (int i = 0; i < vals.length; i++) {");
            // Nullable elements map JSON null to null. Fixed-width primitive elements have no null
            // check and convert JSON null with the Jackson accessor, so asInt gives 0, for
            // example.
            codeBuilder.last().appendln("                vals[i] = " + (nullable(element) ? "v.get(i).isNull() ? null : " : "") + fromJson(element, "v.get(i)") + ";");
            codeBuilder.last().appendln("            }");
            codeBuilder.last().appendln("            " + setter + "(vals);");
            codeBuilder.last().appendln("        }");
        }
        codeBuilder.last().appendln("        return this;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- JSON -----");
    }

    // ----- store object -----

    /**
     * getContentEncodingType, serialize and deserialize; collections hand on to the runtime's store
     * replication, entities carry their records in a binary packet body.
     */
    private void writeStoreObjectMethods(final AdmFactoryType type, final AdmSourceCodeBuilder codeBuilder) {
        // Both kinds report the Quark encoding; only the packet handling differs.
        final boolean collection = type instanceof AdmCollection;
        codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public EncodingType getContentEncodingType() {");
        codeBuilder.last().appendln("        return EncodingType.Quark;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public %{com.prilavia.pkt.PktPacket} serialize() {");
        // Collections hand serialization to the runtime's store commit form and, below,
        // deserialization to its replication form, then return themselves.
        if (collection) {
            codeBuilder.last().appendln("        return serializeForStoreCommit();");
        }
        else {
            // An entity's packet has a binary body holding serializeToByteArray's bytes, the
            // record sequence that deserializeFrom(PktPacket) reads back.
            codeBuilder.last().appendln("        final %{com.prilavia.pkt.PktPacket} packet = %{com.prilavia.pkt.PktFactory}.getInstance().createPacket(%{com.prilavia.pkt.types.PktBodyTypesBase}.BINARY);");
            codeBuilder.last().appendln("        ((%{com.prilavia.pkt.types.PktBodyBinary})packet.getBody()).setBytes(serializeToByteArray());");
            codeBuilder.last().appendln("        return packet;");
        }
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserialize(final %{com.prilavia.pkt.PktPacket} packet) {");
        if (collection) {
            codeBuilder.last().appendln("        deserializeFromStoreReplicationOrInit(packet);");
            codeBuilder.last().appendln("        return this;");
        }
        else {
            codeBuilder.last().appendln("        return deserializeFrom(packet);");
        }
        codeBuilder.last().appendln("    }");
        if (!collection) {
            codeBuilder.last().appendln("    final public " + type.getTemplatedJavaTypeName() + " deserializeFrom(final %{com.prilavia.pkt.PktPacket} packet) {");
            // The body bytes go through the byte array reader, which stages them in native memory.
            codeBuilder.last().appendln("        final byte[] bytes = ((%{com.prilavia.pkt.types.PktBodyBinary})packet.getBody()).getBytes();");
            codeBuilder.last().appendln("        return deserializeFrom(bytes, 0, bytes.length);");
            codeBuilder.last().appendln("    }");
        }
        codeBuilder.last().appendln("    // ----- IStoreObject methods -----");
    }

    /**
     * For map collections, getMapElementKey and setMapElementKey over the key field of the
     * collection's entity.
     */
    private void writeMapKeyMethods(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
        // Lists and queues have no keys, so only map collections get these overrides.
        if (collection.getType() == AdmCollection.Type.List || collection.getType() == AdmCollection.Type.Queue) {
            return;
        }
        final AdmType keyType = collection.getKeyType();
        final AdmEntity valueType = collection.getContains();
        // The key field is looked up on the contained entity. Without one, the map could not
        // derive keys, so generation stops with an IllegalStateException naming the entity and the
        // collection.
        final AdmField keyField = keyFieldFor(collection);
        if (keyField == null) {
            throw new IllegalStateException("No key field of type '" + keyType.getName() + "' in entity '" + valueType.getQualifiedName(collection.getModel()) + "' which is declared as value of " + collection.getType() + " collection '" + collection.getName() + "'");
        }
        // primitive keys take the primitive names of the primitive keyed map base classes
        final String keyJavaType = keyType instanceof AdmPrimitive ? keyType.getTemplatedPrimitiveTypeName() : "%{" + keyType.getJavaTypeName() + "}";
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    // ----- Rog Map methods -----");
        codeBuilder.last().appendln("    @Override");
        // getMapElementKey reads an element's key through its key field's getter, and
        // setMapElementKey writes it through the setter, so an element's key and that field hold
        // the same value.
        codeBuilder.last().appendln("    final protected " + keyJavaType + " getMapElementKey(final %{" + valueType.getFullName() + "} value) {");
        codeBuilder.last().appendln("        return value." + fieldGetterMethodName(keyField) + "();");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final protected void setMapElementKey(final %{" + valueType.getFullName() + "} value, final " + keyJavaType + " key) {");
        codeBuilder.last().appendln("        value." + fieldSetterMethodName(keyField) + "(key);");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    // ----- Rog Map methods -----");
    }

    // ----- classes -----

    /**
     * Writes a message or entity class.
     */
    final void generateClass(final AdmEntity entity, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
        // The field list is prepared once and shared by every writer below. encodesEntities is
        // derived from it once, so the class line, the _childSerializedLength field and
        // childSerializeComplete agree.
        final List<AdmField> fields = prepareFieldList(entity);
        final boolean encodesEntities = encodesEntities(entity, fields);

        codeBuilder.last().appendln("");
        writeClassDeclaration(entity, encodesEntities, codeBuilder);
        writeMemberDeclarations(entity, fields, encodesEntities, codeBuilder);
        codeBuilder.last().appendln("");
        // Embedded entities are plain objects: they get no pool and no store methods, and their
        // toString is written with the non-embedded flag off.
        if (!entity.isEmbedded()) {
            writePoolingMembers(entity, codeBuilder);
            codeBuilder.last().appendln("");
        }
        writeConstructors(entity, codeBuilder);
        codeBuilder.last().appendln("");
        writeClearContentMethod(entity, fields, codeBuilder);
        if (entity.isEmbedded()) {
            codeBuilder.last().appendln("");
            writeReadOnlyGetterSetterMethods(entity, fields, codeBuilder);
        }
        // Roots and entities with children extend a container base class, so they get its
        // overrides.
        if (entity.isRoot() || entity.containsChildren()) {
            codeBuilder.last().appendln("");
            writeOverridenRogContainerNodeMethods(entity, fields, codeBuilder);
        }
        codeBuilder.last().appendln("");
        writeFieldMethods(entity, fields, generateArrayGetterEmptyIfNull, codeBuilder);
        codeBuilder.last().appendln("");
        writeQuarkSerializerMethods(entity, fields, encodesEntities, codeBuilder);
        codeBuilder.last().appendln("");
        writeJsonDeserializerMethods(entity, fields, codeBuilder);
        if (entity.isMessage()) {
            codeBuilder.last().appendln("");
            writeRogMessageReflectorMethods(entity, fields, codeBuilder);
        }
        if (!entity.isEmbedded()) {
            codeBuilder.last().appendln("");
            writeStoreObjectMethods(entity, codeBuilder);
        }
        writeValidatorMethods(entity, fields, codeBuilder);
        codeBuilder.last().appendln("");
        writeToStringMethod(fields, !entity.isEmbedded(), codeBuilder);
        codeBuilder.last().appendln("}");
    }

    /**
     * Writes a collection class; collections have no fields of their own.
     */
    final void generateClass(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
        // Collections get no bitmask, accessors or Quark record methods; their content goes only
        // through the store methods.
        codeBuilder.last().appendln("");
        writeClassDeclaration(collection, codeBuilder);
        writeConstructors(collection, codeBuilder);
        codeBuilder.last().appendln("");
        writeStoreObjectMethods(collection, codeBuilder);
        writeMapKeyMethods(collection, codeBuilder);
        codeBuilder.last().appendln("");
        // toString gets an empty field list and the same true flag that non-embedded entities
        // pass.
        writeToStringMethod(new ArrayList<AdmField>(), true, codeBuilder);
        codeBuilder.last().appendln("}");
    }
}
