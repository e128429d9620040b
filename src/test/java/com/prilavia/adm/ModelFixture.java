package com.prilavia.adm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.source.util.JavacTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The model the generator tests run on, and a run of a generator that parses what it wrote.
 */
public final class ModelFixture {

	private ModelFixture() {
	}

	/**
	 * One factory; an enumeration; an embedded entity; a non-embedded and a root entity; a map
	 * collection of the non-embedded entity keyed by a field of keyType; a message with a field of
	 * each kind, and a root message.
	 */
	public static AdmModel model(final AdmPrimitive.Type keyType) {
		// The generator tests expect the package "com.example.shop" in qualified names and the
		// class name "ShopFactory".
		final AdmModel model = new AdmModel("Shop", "com.example.shop");
		final AdmFactory factory = new AdmFactory(model, "ShopFactory", (short)7);
		final AdmEnumeration color = new AdmEnumeration(model, "Color", "Red", "Blue");
		// The tests treat Part as embedded (no factory method, no pool) and Store as the root
		// entity (it extends RogRootNode).
		final AdmEntity part = new AdmEntity(factory, "Part", true, false);
		part.addField("label", new AdmPrimitive(AdmPrimitive.Type.String));
		final AdmEntity item = new AdmEntity(factory, "Item", false, false);
		item.addField("sku", new AdmPrimitive(AdmPrimitive.Type.String));
		item.addField("part", part);
		// Item's only String field is sku. A String keyType finds it as the map key, and any other
		// keyType makes generation fail with IllegalStateException.
		final AdmCollection items = new AdmCollection(factory, "Items", AdmCollection.Type.StringMap, item, new AdmPrimitive(keyType));
		final AdmEntity store = new AdmEntity(factory, "Store", false, true);
		store.addField("items", items);
		store.addField("featured", item);
		final AdmMessage sale = new AdmMessage(factory, "Sale", false);
		// One field per primitive type, named "v" plus the constant, so Date gives vDate and the
		// setter setVDate.
		for (final AdmPrimitive.Type type : AdmPrimitive.Type.values()) {
			sale.addField("v" + type, new AdmPrimitive(type));
		}
		sale.addField("counts", new AdmPrimitiveArray(AdmPrimitive.Type.Integer));
		sale.addField("tags", new AdmPrimitiveArray(AdmPrimitive.Type.String));
		sale.addField("color", color);
		sale.addField("colors", new AdmEnumerationArray(color));
		sale.addField("part", part);
		sale.addField("parts", new AdmEntityArray(part));
		// Alert is the root message. The factory creates it with grid -1.
		new AdmMessage(factory, "Alert", true).addField("level", new AdmPrimitive(AdmPrimitive.Type.Integer));
		return model;
	}

	/**
	 * Runs the generator and returns each file it wrote, by class name, after checking that each
	 * parses as Java.
	 */
	public static Map<String, String> generate(final IAdmGenerator generator, final AdmModel model, final Path outputDir, final boolean absoluteUri, final boolean arrayGettersReturnZeroSizedArrays) throws Exception {
		generator.generateClasses(model, outputDir.toFile(), absoluteUri, arrayGettersReturnZeroSizedArrays);
		// Sorted, so keySet().toString() lists classes alphabetically as the tests expect.
		final Map<String, String> sources = new TreeMap<String, String>();
		// Files.walk descends into the package folders the generator creates under outputDir.
		try (Stream<Path> files = Files.walk(outputDir)) {
			// A plain loop over the stream, rather than forEach, lets the checked exceptions of
			// parseErrors propagate.
			for (final Path file : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
				// Any diagnostic fails the test, and the file path is the failure message.
				assertEquals("", parseErrors(file.toFile()), file.toString());
				sources.put(file.getFileName().toString().replace(".java", ""), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			}
		}
		return sources;
	}

	private static String parseErrors(final File file) throws Exception {
		// This is null on a runtime that has no compiler, so these tests need a JDK.
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		// parse() only builds syntax trees, so only syntax errors are reported. References to
		// runtime classes are never resolved.
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
			((JavacTask)compiler.getTask(null, fileManager, diagnostics, null, null, fileManager.getJavaFileObjects(file))).parse();
		}
		return diagnostics.getDiagnostics().isEmpty() ? "" : diagnostics.getDiagnostics().toString();
	}
}
