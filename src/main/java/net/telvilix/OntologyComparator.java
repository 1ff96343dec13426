package net.telvilix;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AddAxiom;
import org.semanticweb.owlapi.model.AddImport;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDeclarationAxiom;
import org.semanticweb.owlapi.model.OWLImportsDeclaration;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyFormat;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.util.OWLEntityRemover;

/**
 * Computes axiom-set differences between a basic and an updated ontology file. The loaded
 * ontologies, their IRIs and imports live in static fields, so every diff call, from any instance,
 * replaces what diffAsOntology and printDiff read afterwards.
 */
public class OntologyComparator {

    private OWLOntologyManager owlManager;
    private OWLDataFactory owlDataFactory;

    /**
     * getOperations returns every constant in declaration order, and the command line writes one
     * file per constant, so a new constant adds an output file.
     */
    public static enum DiffType {
        ADDED_AXIOMS,
        COMMON_AXIOMS,
        COMPLETE_DIFF,
        DELETED_AXIOMS,
        VARIANT_B
    }

    public static enum AnnotationFlag {
        ADDED,
        DELETED
    }

    /**
     * OntologyComparator are using log4j2 as logging library.
     */
    private static Logger LOGGER = LogManager.getLogger(OntologyComparator.class.getName());

    private static IRI basic_IRI;
    private static IRI updated_IRI;

    /**
     * Set by diff and removed from owlManager right after loading, so they are held only here.
     */
    private static OWLOntology basic;
    private static OWLOntology updated;

    /**
     * Taken from basic only. diffAsOntology copies these imports into every result.
     */
    private static Set<OWLImportsDeclaration> importsDeclarations;

    private static final String DIO_PREFIX = "http://dio.example/ontologies/DIO.owl";
    private static final String ONTOLOGY_IRI_STRING = "http://test";
    /**
     * Every result ontology gets this same IRI, which is why diffAsOntology removes each result
     * from owlManager before returning.
     */
    private static final IRI ONTOLOGY_IRI = IRI.create(ONTOLOGY_IRI_STRING);

    /**
     * Constructor for this OntologyComparator.
     * Activates the log4j2 library for logging.
     */
    public OntologyComparator(Level logLevel) {
        // The LoggerContext cast below requires log4j-core as the log4j2 implementation.
        owlManager = OWLManager.createOWLOntologyManager();
        owlDataFactory = owlManager.getOWLDataFactory();

        // Store to get and change log level
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration conf = ctx.getConfiguration();

        // Set different log level if verbose is activated
        LoggerConfig loggerConfig = conf.getLoggerConfig(LOGGER.getName());
        // getLoggerConfig falls back to the nearest parent config, ultimately the root, when none
        // is named for this class, so the level change can reach other loggers too. updateLoggers
        // makes the change take effect.
        loggerConfig.setLevel(logLevel);
        ctx.updateLoggers();
    }

    /**
     * Compares two Ontologies and returns the difference according to the given enum type.
     *
     * @param basicOntology   file as first ontology.
     * @param updatedOntology file as second ontology.
     * @param type            of returning Axioms.
     */
    public Set<OWLAxiom> diff(File basicOntology, File updatedOntology, DiffType type) throws OntologyComparatorException {
        // Runs before loading, so a missing or non-writable file fails with
        // OntologyComparatorException rather than an OWL API error.
        validInputs(basicOntology, updatedOntology);
        try {
            basic = loadOntologyFromFile(basicOntology);
            basic_IRI = owlManager.getOntologyDocumentIRI(basic);
            importsDeclarations = basic.getImportsDeclarations();
            // The document IRI and imports are read before removal, because the manager no longer
            // tracks the ontology afterwards. Removing basic first also lets updated load when
            // both share the same ontology IRI, and lets the next call load the same files again.
            owlManager.removeOntology(basic);

            updated = loadOntologyFromFile(updatedOntology);
            updated_IRI = owlManager.getOntologyDocumentIRI(updated);
            owlManager.removeOntology(updated);

        } catch (OWLOntologyCreationException e) {
            e.printStackTrace();
            throw new OntologyComparatorException("ERROR: ", e.fillInStackTrace());
        }

        LOGGER.info(basicOntology.getName() + " ---[" + type + "]---> " + updatedOntology.getName());

        // default shares the COMPLETE_DIFF branch. A null type throws NullPointerException at the
        // switch.
        switch (type) {
            default:
            case COMPLETE_DIFF: {
                // Symmetric difference: basic {a, b} and updated {b, c} give {a, c}. ADDED_AXIOMS
                // gives {c}, DELETED_AXIOMS gives {a} and COMMON_AXIOMS gives {b}.
                Set<OWLAxiom> diffA = new HashSet<>(addedAxioms(basic, updated));
                diffA.addAll(deletedAxioms(basic, updated));
                return diffA;
            }
            case ADDED_AXIOMS:
                return addedAxioms(basic, updated);
            case DELETED_AXIOMS:
                return deletedAxioms(basic, updated);
            case COMMON_AXIOMS:
                return commonAxiomSubset(basic, updated);
            case VARIANT_B:
                return variantB(basic, updated);
        }
    }

