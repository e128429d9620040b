// Stand-in for the outside ADM host's com.prilavia.adm.AdmFactory (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A factory of a model's types. Its class is opened here with the ids the generated code names
 * (OFID, VFID, ID_&lt;Name&gt; numbered from 1 in the order types were added), the plug-in writes
 * the methods, and completion closes it.
 */
public class AdmFactory {

	private final AdmModel model;
	private final String name;
	private final short id;
	private final List<AdmFactoryType> types = new ArrayList<AdmFactoryType>();

	public AdmFactory(final AdmModel model, final String name, final short id) {
		this.model = model;
		this.name = name;
		this.id = id;
		model.add(this);
	}

	void add(final AdmFactoryType type) {
		types.add(type);
		model.add(type);
	}

	AdmModel getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public Iterator<AdmFactoryType> typeIterator() {
		return types.iterator();
	}

	public int getMessageCount() {
		int count = 0;
		for (final AdmFactoryType type : types) {
			if (type instanceof AdmMessage) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Opens the factory class; the json generator's output also reads the factory's Jackson mapper.
	 */
	public AdmSourceCodeBuilder startClassGeneration(final String generatorName) {
		final AdmSourceCodeBuilder codeBuilder = new AdmSourceCodeBuilder(model.getPackageName(), name);
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("/**");
		codeBuilder.last().appendln(" * Factory of model '" + model.getName() + "' (" + generatorName + " encoding).");
		codeBuilder.last().appendln(" */");
		codeBuilder.last().appendln("final public class " + name + " implements %{com.prilavia.ods.IStoreObjectFactory}, %{com.prilavia.sma.MessageViewFactory} {");
		codeBuilder.last().appendln("    final public static short OFID = " + id + ";");
		codeBuilder.last().appendln("    final public static short VFID = " + id + ";");
		short typeId = 1;
		for (final AdmFactoryType type : types) {
			codeBuilder.last().appendln("    final public static short ID_" + type.getName() + " = " + typeId++ + ";");
		}
		if ("json".equals(generatorName)) {
			codeBuilder.last().appendln("    final static %{com.fasterxml.jackson.databind.ObjectMapper} mapper = new %{com.fasterxml.jackson.databind.ObjectMapper}()"
				+ ".setVisibility(%{com.fasterxml.jackson.annotation.PropertyAccessor}.GETTER, %{com.fasterxml.jackson.annotation.JsonAutoDetect}.Visibility.NONE)"
				+ ".setVisibility(%{com.fasterxml.jackson.annotation.PropertyAccessor}.IS_GETTER, %{com.fasterxml.jackson.annotation.JsonAutoDetect}.Visibility.NONE);");
		}
		return codeBuilder;
	}

	public void completeClassGeneration(final AdmSourceCodeBuilder codeBuilder, final File outputDir, final boolean absoluteUri) throws Exception {
		codeBuilder.last().appendln("}");
		codeBuilder.write(outputDir, absoluteUri);
	}
}
