/*
 * Checks the Quark generator's output for the fixture model by searching the generated sources for
 * exact text, including the generator's indentation. The first test covers the factory and a class
 * per type, the second contrasts the embedded Part with the pooled Item and the root Store, and
 * the third compares array getters across the zero-sized-array flag. Absolute URIs are always off
 * here. Each generate call writes to a named subfolder of the test's temporary directory, and
 * ModelFixture.generate parses every written file before any assertion here runs.
 */
package com.prilavia.quark.adm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.ModelFixture;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarkAdmGeneratorTest {

    /**
     * JUnit fills this field with a fresh temporary directory for each test method.
     */
    @TempDir
    Path dir;

    /**
     * Generates the fixture model into its own folder; the fixture checks every file parses.
     */
    private Map<String, String> generate(final String subdir, final boolean emptyArrays) throws Exception {
        // The model always keys its map collection by String, and absoluteUri is always false;
        // only the zero-sized-array flag and the folder vary.
        return ModelFixture.generate(QuarkAdmGenerator.create("quark"), ModelFixture.model(AdmPrimitive.Type.String), dir.resolve(subdir), false, emptyArrays);
    }

    /**
     * Fragments are checked in order, and the message names the first one missing, which ends the
     * check.
     */
    private static void assertContains(final String source, final String... parts) {
        for (final String part : parts) {
            assertTrue(source.contains(part), "missing: " + part);
        }
    }

    @Test
    void writesAClassPerTypeDefiningWhatTheFactoryCalls() throws Exception {
        final Map<String, String> sources = generate("quark", false);
        // The same eight classes as the JSON generator writes, keyed and sorted by class name.
        assertEquals("[Alert, Color, Item, Items, Part, Sale, ShopFactory, Store]", sources.keySet().toString());

        final String factory = sources.get("ShopFactory");
        // Slicing from "case Quark:" to "unknown object type" limits the case checks to the Quark
        // branch; if either marker is absent, indexOf returns -1 and substring throws, failing the
        // test.
        final String quarkSwitch = factory.substring(factory.indexOf("case Quark:"), factory.indexOf("unknown object type"));
        assertContains(quarkSwitch, "case ID_Item:", "case ID_Items:", "case ID_Store:", "case ID_Sale:");
        assertFalse(quarkSwitch.contains("case ID_Part:"), "embedded entities are not store objects");
        // The root message Alert is created with grid -1, and a byte array message is deserialized
        // over its whole length.
        assertContains(factory, "return createAlert(-1);", "return createAlert(-1, null).deserializeFrom((byte[])message, 0, ((byte[])message).length);");

        // The message Sale, the entity Item and the root entity Store all get the same pool,
        // create argument, undispose and deserialize members.
        for (final String name : new String[] {"Sale", "Item", "Store"}) {
            final String argument = name + "PoolFactoryItemCreateArgument";
            assertContains(sources.get(name),
                    "final public static " + name + "Pool _entityPool = new " + name + "Pool();",
                    "final public synchronized " + name + " get(final " + argument + " arg) {",
                    "arg.wasCreated = val == null;",
                    "final public static class " + argument + " {",
                    "public boolean wasCreated;",
                    "public " + argument + "() {",
                    "public " + argument + " init(final UUID id) {",
                    "final public void undispose(final UUID id) {",
                    "final public " + name + " deserializeFromJson(final String json) {",
                    "final public " + name + " deserializeFromRawJson(final String json) {",
                    "final public " + name + " deserialize(final PktPacket packet) {",
                    "final public " + name + " deserializeFrom(final long addr, final int offset, final int length) {",
                    "final public " + name + " deserializeFrom(final IOBuffer buf, final int offset, final int length) {",
                    "final public " + name + " deserializeFrom(final PktPacket packet) {",
                    "final public " + name + " deserializeFrom(final byte[] bytes, final int offset, final int length) {",
                    "final public " + name + " deserializeFrom(final ByteBuffer buffer) {");
        }

        // The map collection reads its key from sku and writes the key back through setSku.
        assertContains(sources.get("Items"),
                "final public class Items extends RogStringMap<Item> implements IItems {",
                "Items(final UUID id) {",
                "return EncodingType.Quark;",
                "final public Items deserialize(final PktPacket packet) {",
                "return value.getSku();",
                "value.setSku(key);");
        assertContains(sources.get("Color"), "public enum Color {");
    }

    @Test
    void embeddedEntitiesAreValuesWhileNonEmbeddedAndRootEntitiesArePooledStoreObjects() throws Exception {
        final Map<String, String> sources = generate("quark", false);

        final String part = sources.get("Part");
        // Part is a plain value: a public constructor, a static create that calls it, and native
        // serialization that reports its length back through the completion callback.
        assertContains(part,
                "final public class Part implements IRogValidatable {",
                "public Part() {",
                "public static Part create() {return new Part();}",
                "private boolean readOnly;",
                "final public int serializeToNative(final ByteBuffer buf, final IQuarkChildSerializationCompletionCallback callback) {",
                "callback.childSerializeComplete(length);",
                "final public Part deserializeFrom(final long addr, final int offset, final int length) {");
        assertFalse(part.contains("_entityPool"), "embedded entities are not pooled");
        assertFalse(part.contains("ShopFactory.create"), "embedded entities are not made by the factory");
        assertFalse(part.contains("deserialize(final PktPacket"), "embedded entities are not store objects");

        // Item passes itself as the callback to its embedded Part's serializeToNative, then writes
        // _childSerializedLength at position p, and on reading builds a fresh Part from the
        // field's bytes.
        assertContains(sources.get("Item"),
                "final public class Item extends RogNode implements IItem, IQuarkChildSerializationCompletionCallback {",
                "Item(final UUID id) {",
                "return val != null ? val : new Item(arg.id);",
                "public static Item create(final UUID id) {return ShopFactory.createItem(id);}",
                "_part.serializeToNative(buf, this);",
                "buf.putInt(p, _childSerializedLength);",
                "case FID_PART: setPart(Part.create().deserializeFrom(addr, pos, len)); break;");

        final String store = sources.get("Store");
        // Store is built from a grid, and its pool creates missing instances with grid -1; both
        // child fields are attached through setChild, with items created by the factory.
        assertContains(store,
                "final public class Store extends RogRootNode implements IStore {",
                "Store(final int grid, final UUID id) {",
                "false, grid);",
                "return val != null ? val : new Store(-1, arg.id);",
                "public static Store create(final int grid) {return ShopFactory.createStore(grid);}",
                "public static Store create(final int grid, final UUID id) {return ShopFactory.createStore(grid, id);}",
                "setChild(FID_FEATURED, val);",
                "setChild(FID_ITEMS, val = ShopFactory.createItems());");
        // No FID case means neither child field is written or read as part of Store's own encoded
        // content.
        assertFalse(store.contains("case FID_"), "child nodes are not encoded as content");
    }

    @Test
    void arrayGetterFlagMakesArrayGettersReturnEmptyArrays() throws Exception {
        // The two calls write to separate folders so the second run does not overwrite the first.
        final String plain = generate("plain", false).get("Sale");
        final String empty = generate("empty", true).get("Sale");
        final String counts = "final public int[] getCounts() {\n        return ";
        final String parts = "final public Part[] getParts() {\n        return ";
        assertContains(plain, counts + "_counts;", parts + "_parts;");
        // With the flag set, both getters delegate to an EmptyIfNull helper instead of returning
        // the field.
        assertContains(empty, counts + "getCountsEmptyIfNull();", parts + "getPartsEmptyIfNull();");
        // Both outputs contain the fallback expressions whichever way the flag is set: a shared
        // empty int array and Part's own empty array, rather than the new Part[0] the JSON
        // generator writes.
        for (final String sale : new String[] {plain, empty}) {
            assertContains(sale,
                    "return _counts != null ? _counts : AdmRuntime.EMPTY_INT_ARRAY;",
                    "return _parts != null ? _parts : Part.EMPTY_ARRAY;");
        }
    }
}
