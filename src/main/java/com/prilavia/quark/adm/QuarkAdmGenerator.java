/*
 * Generates Java classes for an ADM model and writes them under outdir. generateClasses runs five
 * passes in a fixed order: factories, enumerations, collections, messages, entities. In every pass
 * except enumerations it opens a source builder from the model element, fills it with the factory
 * or node generator, and has the element complete its class into outdir. Enumerations generate
 * their own classes, and the two generator helpers are created once per instance and reused for
 * every element.
 */
package com.prilavia.quark.adm;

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
import java.util.Iterator;

public final class QuarkAdmGenerator implements IAdmGenerator {
    
    private final String name;
    private final Tracer tracer;
    private final QuarkAdmFactoryGenerator factoryGenerator;
    private final QuarkAdmNodeGenerator nodeGenerator;
    
    private QuarkAdmGenerator(String name) {
        this.name = name;
        // Logs at INFO under the name "nv.adm"; generateClasses uses it for its start message.
        this.tracer = Tracer.create("nv.adm", Tracer.Level.INFO);
        this.factoryGenerator = new QuarkAdmFactoryGenerator();
        this.nodeGenerator = new QuarkAdmNodeGenerator();
    }
    
    /**
     * Each call builds a new generator with its own tracer and helpers; the given name is what
     * getName returns, while NAME is the key passed to factory builders.
     */
    public final static IAdmGenerator create(final String name) throws EAdmException {
        return new QuarkAdmGenerator(name);
    }

    public final static String NAME = "quark";
    
    public final String getName() {
        return name;
    }

    /**
     * A fixed value that does not depend on the model passed to generateClasses.
     */
    public final short getMaxFieldId() {
        return 8192;
    }

    public final void generateClasses(final AdmModel model, final File outdir, final boolean absolute, final boolean generateArrayGetterEmptyIfNull) throws Exception {
        tracer.log("Generating class files (" + getName() + ") to '" + outdir.getAbsolutePath() + "' (absolute=" + absolute + ")...", Tracer.Level.INFO);

        for(Iterator<AdmFactory> factoryIterator = model.getFactories().iterator(); factoryIterator.hasNext(); ) {
            final AdmFactory factory = factoryIterator.next();
            // Only factories start their builder with the NAME key; collections, messages and
            // entities start theirs without an argument.
            final AdmSourceCodeBuilder codeBuilder = factory.startClassGeneration(NAME);
            factoryGenerator.generateClass(factory, codeBuilder);
            // Nothing here catches, so an exception from any element stops this pass and all
            // passes after it.
            factory.completeClassGeneration(codeBuilder, outdir, absolute);
        }

        for(Iterator<AdmEnumeration> enumIterator = model.getEnumerations().iterator(); enumIterator.hasNext(); )
            enumIterator.next().generateClass(outdir, absolute);

        for(Iterator<AdmCollection> collIterator = model.getCollections().iterator(); collIterator.hasNext(); ) {
            final AdmCollection collection = collIterator.next();
            final AdmSourceCodeBuilder codeBuilder = collection.startClassGeneration();
            // Collections use the overload without generateArrayGetterEmptyIfNull, so that flag
            // only affects message and entity classes.
            nodeGenerator.generateClass(collection, codeBuilder);
            collection.completeClassGeneration(codeBuilder, outdir, absolute);
        }

        for(Iterator<AdmMessage> messageIterator = model.getMessages().iterator(); messageIterator.hasNext(); ) {
            final AdmMessage message = messageIterator.next();
            final AdmSourceCodeBuilder codeBuilder = message.startClassGeneration();
            nodeGenerator.generateClass(message, generateArrayGetterEmptyIfNull, codeBuilder);
            message.completeClassGeneration(codeBuilder, outdir, absolute);
        }

        for(Iterator<AdmEntity> entityIterator = model.getEntities().iterator(); entityIterator.hasNext(); ) {
            final AdmEntity entity = entityIterator.next();
            final AdmSourceCodeBuilder codeBuilder = entity.startClassGeneration();
            nodeGenerator.generateClass(entity, generateArrayGetterEmptyIfNull, codeBuilder);
            entity.completeClassGeneration(codeBuilder, outdir, absolute);
        }
    }
}
