/*
 * Generates the JSON-flavoured source classes for every top-level element of an ADM model into one
 * output directory. Factories go through a factory generator; collections, messages and entities
 * share a single node generator; enumerations write their own files. Every kind except
 * enumerations follows the same three steps: the element starts a code builder, a generator fills
 * it, and the element completes it, writing to the output directory. Both generators are built
 * once by the constructor and reused for each element.
 */
package com.prilavia.json.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmEnumeration;
import com.prilavia.adm.AdmFactory;
import com.prilavia.adm.AdmMessage;
import com.prilavia.adm.AdmModel;
import com.prilavia.adm.AdmSourceCodeBuilder;
import com.prilavia.adm.EAdmException;
import com.prilavia.adm.IAdmGenerator;
import com.prilavia.trace.Tracer;

import java.io.File;

final public class JsonAdmGenerator implements IAdmGenerator {

	private final String name;
	private final Tracer tracer;
	private final JsonAdmFactoryGenerator factoryGenerator;
	private final JsonAdmNodeGenerator nodeGenerator;

	/**
	 * Fixed key passed to factories when they start class generation, independent of the instance
	 * name that getName returns.
	 */
	public final static String NAME = "json";

	/**
	 * Private, so instances come only from create.
	 */
	private JsonAdmGenerator(final String name) {
		this.name = name;
		this.tracer = Tracer.create("nv.adm", Tracer.Level.INFO);
		this.factoryGenerator = new JsonAdmFactoryGenerator();
		this.nodeGenerator = new JsonAdmNodeGenerator();
	}

	public static final IAdmGenerator create(final String name) throws EAdmException {
		return new JsonAdmGenerator(name);
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final short getMaxFieldId() {
		// Advertises the full positive short range as usable field ids for this generator.
		return Short.MAX_VALUE;
	}

	@Override
	public final void generateClasses(
		final AdmModel admModel,
		final File outputDir,
		final boolean absoluteUri,
		final boolean arrayGettersReturnZeroSizedArrays
	) throws Exception {
		tracer.log(
			"Generating class files (" + getName() + ") to '" + outputDir.getAbsolutePath() + "' (absolute=" + absoluteUri
					+ ")...",
			Tracer.Level.INFO);

		// iterate over factories and generate the factory classes
		for (final AdmFactory factory : admModel.getFactories()) {
			// Factories get their builder keyed by NAME, unlike collections, messages and
			// entities, whose builders take no key.
			final AdmSourceCodeBuilder codeBuilder = factory.startClassGeneration(NAME);
			factoryGenerator.generateClass(factory, codeBuilder);
			factory.completeClassGeneration(codeBuilder, outputDir, absoluteUri);
		}

		// iterate over top level enums and create separate files
		for (final AdmEnumeration admEnum : admModel.getEnumerations()) {
			// Enumerations need no generator or builder here, as the element writes its own class
			// file.
			admEnum.generateClass(outputDir, absoluteUri);
		}

		// iterate over top level collections
		for (final AdmCollection collection : admModel.getCollections()) {
			final AdmSourceCodeBuilder codeBuilder = collection.startClassGeneration();
			// Collections are generated without the zero-sized-array option, which is passed only
			// for messages and entities.
			nodeGenerator.generateClass(collection, codeBuilder);
			collection.completeClassGeneration(codeBuilder, outputDir, absoluteUri);
		}

		// iterate over top level messages and create separate files
		for (final AdmMessage admMsg : admModel.getMessages()) {
			final AdmSourceCodeBuilder codeBuilder = admMsg.startClassGeneration();
			nodeGenerator.generateClass(admMsg, arrayGettersReturnZeroSizedArrays, codeBuilder);
			admMsg.completeClassGeneration(codeBuilder, outputDir, absoluteUri);
		}

		// iterate over top level entities and create separate files
		for (final AdmEntity admEntity : admModel.getEntities()) {
			final AdmSourceCodeBuilder codeBuilder = admEntity.startClassGeneration();
			nodeGenerator.generateClass(admEntity, arrayGettersReturnZeroSizedArrays, codeBuilder);
			admEntity.completeClassGeneration(codeBuilder, outputDir, absoluteUri);
		}
	}
}