    public List<DiffType> getOperations() {
        // A fixed-size list backed by a fresh values() array.
        return Arrays.asList(DiffType.values());
    }

    /**
     * Compares two Ontologies and returns the difference according to the given enum type.
     *
     * @param basicOntology   as first Path object.
     * @param updatedOntology as second Path object.
     * @param type            of returning Axioms.
     */
    public Set<OWLAxiom> diff(Path basicOntology, Path updatedOntology, DiffType type) throws OntologyComparatorException {
        return diff(basicOntology.toFile(), updatedOntology.toFile(), type);
    }

    /**
     * Compares two ontology files and returns the result as a new ontology.
     *
     * @param basicOntology   file as first ontology.
     * @param updatedOntology file as second ontology.
     * @param type            of difference.
     */
    public OWLOntology diffAsOntology(File basicOntology, File updatedOntology, DiffType type) throws OntologyComparatorException, OWLOntologyCreationException, URISyntaxException {


        // Creating a new ontology for the entire difference.
        OWLOntology diff = owlManager.createOntology(diff(basicOntology, updatedOntology, type), ONTOLOGY_IRI);

        // Only basic's imports are added; imports declared only in updated are not.
        List<AddImport> imports = new ArrayList<>();
        for (OWLImportsDeclaration declaration : importsDeclarations)
            imports.add(new AddImport(diff, declaration));

        // Applies the given changes to the ontology.
        owlManager.applyChanges(imports);

        // Remove individuals which are already known in the other ontology
        OWLEntityRemover remover = new OWLEntityRemover(owlManager, Collections.singleton(diff));

        // OWLEntityRemover drops each chosen individual together with every axiom that mentions
        // it. An added assertion that links a new individual to one already in basic therefore
        // disappears as a whole. Types other than ADDED_AXIOMS and DELETED_AXIOMS keep all
        // individuals.
        for (OWLNamedIndividual ind : diff.getIndividualsInSignature()) {
            if (type == DiffType.ADDED_AXIOMS && basic.getIndividualsInSignature().contains(ind))
                ind.accept(remover);
            if (type == DiffType.DELETED_AXIOMS && updated.getIndividualsInSignature().contains(ind))
                ind.accept(remover);
        }

        // The remover only collects changes while visiting; nothing is removed until they are
        // applied here.
        owlManager.applyChanges(remover.getChanges());

        // Detaching lets the next call create another ontology with ONTOLOGY_IRI. The returned
        // object is no longer managed by owlManager.
        owlManager.removeOntology(diff);

        return diff;
    }

    /**
     * @param ontology the ontology to save as OWL 2 ontology
     * @param file     if it is not null the ontology will be saved as file
     */
    public void saveOntology(OWLOntology ontology, OWLOntologyFormat format, File file) throws OWLOntologyStorageException, IOException, URISyntaxException {

        // createNewFile throws IOException if the parent directory is missing.
        if (file != null && !file.exists()) {
            file.createNewFile();
        }

        // A null file, a directory or a non-writable file is skipped without writing or logging
        // anything.
        if (file != null && file.isFile() && file.canWrite()) {
            try {
                owlManager.saveOntology(ontology, format, IRI.create(file));

            } catch (IllegalArgumentException e) {
                LOGGER.info("Sry, but there went something wrong for the operation '" + DiffType.COMPLETE_DIFF + "'. " + e.getLocalizedMessage());
            }
            LOGGER.info("Ontology successfully saved at " + file.toPath());
        }
    }

