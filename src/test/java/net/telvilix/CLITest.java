/*
 * Runs the command-line entry point end to end on two sample ontologies and checks the effects on
 * disk, on the OntologyComparator logger and on standard output. Inputs go in through -i1 and -i2
 * and an output name through -out. The results are found as files whose names are prefixed with
 * each diff type's name.
 */
package net.telvilix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs {@link CLI#main(String[])} as a user does. CLI keeps the format and the log level in static fields,
 * so the runs go in name order: OWL/XML and non-verbose runs before Manchester syntax and verbose mode.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CLITest {

    private static final String A = resource("/A.owl");
    private static final String B = resource("/B.owl");

    /**
     * Gives a file-system path string that can be passed as a CLI argument; a resource missing
     * from the classpath makes getResource return null.
     */
    private static String resource(String name) {
        return new File(CLITest.class.getResource(name).getFile()).getPath();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(name)));
    }

    @Test
    public void test1CompareWritesOneOntologyPerDiffType() throws IOException {
        // The type prefix goes on the file name, not on the path: -out compare/diff.owl must give
        // compare/ADDED_AXIOMS_diff.owl and so on, with nothing written to the working directory.
        new File("compare").mkdir();
        CLI.main(new String[]{"-i1", A, "-i2", B, "-out", "compare/diff.owl"});

        for (OntologyComparator.DiffType type : OntologyComparator.DiffType.values()) {
            assertTrue(type.name(), new File("compare", type.name() + "_diff.owl").isFile());
            assertFalse(type.name(), new File(type.name() + "_diff.owl").exists());
        }

        // bob must occur only in the added axioms and rex only in the deleted ones, so neither
        // side leaks into the other.
        String added = read("compare/ADDED_AXIOMS_diff.owl");
        assertTrue(added.contains("zoo#bob"));
        assertFalse(added.contains("zoo#rex"));

        String deleted = read("compare/DELETED_AXIOMS_diff.owl");
        assertTrue(deleted.contains("zoo#rex"));
        assertFalse(deleted.contains("zoo#bob"));
    }

    @Test
    public void test2FormatFallsBackToOwlXmlOrWritesManchesterSyntax() throws IOException {
        CLI.main(new String[]{"-i1", A, "-i2", B, "-out", "turtle.owl", "-f", "Turtle"});
        // Turtle was requested, yet the file must hold an OWL/XML Ontology element, so this format
        // value falls back to OWL/XML.
        assertTrue(read("COMMON_AXIOMS_turtle.owl").contains("<Ontology xmlns=\"http://www.w3.org/2002/07/owl#\""));

        CLI.main(new String[]{"-i1", A, "-i2", B, "-out", "manchester.owl", "-f", "ManchesterOWLSyntax"});
        assertTrue(read("COMMON_AXIOMS_manchester.owl").contains("Ontology: <http://test>"));
    }

    @Test
    public void test3VerboseTurnsOnDebugLogging() {
        CLI.main(new String[]{"-i1", A, "-i2", B, "-out", "quiet.owl"});
        assertFalse(LogManager.getLogger(OntologyComparator.class.getName()).isDebugEnabled());

        CLI.main(new String[]{"-i1", A, "-i2", B, "-out", "verbose.owl", "-v"});
        assertTrue(LogManager.getLogger(OntologyComparator.class.getName()).isDebugEnabled());
    }

    @Test
    public void test4MissingOptionPrintsHelp() {
        PrintStream out = System.out;
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer to capture the help text, and it is restored in
        // finally so a throwing run cannot leave it redirected.
        System.setOut(new PrintStream(help));
        try {
            CLI.main(new String[]{"-i1", A, "-out", "usage.owl"});
        } finally {
            System.setOut(out);
        }
        assertTrue(help.toString().contains("usage: Ontology Comparator"));
        // The missing -i2 must stop the run before any diff file is written.
        assertFalse(new File("ADDED_AXIOMS_usage.owl").exists());
    }
}
