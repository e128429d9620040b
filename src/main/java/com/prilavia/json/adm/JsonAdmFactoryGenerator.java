/*
 * Writes, as Java source text, the JSON-specific members of a generated factory class: static
 * create overloads for each type, a JSON schema dump, the store-object and message-view dispatch
 * methods, and a command-line main. generateClass calls the writers in a fixed order, and each
 * writer appends lines through codeBuilder.last(), so the members appear in the output in that
 * order. Each writer that loops walks factory.typeIterator() and skips embedded entities. The kind
 * of each type (root entity, collection, message or other) decides which constructor signature and
 * which overload set the emitted code uses. The dispatch methods call the create methods emitted
 * earlier, so method names built in one writer must match the names built in the others.
 */
package com.prilavia.json.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmSourceCodeBuilder;

import java.util.Iterator;

/**
 * Generates the JSON specific methods of an ADM factory class.
 */
public final class JsonAdmFactoryGenerator {

    /**
     * Writes the static factory overloads for one type into the current builder section, in one of
     * three shapes. A root entity gets a grid int threaded through every overload, over a
     * constructor taking (grid, id, json). A collection gets two plain create methods that call a
     * constructor taking an id. Every other type gets the root set without the grid, plus
     * FromSerializedRawJson aliases, over a constructor taking (id, json). In the JSON sets the
     * public overloads funnel into one private core method, so construction logic belongs there.
     */
    private final void writeObjectFactoryMethods(
        final AdmFactoryType type,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        // The instanceof test must come first so that the AdmEntity cast is only reached for
        // entities. A non-root entity fails this test and, unless it is also a collection, falls
        // through to the final else.
        if ((type instanceof AdmEntity) && ((AdmEntity)type).isRoot()){
            codeBuilder.last().appendln("    /*");
            codeBuilder.last().appendln("     * Core " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     */");
            // Each emitted member has its own copy of this check, so a deprecated type marks every
            // factory overload @Deprecated, private ones included. Any overload added here needs
            // the same three lines.
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Private core, and the only method in this set that calls the constructor. Unchecked
            // exceptions are rethrown unchanged and checked ones are wrapped in RuntimeException,
            // so every public overload can omit a throws clause. The %{...} markers are written
            // verbatim for the builder. For name Foo and Java type FooImpl this emits: final
            // private static FooImpl createFooFromJson(final int grid, final %{com.eaio.uuid.UUID}
            // id, final String json) {
            codeBuilder.last().appendln("    final private static " + type.getJavaTypeName() + " create" + type.getName() + "FromJson(final int grid, final %{com.eaio.uuid.UUID} id, final String json) {");
            codeBuilder.last().appendln("        try {");
            codeBuilder.last().appendln("            return new " + type.getJavaTypeName() + "(grid, id, json);");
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
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /*");
            codeBuilder.last().appendln("     * Core " + type.getName() + " factory method for creation from serialized json strings in byte buffers");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final private static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final int grid, final %{com.eaio.uuid.UUID} id, final %{java.nio.ByteBuffer} serializedJson) {");
            // Copies the buffer's bytes into a protobuf ByteString and decodes them as UTF-8. The
            // resulting String goes to the core, so byte input follows exactly the same
            // construction path as text.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(grid, id, com.google.protobuf.ByteString.copyFrom(serializedJson).toStringUtf8());");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /*");
            codeBuilder.last().appendln("     * Core " + type.getName() + " factory method for creation from byte arrays");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Shares its name with the ByteBuffer variant. The two private overloads differ only
            // in the type of their third parameter.
            codeBuilder.last().appendln("    final private static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final int grid, final %{com.eaio.uuid.UUID} id, final byte[] serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(grid, id, com.google.protobuf.ByteString.copyFrom(serializedJson).toStringUtf8());");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            // These Javadoc lines are emitted into the generated class with the type's names
            // spliced in. They document the generated member, not this generator.
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects.");
            codeBuilder.last().appendln("     * It is equivalent to using '"+type.getJavaTypeName()+".create(int)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final int grid) {");
            // The id depends on the type kind: an AdmMessage gets a literal null and any other
            // type a freshly constructed UUID. For a root message Foo this emits return
            // createFooFromJson(grid, null, (String)null); and for a root non-message Bar it emits
            // return createBarFromJson(grid, new %{com.eaio.uuid.UUID}(), (String)null); in both
            // cases the constructor receives null JSON.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(grid, " + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", (String)null);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects initialized with a given store id.");
            codeBuilder.last().appendln("     * It is equivalent to using '"+type.getJavaTypeName()+".create(int)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Passes the caller's id through unchanged, even for message types. The id-less
            // overloads instead choose the id by type kind.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final int grid, final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(grid, id, (String)null);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects. It is equivalent to using '"+type.getJavaTypeName());
            codeBuilder.last().appendln("     * .create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromJson(final int grid, final String json) {");
            // Uses the same message-versus-other id rule as the grid-only overload. Checked across
            // all public overloads of the root set, only the id-taking one accepts an id, and it
            // passes null JSON. So no public overload here builds a message from JSON with a
            // non-null id.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(grid, " + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", json);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects. It is equivalent to using '"+type.getJavaTypeName());
            codeBuilder.last().appendln("     * .create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Alias that forwards unchanged to createXFromJson(grid, json). It does no processing
            // of its own, so both names give the same result for the same input.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromRawJson(final int grid, final String json) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(grid, json);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects serialized as ByteBuffers. It is equivalent to");
            codeBuilder.last().appendln("     * using '"+type.getName()+".create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Calls the buffer core with the id chosen by type kind. The forward passes three
            // arguments, so it resolves by arity to the private overload and not back to this
            // two-argument one.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final int grid, final %{java.nio.ByteBuffer} serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromSerializedJson(grid, " + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", serializedJson);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects serialized as byte arrays. It is equivalent to");
            codeBuilder.last().appendln("     * using '"+type.getJavaTypeName()+".create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Byte-array twin of the previous overload. The two public two-argument
            // FromSerializedJson overloads differ only in their second parameter type, so a call
            // site passing a bare null to that name needs a cast to compile.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final int grid, final byte[] serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromSerializedJson(grid, " + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", serializedJson);");
            codeBuilder.last().appendln("    }");
        }
        else if (type instanceof AdmCollection){
            // Collections take their own path: no grid, no JSON input and no private core. Both
            // methods call the collection's constructor directly with a UUID, so no exception
            // wrapping is emitted for them.
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getName()+"' objects.");
            codeBuilder.last().appendln("     * It is equivalent to using '"+type.getName()+".create()'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "() {");
            // Each call makes a fresh UUID. This branch has no message check, so the null-id rule
            // used for the JSON sets does not apply here.
            codeBuilder.last().appendln("        return new "+ type.getName()+"(new %{com.eaio.uuid.UUID}());");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getName()+"' objects initialized with a given store id.");
            codeBuilder.last().appendln("     * It is equivalent to using '"+type.getName()+".create(id)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Id-taking overload: the returned collection is constructed with exactly the id the
            // caller gives.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        return new "+ type.getName()+"(id);");
            codeBuilder.last().appendln("    }");
        }
        else {
            // Reached for non-root entities and for any type that is neither an entity nor a
            // collection. The members mirror the root set without the grid parameter, and the core
            // calls a two-argument (id, json) constructor.
            codeBuilder.last().appendln("    /*");
            codeBuilder.last().appendln("     * Core " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Wraps exceptions the same way as the root core. Every public overload below passes
            // through this method, which is the only place the (id, json) constructor is called.
            codeBuilder.last().appendln("    final private static " + type.getJavaTypeName() + " create" + type.getName() + "FromJson(final %{com.eaio.uuid.UUID} id, final String json) {");
            codeBuilder.last().appendln("        try {");
            codeBuilder.last().appendln("            return new " + type.getJavaTypeName() + "(id, json);");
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
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /*");
            codeBuilder.last().appendln("     * Core " + type.getName() + " factory method for creation from byte buffers");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final private static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final %{com.eaio.uuid.UUID} id, final %{java.nio.ByteBuffer} serializedJson) {");
            // Byte input is decoded to a UTF-8 String before construction, as in the root set, so
            // the constructor only ever receives String JSON.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(id, com.google.protobuf.ByteString.copyFrom(serializedJson).toStringUtf8());");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            codeBuilder.last().appendln("    /*");
            codeBuilder.last().appendln("     * Core " + type.getName() + " factory method for creation from byte arrays");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final private static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final %{com.eaio.uuid.UUID} id, final byte[] serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(id, com.google.protobuf.ByteString.copyFrom(serializedJson).toStringUtf8());");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects.");
            codeBuilder.last().appendln("     * It is equivalent to using '"+type.getJavaTypeName()+".create(int)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "() {");
            // For a non-root, non-message type Foo this emits return createFooFromJson(new
            // %{com.eaio.uuid.UUID}(), (String)null); for a message type the first argument is the
            // literal null.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(" + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", (String)null);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects initialized with a given store id.");
            codeBuilder.last().appendln("     * It is equivalent to using '"+type.getJavaTypeName()+".create(int)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            // Passes the caller's id with null JSON, and is the only public overload in this set
            // that lets the caller choose the id.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(id, (String)null);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects. It is equivalent to using '"+type.getJavaTypeName());
            codeBuilder.last().appendln("     * .create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromJson(final String json) {");
            // Applies the same id rule as the no-argument overload. As in the root set, no public
            // overload here pairs a caller-chosen id with JSON content.
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(" + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", json);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects. It is equivalent to using '"+type.getJavaTypeName());
            codeBuilder.last().appendln("     * .create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Alias that forwards to the one-argument FromJson overload unchanged.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromRawJson(final String json) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromJson(json);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects serialized as ByteBuffers. It is equivalent to");
            codeBuilder.last().appendln("     * using '"+type.getJavaTypeName()+".create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // The id is chosen by type kind, and the two-argument call resolves by arity to the
            // private buffer core.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final %{java.nio.ByteBuffer} serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromSerializedJson(" + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", serializedJson);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects serialized as ByteBuffers. It is equivalent to");
            codeBuilder.last().appendln("     * using '"+type.getJavaTypeName()+".create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Only this non-root set emits FromSerializedRawJson aliases. Each forwards to the
            // FromSerializedJson overload with the same parameter type: ByteBuffer here and byte[]
            // in the last method.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedRawJson(final %{java.nio.ByteBuffer} serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromSerializedJson(serializedJson);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects serialized as byte arrays. It is equivalent to");
            codeBuilder.last().appendln("     * using '"+type.getJavaTypeName()+".create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedJson(final byte[] serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromSerializedJson(" + ((type instanceof AdmMessage) ? "null" : "new %{com.eaio.uuid.UUID}()") + ", serializedJson);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");
            
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method.");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '"+type.getJavaTypeName()+"' objects");
            codeBuilder.last().appendln("     * from json encoded content objects serialized as byte arrays. It is equivalent to");
            codeBuilder.last().appendln("     * using '"+type.getJavaTypeName()+".create(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // The last member of every set is emitted without a trailing blank line, because the
            // caller writes the separator between types.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromSerializedRawJson(final byte[] serializedJson) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "FromSerializedJson(serializedJson);");
            codeBuilder.last().appendln("    }");
        }
    }
    
    /**
     * Emits generateJsonSchemas, which serializes a Jackson JSON schema for each non-embedded
     * entity and each collection into one string. Each schema is prefixed by the type name and
     * followed by a blank line. The per-type block is unrolled at generation time, so the emitted
     * method contains no loop of its own.
     */
    final void writeJsonSchemaGenerator(
        final AdmFactory factory,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    /**");
        codeBuilder.last().appendln("     * Json schema generation method.");
        codeBuilder.last().appendln("     * ");
        codeBuilder.last().appendln("     * <p>");
        codeBuilder.last().appendln("     * This method generates schemas for all entities managed by this factory.");
        codeBuilder.last().appendln("     * </p>");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    final public static String generateJsonSchemas() throws Exception {");
        // The emitted code saves the INDENT_OUTPUT setting of a field named mapper before
        // switching it on, and the finally block restores the saved value. The shared mapper
        // therefore leaves the method configured as it entered, even when writing a schema throws.
        // The emitted text uses mapper without declaring it, so the surrounding generated class
        // has to provide it.
        codeBuilder.last().appendln("       final boolean indentOutputEnabled = mapper.isEnabled(%{com.fasterxml.jackson.databind.SerializationFeature}.INDENT_OUTPUT);");
        codeBuilder.last().appendln("       try {");
        codeBuilder.last().appendln("           mapper.configure(%{com.fasterxml.jackson.databind.SerializationFeature}.INDENT_OUTPUT, true);");
        codeBuilder.last().appendln("           StringBuilder sb = new StringBuilder();");
        // Records whether the emitted method has declared its StringWriter yet. The first
        // qualifying type emits the declaration and later ones only reassign sw, because declaring
        // it twice in one block would not compile.
        boolean first = true;
        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            // Keeps collections and non-embedded entities. The inner test short-circuits for
            // non-entities, so the AdmEntity cast is only applied to entities. Any other type kind
            // produces no schema.
            if ((type instanceof AdmEntity) || (type instanceof AdmCollection)) {
                if (!(type instanceof AdmEntity) || !((AdmEntity)type).isEmbedded()) {
                    if (first) {
                        codeBuilder.last().appendln("           java.io.StringWriter sw = new java.io.StringWriter();");
                        first = false;
                    }
                    else {
                        codeBuilder.last().appendln("           sw = new java.io.StringWriter();");
                    }
                    // The escaped quotes and \\n sequences become string literals in the generated
                    // source. The type name is therefore fixed text there, while the schema itself
                    // is produced at run time from the class literal.
                    codeBuilder.last().appendln("           sb.append(\""+type.getName()+" \");");
                    codeBuilder.last().appendln("           mapper.writeValue(sw, mapper.generateJsonSchema("+type.getJavaTypeName()+".class));");
                    codeBuilder.last().appendln("           sb.append(sw.toString()).append(\"\\n\\n\");");
                }
            }
        }
        // When no type qualifies, sw is never declared and the emitted method returns an empty
        // string. With types Foo and Bar the result is "Foo " plus Foo's schema plus two newlines,
        // then the same for Bar, in iterator order.
        codeBuilder.last().appendln("           return sb.toString();");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("       finally {");
        // Runs whether the schemas were written or an exception escaped. The emitted method
        // declares throws Exception, so Jackson's checked exceptions reach its caller, and main
        // catches them.
        codeBuilder.last().appendln("           mapper.configure(%{com.fasterxml.jackson.databind.SerializationFeature}.INDENT_OUTPUT, indentOutputEnabled);");
        codeBuilder.last().appendln("       }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Embedded entities are skipped here, before the private writer runs, so they get no
     * overloads. Every other type gets the set that matches its kind.
     */
    final void writeObjectFactoryMethods(
        final AdmFactory factory,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        // Follows the factory's type order, so the generated overload sets appear in that order.
        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity) && ((AdmEntity)type).isEmbedded()) {
                continue;
            }

            writeObjectFactoryMethods(type, codeBuilder);
            // The separator depends on whether the iterator has any further element, not on
            // whether that element produces output. An embedded entity at the end of the list
            // still leaves one blank line after the last written set.
            if (iterator.hasNext()){
                codeBuilder.last().appendln("");
            }
        }
    }

    /**
     * Emits the store-object factory members: getOfid, which returns an OFID constant, and create,
     * which switches first on encodingType and then on the numeric type. Json is the only encoding
     * with a case. Any other encoding, and any type id without a case, reaches a default branch
     * that throws RuntimeException naming the value.
     */
    final void writeIStoreObjectFactoryMethods(
        final AdmFactory factory,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    /** ");
        codeBuilder.last().appendln("     * Implementation of {@link %{com.prilavia.ods.IStoreObjectFactory}#getOfid}");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public short getOfid() {");
        codeBuilder.last().appendln("        return OFID;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    /** ");
        codeBuilder.last().appendln("     * Implementation of {@link %{com.prilavia.ods.IStoreObjectFactory}#create}");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public %{com.prilavia.ods.IStoreObject} create(final short type,");
        codeBuilder.last().appendln("                                                      final %{com.eaio.uuid.UUID} id,");
        codeBuilder.last().appendln("                                                      final %{com.prilavia.ods.IStoreObject}.EncodingType encodingType,");
        codeBuilder.last().appendln("                                                      final %{com.prilavia.pkt.PktPacket} packet) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            switch (encodingType) {");
        codeBuilder.last().appendln("                case Json:");
        codeBuilder.last().appendln("                    switch (type) {");

        // Emits one case per non-embedded type, labelled ID_<name>. These constants are referenced
        // here but not written by this class, and they must be distinct compile-time constants or
        // the emitted switch will not compile.
        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity) && ((AdmEntity)type).isEmbedded()) {
                continue;
            }

            codeBuilder.last().appendln("                       case ID_" + type.getName() + ":");
            // A collection is created with the given id and then reads the packet itself through
            // deserialize. An entity instead receives the packet body, cast to PktBodyText, as
            // JSON text. A body of any other class makes that cast throw ClassCastException, which
            // passes through the catch unchanged because it is a RuntimeException.
            if (type instanceof AdmCollection) {
                codeBuilder.last().appendln("                            return create" + type.getName() + "(id).deserialize(packet);");
            }
            else if ((type instanceof AdmEntity) && ((AdmEntity)type).isRoot()) {
                // Root entities get grid -1 on this path, so for root Foo the case returns
                // createFooFromJson(-1, id, body text). These calls reach the private cores, which
                // is allowed because the switch is emitted into the same class.
                codeBuilder.last().appendln("                           return create" + type.getName() + "FromJson(-1, id, ((%{com.prilavia.pkt.types.PktBodyText})packet.getBody()).getText());");
            }
            else {
                // Non-root entities and other types use the two-argument core with the stored id.
                // The stored id is therefore kept even for message types, which the id-less
                // overloads would give a null id.
                codeBuilder.last().appendln("                           return create" + type.getName() + "FromJson(id, ((%{com.prilavia.pkt.types.PktBodyText})packet.getBody()).getText());");
            }
            codeBuilder.last().appendln("");
        }

        // Closes the type switch. Control never falls into the outer default, because every case
        // above either returns or throws.
        codeBuilder.last().appendln("                        default:");
        codeBuilder.last().appendln("                            throw new RuntimeException(\"unknown object type: \" + type);");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("                default:");
        codeBuilder.last().appendln("                    throw new RuntimeException(\"unknown encoding type: \" + encodingType);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        // Wraps exceptions the same way as the cores: checked exceptions from deserialize or
        // construction become the cause of a RuntimeException, and the emitted create declares no
        // throws clause.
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
     * Emits the message-view factory members: getVfid, which returns a VFID constant;
     * create(type), which builds an empty message; and wrap, which builds a message from JSON held
     * as a String, byte[] or ByteBuffer. Only types that are AdmMessage and not embedded entities
     * get cases in any of these switches.
     */
    final void writeMessageViewFactoryMethods(
        final AdmFactory factory,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    /** ");
        codeBuilder.last().appendln("     * Implementation of {@link %{com.prilavia.sma.MessageViewFactory}#getVfid}");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public short getVfid() {");
        codeBuilder.last().appendln("        return VFID;");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    /** ");
        codeBuilder.last().appendln("     * Implementation of {@link %{com.prilavia.sma.MessageViewFactory}#create}");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    @Override");
        codeBuilder.last().appendln("    final public %{com.prilavia.sma.MessageView} create(final short type) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            switch (type) {");

        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            // The embedded check runs first, so the message check only decides for the types that
            // remain. Either continue skips the type completely.
            if ((type instanceof AdmEntity) && ((AdmEntity)type).isEmbedded()) {
                continue;
            }
            else if (!(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                case ID_" + type.getName() + ":");
            // The AdmEntity cast picks the overload: a root message calls the grid overload with
            // -1 and any other message calls the no-argument one. Root Foo gives return
            // createFoo(-1); and non-root Bar gives return createBar(); under the message rule,
            // both end up with a null id and null JSON.
            codeBuilder.last().appendln("                    return create" + type.getName() + "(" + (((AdmEntity)type).isRoot() ? "-1" : "") + ");");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                default:");
        codeBuilder.last().appendln("                    throw new RuntimeException(\"unknown messsage type: \" + type);");
        codeBuilder.last().appendln("            }");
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
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("    /** ");
        codeBuilder.last().appendln("     * Implementation of {@link %{com.prilavia.sma.MessageViewFactory}#wrap}");
        codeBuilder.last().appendln("     */");
        codeBuilder.last().appendln("    @Override");
        // Only ENCODING_TYPE_JSON is handled. Inside it, the runtime class of message selects one
        // of three switches, and any other class reaches the final else, which throws with that
        // class's name. A null message passes none of the instanceof tests and also reaches that
        // else branch.
        codeBuilder.last().appendln("    final public %{com.prilavia.sma.MessageView} wrap(final short type, final int encodingType, final Object message) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            switch (encodingType) {");
        codeBuilder.last().appendln("                case %{com.prilavia.sma.MessageView}.ENCODING_TYPE_JSON:");
        codeBuilder.last().appendln("                    if (message instanceof String) {");
        // json3 is declared only when getMessageCount() is positive. The String switch below is
        // its only reader, and that switch's cases are emitted only for message types.
        if (factory.getMessageCount() > 0){
            codeBuilder.last().appendln("                        final String json3 = (String)message;");
        }
        codeBuilder.last().appendln("                        switch (type) {");

        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity) && ((AdmEntity)type).isEmbedded()) {
                continue;
            }
            else if (!(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ":");
            // Messages are always created with a null id here, matching the null id the message
            // overloads pass when no id is given; a root message also gets the store's -1 grid.
            codeBuilder.last().appendln("                                return create" + type.getName() + "FromJson(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null, json3);");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown message type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("                    else if (message instanceof byte[]) {");
        codeBuilder.last().appendln("                        switch (type) {");

        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity) && ((AdmEntity)type).isEmbedded()) {
                continue;
            }
            else if (!(type instanceof AdmMessage)) {
                continue;
            }