    /**
     * Compares both ontologies and returns the absolutely deleted axioms as set in basic.
     * of the updated Ontology.
     *
     * @param basic   the first ontology
     * @param updated the second ontology
     * @return the exclusive deleted OWLAxiom set
     */
    private Set<OWLAxiom> deletedAxioms(OWLOntology basic, OWLOntology updated) {

        // Initialize basic Ontology with all its Axioms
        Set<OWLAxiom> basicAxioms = basic.getAxioms();
        // Initialize updated Ontology with all its Axioms
        Set<OWLAxiom> updatedAxioms = updated.getAxioms();

        // The result holds the axioms of basic not found in updated, returned as a new HashSet.
        LOGGER.trace("basic.size() = " + basicAxioms.size());
        LOGGER.trace("updated.size() = " + updatedAxioms.size());

        // Create the common subset between both ontologies.
        Set<OWLAxiom> common = commonAxiomSubset(basic, updated);

        // Now remove all axioms which appear inside both ontologies
        basicAxioms.removeAll(common);

        LOGGER.trace("common.size() = " + common.size());
        LOGGER.trace("result.size() = " + basicAxioms.size());

        if (LOGGER.isEnabled(Level.DEBUG)) printDiff(basicAxioms, '-');

        return new HashSet<>(basicAxioms);
    }

    /**
     * Compares both ontologies and returns the added axioms of the updated Ontology as relative to
     * the basic Ontology.
     *
     * @param basic   the first ontology
     * @param updated the second ontology
     */
    private Set<OWLAxiom> addedAxioms(OWLOntology basic, OWLOntology updated) {

        // Initialize basic Ontology with all its Axioms
        Set<OWLAxiom> basicAxioms = basic.getAxioms();
        // Initialize updated Ontology with all its Axioms
        Set<OWLAxiom> updatedAxioms = updated.getAxioms();

        // The result holds the axioms of updated not found in basic, returned as a new HashSet.
        LOGGER.trace("basic.size() = " + basicAxioms.size());
        LOGGER.trace("updated.size() = " + updatedAxioms.size());

        // Create the common subset between both ontologies.
        Set<OWLAxiom> common = commonAxiomSubset(basic, updated);

        // Now remove all axioms which appear inside both ontologies
        updatedAxioms.removeAll(common);

        LOGGER.trace("common.size() = " + common.size());
        LOGGER.trace("result.size() = " + updatedAxioms.size());

        if (LOGGER.isEnabled(Level.DEBUG)) printDiff(updatedAxioms, '+');

        return new HashSet<>(updatedAxioms);
    }

    /**
     * Returns the Axioms which are in both ontologies.
     */
    private Set<OWLAxiom> commonAxiomSubset(OWLOntology basic, OWLOntology updated) {

        // Initialize basic Ontology with all its Axioms
        Set<OWLAxiom> basicAxioms = basic.getAxioms();
        // Initialize updated Ontology with all its Axioms
        Set<OWLAxiom> updatedAxioms = updated.getAxioms();

        // Create the common subset between both ontologies.
        Set<OWLAxiom> commonSubset = new HashSet<>();
        // Membership uses OWLAxiom equality. The iteration order of the result is not defined.
        for (OWLAxiom basicAxiom : basicAxioms)
            if (updatedAxioms.contains(basicAxiom))
                commonSubset.add(basicAxiom);

        // Also runs when called from addedAxioms and deletedAxioms, so those print the common set
        // as well.
        if (LOGGER.isEnabled(Level.DEBUG)) printDiff(commonSubset, '=');

        return commonSubset;
    }

