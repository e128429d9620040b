/*
 * Checks the classes the JSON generator writes for the shared fixture model by searching the
 * generated sources for exact text fragments, indentation and escapes included. Each test
 * generates into its own subfolder of the temporary directory through ModelFixture.generate, which
 * fails the test if any written file does not parse and returns the sources keyed by class name in
 * sorted order. The flag tests generate twice, once per flag value, into separate folders so
 * neither run overwrites the other. The last test builds the model with a Long key type to reach
 * the generator's error path instead.
 */
package com.prilavia.json.adm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.adm.AdmPrimitive;
import com.prilavia.adm.ModelFixture;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonAdmGeneratorTest {

	/**
	 * JUnit fills this field with a fresh temporary directory for each test method.
	 */
	@TempDir
	Path dir;

	/**
	 * Only the output folder and the two flags vary; the generator is always "json" and the map
	 * collection is always keyed by String, which matches Item's String field sku.
	 */
	private Map<String, String> generate(final String subdir, final boolean absoluteUri, final boolean emptyArrays) throws Exception {
		return ModelFixture.generate(JsonAdmGenerator.create("json"), ModelFixture.model(AdmPrimitive.Type.String), dir.resolve(subdir), absoluteUri, emptyArrays);
	}

	@Test
	void writesOneParsingClassPerFactoryEnumerationCollectionMessageAndEntity() throws Exception {
		final Map<String, String> sources = generate("json", false, false);
		// The key order is alphabetical because the fixture collects sources in a TreeMap; the
		// embedded Part still gets a class of its own, making eight.
		assertEquals("[Alert, Color, Item, Items, Part, Sale, ShopFactory, Store]", sources.keySet().toString());
		final String factory = sources.get("ShopFactory");
		// The non-root entity Item is created from a UUID, while the root entity Store on the next
		// line is created from an int grid.
		assertTrue(factory.contains("public static com.example.shop.Item createItem(final UUID id)"));
		assertTrue(factory.contains("public static com.example.shop.Store createStore(final int grid)"));
		assertTrue(factory.contains("public static com.example.shop.Items createItems()"));
		assertFalse(factory.contains("createPart("), "embedded entities have no factory methods");
		assertTrue(factory.contains("return createAlert(-1);") && factory.contains("return createAlertFromJson(-1, null, json3);"), "a root message's view is created with a grid");
		assertTrue(sources.get("Items").contains("final public class Items extends RogStringMap<Item>"));
		// Items takes each item's key from sku, the String field of Item that matches the
		// collection's String key type.
		assertTrue(sources.get("Items").contains("return value.getSku();"));
		// The expected text carries the generated newline, eight-space indent and escaped quotes,
		// so any change to the generator's whitespace or quoting breaks this check.
		assertTrue(sources.get("Items").contains("final public void sync() {\n        setMessage(MessageView.ENCODING_TYPE_JSON, \"{\\\"xRogType\\\":\" + getType() + \"}\");"));
		assertTrue(sources.get("Store").contains("final public boolean hasFeatured() {\n        return getFeatured() != null;"), "a child entity is set when it is held");
		assertTrue(sources.get("Sale").contains("final public void setVDate(final Date val) {"));
		assertTrue(sources.get("Sale").contains("final public int[] getCounts() {"));
		assertTrue(sources.get("Store").contains("final public class Store extends RogRootNode"));
		assertTrue(sources.get("Part").contains("final public void setLabel(final String val) {"));
		assertTrue(sources.get("Color").contains("public enum Color {"));
	}

	@Test
	void absoluteUriWritesQualifiedNamesInsteadOfImports() throws Exception {
		// Both calls build an identical model; only the absoluteUri flag and the output folder
		// differ.
		final String relative = generate("relative", false, false).get("Sale");
		final String absolute = generate("absolute", true, false).get("Sale");
		assertTrue(relative.contains("import com.prilavia.sma.MessageReflector;"));
		assertTrue(relative.contains("implements ISale, IRogJsonizable, MessageReflector {"));
		assertFalse(absolute.contains("import com.prilavia.sma.MessageReflector;"));
		assertTrue(absolute.contains("implements com.example.shop.ISale, com.prilavia.rog.IRogJsonizable, com.prilavia.sma.MessageReflector {"));
		// Qualifying names does not drop every import: the date field's code still uses a bare
		// Date.
		assertTrue(absolute.contains("import java.util.Date;"), "the bare Date of the date field's code is still imported");
		assertTrue(absolute.contains("(value=com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)"));
	}

	@Test
	void zeroSizedArrayFlagMakesArrayGettersReturnEmptyArrays() throws Exception {
		final String plain = generate("plain", false, false).get("Sale");
		final String empty = generate("empty", false, true).get("Sale");
		final String getter = "final public int[] getCounts() {\n        return ";
		assertTrue(plain.contains(getter + "_counts;"));
		// With the flag set, the int array getter delegates to a helper, and the entity array
		// getter falls back to a new empty array.
		assertTrue(empty.contains(getter + "getCountsEmptyIfNull();"));
		assertTrue(empty.contains("return _parts != null ? _parts : new Part[0];"));
	}

	@Test
	void mapCollectionWithoutKeyFieldOfItsKeyTypeFails() {
		// With Long keys, Item has no Long field to key by, so generation throws before any file
		// is parsed.
		final IllegalStateException e = assertThrows(IllegalStateException.class, () -> ModelFixture.generate(JsonAdmGenerator.create("json"), ModelFixture.model(AdmPrimitive.Type.Long), dir, false, false));
		assertTrue(e.getMessage().startsWith("No key field of type 'Long' in entity 'Shop:com.example.shop.Item'"), e.getMessage());
		assertTrue(e.getMessage().endsWith("StringMap collection 'Items'"), e.getMessage());
	}
}
