// Stand-in for the outside ADM host's com.prilavia.adm.AdmEnumeration (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * An enumeration, generated as a plain Java enum of its constants and the EMPTY_ARRAY that
 * generated array getters return.
 */
public class AdmEnumeration extends AdmScopedType {

	private final List<String> constants;

	public AdmEnumeration(final AdmModel model, final String name, final String... constants) {
		super(model, name);
		this.constants = Arrays.asList(constants);
		model.add(this);
	}

	public void generateClass(final File outputDir, final boolean absoluteUri) throws Exception {
		final AdmSourceCodeBuilder codeBuilder = new AdmSourceCodeBuilder(model.getPackageName(), getName());
		codeBuilder.last().appendln("");
		if (isDeprecated()) {
			codeBuilder.last().appendln("@Deprecated");
		}
		codeBuilder.last().appendln("public enum " + getName() + " {");
		codeBuilder.last().appendln("    " + String.join(",\n    ", constants) + ";");
		codeBuilder.last().appendln("");
		codeBuilder.last().appendln("    final public static " + getName() + "[] EMPTY_ARRAY = new " + getName() + "[0];");
		codeBuilder.last().appendln("}");
		codeBuilder.write(outputDir, absoluteUri);
	}
}