    /**
     * Creates a new Ontology description based on the basic Ontology with added
     * system properties based on the DIO description out of the added Axioms in the
     * updated Ontology which are not in the basic Ontology.
     *
     * @param basic   the first ontology
     * @param updated the second ontology
     */
    private Set<OWLAxiom> variantB(OWLOntology basic, OWLOntology updated) {

        // The result is basic's axioms plus the added ones, plus a BasicSystem individual typed as
        // SystemSoftware and linked by composedOf to each individual of basic. With individuals x
        // and y in basic, that adds one declaration, one class assertion and two composedOf
        // assertions.
        Set<OWLAxiom> addedAxioms = addedAxioms(basic, updated);
        // A new OWLAxiom set based on the basic ontology
        Set<OWLAxiom> basicAxioms = basic.getAxioms();

        /*
         * Start create looks like the following:

            :BasicSystem rdf:type owl:NamedIndividual ,
                         dio:SystemSoftware ;
                dio:composedOf  dio:AddedAxiomIndividual ;
         */

        OWLNamedIndividual individual = owlDataFactory.getOWLNamedIndividual(IRI.create(ONTOLOGY_IRI_STRING, "#BasicSystem"));
        OWLDeclarationAxiom individualDeclaration = owlDataFactory.getOWLDeclarationAxiom(individual);
        basicAxioms.add(individualDeclaration);


        OWLClass classExpression = owlDataFactory.getOWLClass(IRI.create(DIO_PREFIX, "#SystemSoftware"));
        OWLClassAssertionAxiom classAssertion = owlDataFactory.getOWLClassAssertionAxiom(classExpression, individual);
        basicAxioms.add(classAssertion);

        OWLObjectProperty composedOf = owlDataFactory.getOWLObjectProperty(IRI.create(DIO_PREFIX, "#composedOf"));
        for (OWLIndividual basicIndividual : basic.getIndividualsInSignature()) {
            OWLObjectPropertyAssertionAxiom propertyAssertion = owlDataFactory.getOWLObjectPropertyAssertionAxiom(composedOf, individual, basicIndividual);
            basicAxioms.add(propertyAssertion);
        }

        basicAxioms.addAll(addedAxioms);

        return basicAxioms;
    }

    /**
     * Prints the difference to the Console screen as verbose infromation.
     *
     * @param diff   the difference set
     * @param symbol a prefix symbol for this verbose description
     */
    private void printDiff(Set<OWLAxiom> diff, char symbol) {
        // Reads the static basic, so it depends on diff having loaded it first. The empty-set
        // notice goes to standard output, not to the logger.
        if (diff.isEmpty()) {
            System.out.println("No added or deleted axioms found.");
            return;
        }

        LOGGER.debug("-------------------------------------------------------------------------------");

        // Only individuals absent from basic are listed, and axioms without individuals produce no
        // line, so deleted axioms often print nothing between the separators.
        for (OWLAxiom axiom : diff)
            for (OWLIndividual ind : axiom.getIndividualsInSignature())
                if (!basic.getIndividualsInSignature().contains(ind))
                    LOGGER.debug("\t" + symbol + " (" + axiom.getAxiomType().getName() + ") " + ind.toString());

        LOGGER.debug("-------------------------------------------------------------------------------");
    }

    /**
     * @param ontologyFile the ontology file
     */
    private OWLOntology loadOntologyFromFile(File ontologyFile) throws OWLOntologyCreationException {
        return owlManager.loadOntologyFromOntologyDocument(ontologyFile);
    }

    /**
     * Returns the set of Axioms as subset of the entire Ontology set.
     *
     * @param ontology the ontology
     * @return the Axioms subset of the entire Ontology
     */
    private Set<OWLAxiom> getAxioms(OWLOntology ontology) {
        return ontology.getAxioms();
    }

    /**
     * Ensures that all given files exist and are writable files.
     *
     * @param files the files array
     */
    private void validInputs(File... files) throws OntologyComparatorException {
        // Write permission is required even for inputs, so a read-only ontology file is rejected.
        // A null entry is reported as "File null".
        for (File file : files) {
            if (file == null || !file.exists() || !file.isFile() || !file.canWrite()) {
                LOGGER.error("ERROR: File " + file + " is not a valid input file");
                throw new OntologyComparatorException("ERROR: File " + file + " is not a valid input file");
            }
        }
    }

    private void addAnnotation(Set<OWLAxiom> axioms, AnnotationFlag flag) {
        // Add a comment annotation with the flag name to the basic or updated ontology
        for (OWLAxiom axiom : axioms) {
            OWLAnnotation anno = owlDataFactory.getOWLAnnotation(owlDataFactory.getRDFSComment(), owlDataFactory.getOWLLiteral(flag.name()));

            if (flag.equals(AnnotationFlag.ADDED)) {
                OWLAxiom annotationAssertionAxiom = owlDataFactory.getOWLAnnotationAssertionAxiom(basic_IRI, anno);
                owlManager.applyChange(new AddAxiom(basic, annotationAssertionAxiom));
            } else {
                OWLAxiom annotationAssertionAxiom = owlDataFactory.getOWLAnnotationAssertionAxiom(updated_IRI, anno);
                owlManager.applyChange(new AddAxiom(updated, annotationAssertionAxiom));
            }
        }
    }

}
