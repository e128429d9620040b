package com.prilavia.quark.adm;

import com.prilavia.adm.AdmCollection;
import com.prilavia.adm.AdmEntity;
import com.prilavia.adm.AdmGenerator;
import com.prilavia.adm.AdmSourceCodeBuilder;

/**
 * Placeholder so the build compiles; the Quark node generator itself comes next.
 */
final class QuarkAdmNodeGenerator extends AdmGenerator {
	void generateClass(final AdmEntity entity, final boolean generateArrayGetterEmptyIfNull, final AdmSourceCodeBuilder codeBuilder) {
	}

	void generateClass(final AdmCollection collection, final AdmSourceCodeBuilder codeBuilder) {
	}
}