            // The byte[] and ByteBuffer cases wrap each return in a block. They decode the payload
            // as UTF-8 through a protobuf ByteString and then call the same JSON core as the
            // String path. All three forms therefore reach the type with a null id, plus grid -1
            // for root messages.
            codeBuilder.last().appendln("                            case ID_" + type.getName() + ": {");
            codeBuilder.last().appendln("                                return create" + type.getName() + "FromJson(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null, com.google.protobuf.ByteString.copyFrom((byte[])message).toStringUtf8());");
            codeBuilder.last().appendln("                            }");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown object type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        // String, byte[] and ByteBuffer are unrelated types, so the order of these instanceof
        // tests does not change which branch runs. Each branch has its own default, which throws
        // on a type id without a case.
        codeBuilder.last().appendln("                    else if (message instanceof %{java.nio.ByteBuffer}) {");
        codeBuilder.last().appendln("                        switch (type) {");

        for (Iterator<AdmFactoryType> iterator = factory.typeIterator(); iterator.hasNext();) {
            final AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity) && ((AdmEntity)type).isEmbedded()) {
                continue;
            }
            else if (!(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ": {");
            codeBuilder.last().appendln("                                return create" + type.getName() + "FromJson(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null, com.google.protobuf.ByteString.copyFrom((%{java.nio.ByteBuffer})message).toStringUtf8());");
            codeBuilder.last().appendln("                            }");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown object type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("                    else {");
        codeBuilder.last().appendln("                        throw new RuntimeException(\"unsupported serialized form '\" + message.getClass().getName() + \"' for JSON encoded message\");");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("");
        codeBuilder.last().appendln("                default:");
        codeBuilder.last().appendln("                    throw new RuntimeException(\"unknown encoding type: \" + encodingType);");
        codeBuilder.last().appendln("            }");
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
     * Emits printUsage and a main method built on the jargs CmdLineParser. -h or --help prints the
     * usage text to standard error, -j or --jsonSchema prints generateJsonSchemas() to standard
     * output, and help wins when both are given. With neither option, main prints nothing. A parse
     * error, or an exception from schema generation, prints its message followed by the usage
     * text.
     */
    final void writeMainMethod(
        final AdmFactory factory,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("    final private static void printUsage() {");
        // factory.getName() is spliced into the string at generation time, so the usage line shows
        // the factory's name as a fixed literal.
        codeBuilder.last().appendln("        java.lang.System.err.println(\"Usage: " + factory.getName() + " <options>\");");
        codeBuilder.last().appendln("        java.lang.System.err.println(\"Options:\");");
        codeBuilder.last().appendln("        java.lang.System.err.println(\"    [{-j, --jsonSchema} generate json schemas]\");");
        codeBuilder.last().appendln("        java.lang.System.err.println(\"       Generate schemas for all elements handled by this factory to standard output. \");");
        codeBuilder.last().appendln("        java.lang.System.err.println(\"    [{-h, --help} print this help string]\");");
        codeBuilder.last().appendln("    }");
        codeBuilder.last().appendln("    final public static void main(final String args[]) throws Exception {");
        codeBuilder.last().appendln("        final jargs.gnu.CmdLineParser parser = new jargs.gnu.CmdLineParser();");
        codeBuilder.last().appendln("        final jargs.gnu.CmdLineParser.Option jsonSchemaOption = parser.addBooleanOption('j', \"jsonSchema\");");
        codeBuilder.last().appendln("        final jargs.gnu.CmdLineParser.Option helpOption = parser.addBooleanOption('h', \"help\");");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            parser.parse(args);");
        // getOptionValue returns the given default false for a flag that is absent. The cast to
        // Boolean lets the result be unboxed for the test, and the help flag is checked before the
        // schema flag.
        codeBuilder.last().appendln("            if (!((Boolean)parser.getOptionValue(helpOption, false))) {");
        codeBuilder.last().appendln("                if (((Boolean)parser.getOptionValue(jsonSchemaOption, false))) {");
        codeBuilder.last().appendln("                    java.lang.System.out.println(generateJsonSchemas());");
        codeBuilder.last().appendln("                }");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("            else {");
        codeBuilder.last().appendln("                printUsage();");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("        catch (Exception e) {");
        codeBuilder.last().appendln("            java.lang.System.err.println(e.getMessage());");
        codeBuilder.last().appendln("            printUsage();");
        codeBuilder.last().appendln("        }");
        codeBuilder.last().appendln("    }");
    }

    /**
     * Appends all JSON-specific members in a fixed order, each preceded by a blank line: schema
     * generator, per-type factory overloads, store-object factory, message-view factory, then
     * main. Member order does not affect compilation. However, main calls generateJsonSchemas, and
     * both dispatch sections call the create methods written by writeObjectFactoryMethods, so
     * removing any of those writers would leave the generated class unable to compile.
     */
    final void generateClass(
        final AdmFactory factory,
        final AdmSourceCodeBuilder codeBuilder
    ) {
        codeBuilder.last().appendln("");
        writeJsonSchemaGenerator(factory, codeBuilder);
        codeBuilder.last().appendln("");
        writeObjectFactoryMethods(factory, codeBuilder);
        codeBuilder.last().appendln("");
        writeIStoreObjectFactoryMethods(factory, codeBuilder);
        codeBuilder.last().appendln("");
        writeMessageViewFactoryMethods(factory, codeBuilder);
        codeBuilder.last().appendln("");
        writeMainMethod(factory, codeBuilder);
    }
}
