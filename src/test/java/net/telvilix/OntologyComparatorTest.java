/*
 * Checks OntologyComparator directly against expected axiom sets that are computed here with OWL
 * API set operations on the same two sample ontologies. One test pins down the rule behind each
 * diff type, and one shows that the ontology form of a diff differs from the raw axiom set. One
 * covers rejected inputs. JUnit creates a new instance for each test, so each test gets fresh
 * comparator, manager and data factory fields.
 */
package net.telvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.telvilix.OntologyComparator.DiffType;

import org.apache.logging.log4j.Level;
import org.junit.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class OntologyComparatorTest {

    private static final String ZOO = "http://example.org/zoo#";
    /**
     * Has no trailing #, so the class and property IRIs below are built as DIO + "#name", giving
     * .../DIO.owl#SystemSoftware.
     */
    private static final String DIO = "http://dio.example/ontologies/DIO.owl";

    private final OntologyComparator comparator = new OntologyComparator(Level.INFO);
    private final OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    private final OWLDataFactory factory = manager.getOWLDataFactory();

    private static File resource(String name) {
        return new File(OntologyComparatorTest.class.getResource(name).getFile());
    }

    @Test
    public void diffFollowsTheRuleOfEachType() throws Exception {
        Path a = resource("/A.owl").toPath();
        Path b = resource("/B.owl").toPath();
        OWLOntology basic = manager.loadOntologyFromOntologyDocument(a.toFile());
        OWLOntology updated = manager.loadOntologyFromOntologyDocument(b.toFile());

        // Expected results come from plain set algebra on the loaded axioms: added is B minus A,
        // deleted is A minus B and common is their intersection. The complete diff is the union of
        // added and deleted, which is the symmetric difference.
        Set<OWLAxiom> added = new HashSet<>(updated.getAxioms());
        added.removeAll(basic.getAxioms());
        Set<OWLAxiom> deleted = new HashSet<>(basic.getAxioms());
        deleted.removeAll(updated.getAxioms());
        Set<OWLAxiom> common = new HashSet<>(basic.getAxioms());
        common.retainAll(updated.getAxioms());
        Set<OWLAxiom> complete = new HashSet<>(added);
        complete.addAll(deleted);

        // All three sets must be non-empty; otherwise the equality checks below could pass against
        // an empty result without testing any rule.
        assertFalse(added.isEmpty() || deleted.isEmpty() || common.isEmpty());
        assertEquals(added, comparator.diff(a, b, DiffType.ADDED_AXIOMS));
        assertEquals(deleted, comparator.diff(a, b, DiffType.DELETED_AXIOMS));
        assertEquals(common, comparator.diff(a, b, DiffType.COMMON_AXIOMS));
        assertEquals(complete, comparator.diff(a, b, DiffType.COMPLETE_DIFF));

        OWLNamedIndividual system = factory.getOWLNamedIndividual(IRI.create("http://test#BasicSystem"));
        // VARIANT_B is expected to hold all of A's axioms plus the added ones, plus a BasicSystem
        // individual that is declared, typed as SystemSoftware and linked by composedOf to every
        // individual in A's signature. With two individuals in A, for example, that adds two
        // composedOf assertions.
        Set<OWLAxiom> variantB = new HashSet<>(basic.getAxioms());
        variantB.addAll(added);
        variantB.add(factory.getOWLDeclarationAxiom(system));
        variantB.add(factory.getOWLClassAssertionAxiom(factory.getOWLClass(IRI.create(DIO + "#SystemSoftware")), system));
        for (OWLNamedIndividual individual : basic.getIndividualsInSignature())
            variantB.add(factory.getOWLObjectPropertyAssertionAxiom(
                    factory.getOWLObjectProperty(IRI.create(DIO + "#composedOf")), system, individual));
        assertEquals(variantB, comparator.diff(a, b, DiffType.VARIANT_B));
    }

    @Test
    public void diffAsOntologyDropsIndividualsTheOtherOntologyKnows() throws Exception {
        OWLNamedIndividual alice = factory.getOWLNamedIndividual(IRI.create(ZOO + "alice"));
        OWLAxiom aliceIsStudent = factory.getOWLClassAssertionAxiom(factory.getOWLClass(IRI.create(ZOO + "Student")), alice);

        // alice being a Student is in the added axiom set. Yet the ontology that diffAsOntology
        // builds for the same inputs must leave it out while keeping other axioms, so the ontology
        // form is not a plain copy of the diff set.
        assertTrue(comparator.diff(resource("/A.owl"), resource("/B.owl"), DiffType.ADDED_AXIOMS).contains(aliceIsStudent));
        OWLOntology diff = comparator.diffAsOntology(resource("/A.owl"), resource("/B.owl"), DiffType.ADDED_AXIOMS);
        assertFalse(diff.getAxioms().contains(aliceIsStudent));
        assertFalse(diff.getAxioms().isEmpty());
    }

    @Test
    public void diffRejectsMissingFilesAndNonOntologies() throws Exception {
        try {
            // A file that does not exist must fail with an OntologyComparatorException whose
            // message marks it as an invalid input file.
            comparator.diff(new File("missing.owl"), resource("/B.owl"), DiffType.ADDED_AXIOMS);
            fail("missing file accepted");
        } catch (OntologyComparatorException e) {
            assertTrue(e.getMessage().contains("is not a valid input file"));
        }

        // An existing plain-text file must also be rejected; any OntologyComparatorException
        // counts, and its message is not checked.
        File text = File.createTempFile("not-an-ontology", ".txt");
        text.deleteOnExit();
        Files.write(text.toPath(), "just some text".getBytes());
        try {
            comparator.diff(text, resource("/B.owl"), DiffType.ADDED_AXIOMS);
            fail("non-ontology accepted");
        } catch (OntologyComparatorException expected) {
        }
    }
}
