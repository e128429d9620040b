/*
 * Writes Java source text for a generated factory class through the builder's last() target,
 * covering the types an AdmFactory lists. generateClass runs three passes in a fixed order: first
 * static creator methods for each type, then the IStoreObjectFactory methods getOfid and create,
 * then the MessageViewFactory methods getVfid, create and wrap. Embedded entities are skipped in
 * every pass, and the message-view pass keeps only message types. The dispatch code emitted in the
 * later passes calls the first pass's creators by name. It also refers to OFID, VFID and ID_<Name>
 * constants that none of these methods write, so the surrounding generated class must supply them.
 * Emitted type references appear as %{...} markers rather than plain Java names.
 */
package com.prilavia.quark.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmFactoryType;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmSourceCodeBuilder;

import java.util.Iterator;

/**
 * AdmFactoryGenerator for Quark APIs
 *
 */
public final class QuarkAdmFactoryGenerator {

    /**
     * Emits the static creators for one type in one of three shapes. Root entities get creators
     * that take a graph id, collections get creators that call the constructor directly, and every
     * other type gets pooled creators that take an id. For each entity, a ThreadLocal field is
     * written first, ahead of the methods that read it. For a root entity named Order, the
     * creators are createOrder(int, id), createOrder(int), createOrderFromJson(int, String) and
     * createOrderFromRawJson(int, String).
     */
    final private void writeObjectFactoryMethods(AdmFactoryType type, AdmSourceCodeBuilder codeBuilder) {
        if (type instanceof AdmEntity) {

            AdmEntity entity = (AdmEntity)type;
            // The field name is an underscore, then the entity name passed through
            // AdmGenerator.toFirstLetterLowercase, then PoolGetArgument. The pooled creators below
            // build the same name by the same rule, so the two must change together. initialValue
            // gives each thread its own argument object, so threads never share one, and each call
            // on a thread reuses that thread's instance.
            codeBuilder.last().appendln("    final private static ThreadLocal<" + type.getJavaTypeName() + "." + entity.getName() + "PoolFactoryItemCreateArgument> _" + AdmGenerator.toFirstLetterLowercase(entity.getName()) + "PoolGetArgument = new ThreadLocal<" + type.getJavaTypeName() + "." + entity.getName() + "PoolFactoryItemCreateArgument>() {");
            codeBuilder.last().appendln("        @Override");
            codeBuilder.last().appendln("        final protected " + type.getJavaTypeName() + "." + entity.getName() + "PoolFactoryItemCreateArgument initialValue() {");
            codeBuilder.last().appendln("            return new " + type.getJavaTypeName() + "." + entity.getName() + "PoolFactoryItemCreateArgument();");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("    };");
        }

        // Root entities take the graph-id branch. Other types go to the collection branch or,
        // failing that, to the last branch, which also covers entities that are not root.
        if (type instanceof AdmEntity && ((AdmEntity)type).isRoot()) {

            // create(int,id)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects initialized with a given store id.");
            codeBuilder.last().appendln("     * It is equivalent to using '" + type.getName() + ".create(int, id)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            // @Deprecated is written between the emitted Javadoc and the signature. For that
            // reason the same isDeprecated check is repeated before each creator in this method.
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // The UUID parameter type is emitted as a %{...} marker. The grid parameter comes
            // first so the dispatch code can pass -1 for it.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final int grid, final %{com.eaio.uuid.UUID} id) {");
            // The emitted body takes this thread's argument, resets it with init(id), and hands it
            // to the type's _entityPool. The flag arg.wasCreated is read after that get returns,
            // which is why the argument must be a local rather than fetched again.
            codeBuilder.last().appendln("        final " + type.getJavaTypeName() + "." + type.getName() + "PoolFactoryItemCreateArgument arg = _" + AdmGenerator.toFirstLetterLowercase(type.getName()) + "PoolGetArgument.get();");
            codeBuilder.last().appendln("        final " + type.getJavaTypeName() + " val = " + type.getName() + "._entityPool.get(arg.init(id));");
            // Only an object for which wasCreated is false gets undispose(id). This check must
            // come after the pool get, because the flag lives on the argument that the get was
            // given.
            codeBuilder.last().appendln("        if (!arg.wasCreated) val.undispose(id);");
            // A negative grid skips setGraphId. For example, createOrder(5, id) sets graph id 5,
            // while createOrder(-1, id), as the store and message-view dispatch call it, leaves
            // the graph id as the pool returned it.
            codeBuilder.last().appendln("        if (grid >= 0) {");
            codeBuilder.last().appendln("            val.setGraphId(grid);");
            codeBuilder.last().appendln("        }");
            codeBuilder.last().appendln("        return val;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // create(gid)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects.");
            codeBuilder.last().appendln("     * It is equivalent to using '" + type.getName() + ".create(int)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final int grid) {");
            // The graph-id-only creator passes a null id. Message types return that object
            // directly, so a message built this way keeps a null id. Other root entities call
            // ensureId() on the result before returning it.
            if (type instanceof AdmMessage) {
                codeBuilder.last().appendln("        return create" + type.getName() + "(grid, null);");
            }
            else {
                codeBuilder.last().appendln("        final " + type.getJavaTypeName() + " val = create" + type.getName() + "(grid, null);");
                codeBuilder.last().appendln("        val.ensureId();");
                codeBuilder.last().appendln("        return val;");
            }
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // createFromJson(gid, json)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects");
            codeBuilder.last().appendln("     * from a serialized content object. It is equivalent to using '" + type.getName());
            codeBuilder.last().appendln("     * .createFromJson(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Both JSON creators start from the graph-id-only creator and return whatever
            // deserializeFromJson or deserializeFromRawJson returns on the new object. So
            // setGraphId and, for non-messages, ensureId() have already run before the JSON is
            // read.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromJson(final int grid, final String json) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "(grid).deserializeFromJson(json);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // createFromRawJson(gid, json)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects");
            codeBuilder.last().appendln("     * from a serialized content object. It is equivalent to using '" + type.getName());
            codeBuilder.last().appendln("     * .createFromRawJson(int, String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // This differs from the JSON creator above only in calling deserializeFromRawJson.
            // Grid is passed through the same way.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromRawJson(final int grid, final String json) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "(grid).deserializeFromRawJson(json);");
            codeBuilder.last().appendln("    }");
        }
        else if (type instanceof AdmCollection) {

            // create(id)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects initialized with a given store id.");
            codeBuilder.last().appendln("     * It is equivalent to using '" + type.getName() + ".create(id)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Collections bypass both the pool and the ThreadLocal: the id creator calls the
            // type's constructor with the given id. No JSON creators and no graph-id parameter are
            // written for collections.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        return new " + type.getName() + "(id);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // create()
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects.");
            codeBuilder.last().appendln("     * It is equivalent to using '" + type.getName() + ".create()'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Unlike the pooled no-argument creators, which pass a null id, this one passes a new
            // UUID instance to the id creator, so each call starts from a fresh id.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "() {");
            codeBuilder.last().appendln("        return create" + type.getName() + "(new %{com.eaio.uuid.UUID}());");
            codeBuilder.last().appendln("    }");
        }
        else {

            // create(id)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects initialized with a given store id.");
            codeBuilder.last().appendln("     * It is equivalent to using '" + type.getName() + ".create(id)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Same pooled pattern as the root id creator, minus the graph id. It reads the
            // PoolGetArgument field written at the top of this method under the same name rule.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "(final %{com.eaio.uuid.UUID} id) {");
            codeBuilder.last().appendln("        final " + type.getJavaTypeName() + "." + type.getName() + "PoolFactoryItemCreateArgument arg = _" + AdmGenerator.toFirstLetterLowercase(type.getName()) + "PoolGetArgument.get();");
            codeBuilder.last().appendln("        final " + type.getJavaTypeName() + " val = " + type.getName() + "._entityPool.get(arg.init(id));");
            codeBuilder.last().appendln("        if (!arg.wasCreated) val.undispose(id);");
            codeBuilder.last().appendln("        return val;");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // create()
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects.");
            codeBuilder.last().appendln("     * It is equivalent to using '" + type.getName() + ".create()'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "() {");
            // As in the root branch, messages keep the null id from create(null), while other
            // types call ensureId() on the result.
            if (type instanceof AdmMessage) {
                codeBuilder.last().appendln("        return create" + type.getName() + "(null);");
            }
            else {
                codeBuilder.last().appendln("        final " + type.getJavaTypeName() + " val = create" + type.getName() + "(null);");
                codeBuilder.last().appendln("        val.ensureId();");
                codeBuilder.last().appendln("        return val;");
            }
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // createFromJson(json)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects");
            codeBuilder.last().appendln("     * from a serialized content object. It is equivalent to using '" + type.getName());
            codeBuilder.last().appendln("     * .createFromJson(String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            // Non-root JSON creators start from the no-argument creator, so they follow the same
            // message and non-message id rule before deserializing the string.
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromJson(final String json) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "().deserializeFromJson(json);");
            codeBuilder.last().appendln("    }");
            codeBuilder.last().appendln("");

            // createFromRawJson(json)
            codeBuilder.last().appendln("    /**");
            codeBuilder.last().appendln("     * " + type.getName() + " factory method");
            codeBuilder.last().appendln("     * ");
            codeBuilder.last().appendln("     * <p>");
            codeBuilder.last().appendln("     * This method is the factory method for creating '" + type.getName() + "' objects");
            codeBuilder.last().appendln("     * from a serialized content object. It is equivalent to using '" + type.getName());
            codeBuilder.last().appendln("     * .createFromRawJson(String)'.");
            codeBuilder.last().appendln("     * </p>");
            codeBuilder.last().appendln("     */");
            if (type.isDeprecated()) {
                codeBuilder.last().appendln("    @Deprecated");
            }
            codeBuilder.last().appendln("    final public static " + type.getJavaTypeName() + " create" + type.getName() + "FromRawJson(final String json) {");
            codeBuilder.last().appendln("        return create" + type.getName() + "().deserializeFromRawJson(json);");
            codeBuilder.last().appendln("    }");
        }
    }

    /**
     * Applies the per-type writer to each type in the factory's iteration order and writes a blank
     * line between types.
     */
    final void writeObjectFactoryMethods(AdmFactory factory, AdmSourceCodeBuilder codeBuilder) {
        Iterator<AdmFactoryType> iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            // Embedded entities get no creators. The dispatch passes skip them with the same test,
            // so no emitted case calls a creator that was never written.
            if (type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) {
                continue;
            }
            writeObjectFactoryMethods(type, codeBuilder);
            // The blank line is written only while the iterator has more types, so none follows
            // the last one. When every remaining type is embedded, a single blank line still
            // trails.
            if (iterator.hasNext()) {
                codeBuilder.last().appendln("");
            }
        }
    }

    /**
     * Emits the IStoreObjectFactory pair. getOfid returns the OFID constant, and create rebuilds a
     * stored object from its type code, id, encoding type and packet.
     */
    final void writeIStoreObjectFactoryMethods(AdmFactory factory, AdmSourceCodeBuilder codeBuilder) {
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
        // Only the Quark encoding gets a case. Any other encodingType goes to the outer default
        // and throws.
        codeBuilder.last().appendln("                case Quark:");
        codeBuilder.last().appendln("                    switch (type) {");

        // Writes one case per non-embedded type, in the factory's order. For a factory listing A
        // (root entity), B (non-root entity), C (embedded entity) and D (a collection that is not
        // an entity), the cases are ID_A returning createA(-1, id).deserialize(packet), then ID_B
        // and ID_D using createB(id) and createD(id); C gets no case.
        Iterator<AdmFactoryType> iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            if (type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) {
                continue;
            }

            codeBuilder.last().appendln("                        case ID_" + type.getName() + ":");
            // Root entities are created with graph id -1, so setGraphId is skipped, and with the
            // stored id. The result of deserialize(packet) is what create returns.
            if (type instanceof AdmEntity && ((AdmEntity) type).isRoot()) {
                codeBuilder.last().appendln("                            return create" + type.getName() + "(-1, id).deserialize(packet);");
            }
            else {
                codeBuilder.last().appendln("                            return create" + type.getName() + "(id).deserialize(packet);");
            }
            codeBuilder.last().appendln("");
        }

        // A type code with no case throws a RuntimeException naming the code. This includes codes
        // of embedded entities.
        codeBuilder.last().appendln("                        default:");
        codeBuilder.last().appendln("                            throw new RuntimeException(\"unknown object type: \" + type);");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("");
        // This outer default is reached only for encodings other than Quark, because every inner
        // case returns and the inner default throws.
        codeBuilder.last().appendln("                default:");
        codeBuilder.last().appendln("                    throw new RuntimeException(\"unknown encoding type: \" + encodingType);");
        codeBuilder.last().appendln("            }");
        codeBuilder.last().appendln("        }");
        // The emitted catch rethrows unchecked exceptions unchanged and wraps checked ones in a
        // RuntimeException. That lets the emitted create declare no throws clause.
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
     * Emits the MessageViewFactory trio. getVfid returns VFID, create(type) returns a pooled
     * message with no id, and wrap(type, encodingType, message) builds a message and fills it from
     * one of five serialized forms. All six type switches use the same filter, so every switch
     * lists the same set of type codes.
     */
    final void writeMessageViewFactoryMethods(AdmFactory factory, AdmSourceCodeBuilder codeBuilder) {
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

        // With A a root message and B a non-root message, the emitted cases are ID_A returning
        // createA(-1) and ID_B returning createB(). Entity types that are not messages get no case
        // here, so their codes reach the default and throw.
        Iterator<AdmFactoryType> iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            // Each switch in this method keeps only non-embedded message types. A root message's
            // case passes -1 as its graph id, as the store factory does.
            if ((type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) || !(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                case ID_" + type.getName() + ":");
            // Message views are created through the no-argument (or graph id only) factory, which
            // leaves the message id null.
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
        // wrap accepts only MessageView.ENCODING_TYPE_QUARK. It then picks a deserializeFrom
        // overload by the runtime class of message, testing the classes in the emitted order, and
        // the first match wins.
        codeBuilder.last().appendln("    final public %{com.prilavia.sma.MessageView} wrap(final short type, final int encodingType, final Object message) {");
        codeBuilder.last().appendln("        try {");
        codeBuilder.last().appendln("            switch (encodingType) {");
        codeBuilder.last().appendln("                case %{com.prilavia.sma.MessageView}.ENCODING_TYPE_QUARK:");
        codeBuilder.last().appendln("                    if (message instanceof %{com.prilavia.io.IONativePacket}) {");
        codeBuilder.last().appendln("                        switch (type) {");

        // The factory is asked for a fresh iterator before each switch because the previous loop
        // ran its iterator to the end.
        iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) || !(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ":");
            // create(null), or create(-1, null) for a root, obtains a pooled message with no id, and
            // the contents are then read from the native packet's address, offset and length.
            codeBuilder.last().appendln("                                return create" + type.getName() + "(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null).deserializeFrom(((%{com.prilavia.io.IONativePacket})message).addr, ((%{com.prilavia.io.IONativePacket})message).offset, ((%{com.prilavia.io.IONativePacket})message).length);");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown message type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        // Same as the native-packet branch, except the content is read from the packet's buf
        // field, with its offset and length.
        codeBuilder.last().appendln("                    else if (message instanceof %{com.prilavia.io.IOBufferPacket}) {");
        codeBuilder.last().appendln("                        switch (type) {");

        iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) || !(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ":");
            codeBuilder.last().appendln("                                return create" + type.getName() + "(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null).deserializeFrom(((%{com.prilavia.io.IOBufferPacket})message).buf, ((%{com.prilavia.io.IOBufferPacket})message).offset, ((%{com.prilavia.io.IOBufferPacket})message).length);");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown message type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        // A PktPacket is passed whole to its own deserializeFrom overload.
        codeBuilder.last().appendln("                    else if (message instanceof %{com.prilavia.pkt.PktPacket}) {");
        codeBuilder.last().appendln("                        switch (type) {");

        iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) || !(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ":");
            codeBuilder.last().appendln("                                return create" + type.getName() + "(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null).deserializeFrom((%{com.prilavia.pkt.PktPacket})message);");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown message type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("                    else if (message instanceof byte[]) {");
        codeBuilder.last().appendln("                        switch (type) {");

        iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) || !(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ": {");
            // A byte array is read in full, from offset 0 to its length. A 64-byte array, for
            // example, is passed as (array, 0, 64). The braces around each case here only scope
            // the return.
            codeBuilder.last().appendln("                                return create" + type.getName() + "(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null).deserializeFrom((byte[])message, 0, ((byte[])message).length);");
            codeBuilder.last().appendln("                            }");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown object type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        // A ByteBuffer is passed to its own deserializeFrom overload without any offset or length
        // computed here.
        codeBuilder.last().appendln("                    else if (message instanceof %{java.nio.ByteBuffer}) {");
        codeBuilder.last().appendln("                        switch (type) {");

        iterator = factory.typeIterator();
        while (iterator.hasNext()) {
            AdmFactoryType type = iterator.next();
            if ((type instanceof AdmEntity && ((AdmEntity)type).isEmbedded()) || !(type instanceof AdmMessage)) {
                continue;
            }

            codeBuilder.last().appendln("                            case ID_" + type.getName() + ": {");
            codeBuilder.last().appendln("                                return create" + type.getName() + "(" + (((AdmEntity)type).isRoot() ? "-1, " : "") + "null).deserializeFrom((%{java.nio.ByteBuffer})message);");
            codeBuilder.last().appendln("                            }");
            codeBuilder.last().appendln("");
        }

        codeBuilder.last().appendln("                            default:");
        codeBuilder.last().appendln("                                throw new RuntimeException(\"unknown object type: \" + type);");
        codeBuilder.last().appendln("                        }");
        codeBuilder.last().appendln("                    }");
        codeBuilder.last().appendln("                    else {");
        // Any other form reaches this branch, including a null message. For null,
        // message.getClass() throws a NullPointerException, which the catch rethrows unchanged, so
        // the caller sees that exception instead of this message.
        codeBuilder.last().appendln("                        throw new RuntimeException(\"unsupported serialized form '\" + message.getClass().getName() + \"' for XBUF encoded message\");");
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
     * Writes the class body in three parts separated by blank lines: static creators, then
     * store-object factory methods, then message-view factory methods. Member order does not
     * matter to the compiler, but each later part calls creators by name, so all three must agree
     * on which types are included.
     */
    final void generateClass(AdmFactory factory, AdmSourceCodeBuilder codeBuilder) {
        codeBuilder.last().appendln("");
        writeObjectFactoryMethods(factory, codeBuilder);
        codeBuilder.last().appendln("");
        writeIStoreObjectFactoryMethods(factory, codeBuilder);
        codeBuilder.last().appendln("");
        writeMessageViewFactoryMethods(factory, codeBuilder);
    }
}
