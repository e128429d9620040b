// Stand-in for the outside ADM host's com.prilavia.adm.IAdmGenerator (no registry serves it): the plug-in contract the host loads.
package com.prilavia.adm;

import java.io.File;

/**
 * A code generator plug-in: writes the classes of a model to an output directory.
 */
public interface IAdmGenerator {

	String getName();

	short getMaxFieldId();

	void generateClasses(AdmModel model, File outputDir, boolean absoluteUri, boolean arrayGettersReturnZeroSizedArrays) throws Exception;
}
