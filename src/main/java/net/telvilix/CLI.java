/*
 * Runs the ontology comparison from the command line: Apache Commons CLI parses three required
 * file options plus an optional format and verbose flag, and then every diff type from the
 * comparator is written to its own file. Parsing fills the static format and logLevel fields
 * before the comparator exists, because its constructor fixes the log level once. Each diff type
 * reloads both input files through diffAsOntology, and saveOntology then writes the result next to
 * the requested output file. A parse error prints help and returns, and any other exception is
 * logged and ends the process with status 1.
 */
package net.telvilix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.coode.owlapi.manchesterowlsyntax.ManchesterOWLSyntaxOntologyFormat;
import org.semanticweb.owlapi.io.OWLXMLOntologyFormat;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyFormat;

/**
 * Integrates a main method which is used to run this project as console application.
 */
public class CLI {

    /**
     * OntologyComparator are using log4j2 as logging library.
     */
    private static Logger LOGGER = LogManager.getLogger(CLI.class.getName());

    /**
     * Option name for the first ontology file. (ontologyA < ontologyB)
     */
    private static final String ONTOLOGY_A = "ontologyA";
    /**
     * Option name for the second ontology file. (ontologyA < ontologyB)
     */
    private static final String ONTOLOGY_B = "ontologyB";
    /**
     * Option name for the output file.
     */
    private static final String OUTPUT = "output";
    /**
     * Option name for the ontology output format.
     */
    private static final String FORMAT = "f";
    /**
     * Option name for the verbose mode.
     */
    private static final String VERBOSE = "v";

    /**
     * This is the only format name that the switch in main recognises, and the match is exact and
     * case-sensitive.
     */
    private static final String MANCHESTER_SYNTAX = "ManchesterOWLSyntax";
    private static final String OWL = "OWLXMLOntologyFormat";
    /**
     * The ontology output format.
     */
    private static OWLOntologyFormat format = new OWLXMLOntologyFormat();

    /**
     * The log4j2 LogLevel of this application.
     */
    private static Level logLevel = Level.INFO;


    /**
     * All arguments are read by their short option names ("i1", "i2", "out", "f", "v"), so these
     * must stay in step with createOptions.
     */
    public static void main(String[] args) {

        try {


            CommandLineParser parser = new GnuParser();
            HelpFormatter helpFormater = new HelpFormatter();

            try {
                // The options are rebuilt here and again for each help print, because
                // createOptions returns a new Options object on every call.
                CommandLine commandLine = parser.parse(createOptions(), args);

                // If no option was recognised, help is printed and the process exits with status
                // 1.
                if (commandLine.getOptions().length <= 0) {
                    System.out.println("Incorrect arguments. ");
                    helpFormater.printHelp("Ontology Comparator", createOptions());
                    System.exit(1);
                }

                // Check if a specific ontology format is given from user
                if (commandLine.hasOption(FORMAT) && commandLine.getOptionValue(FORMAT) != null) {
                    // Any value other than "ManchesterOWLSyntax" keeps the OWL/XML default and is
                    // only logged, including a correctly spelled "OWLXMLOntologyFormat".
                    switch (commandLine.getOptionValue(FORMAT)) {
                        case MANCHESTER_SYNTAX:
                            format = new ManchesterOWLSyntaxOntologyFormat();
                            LOGGER.info("Chosen format is '" + format.getClass().getSimpleName() + "'.");
                            break;
                        default:
                            LOGGER.info("Entered format '" + commandLine.getOptionValue(FORMAT) + "' is invalid. Change to 'OWLXMLOntologyFormat' (default).");
                            break;
                    }
                }

                // Check if verbose mode was given and activated.
                if (commandLine.hasOption(VERBOSE)) {
                    LOGGER.info("Run application in verbose mode.");
                    // This must be set before the comparator is created on the next line, since
                    // its constructor applies the level to its logger.
                    logLevel = Level.DEBUG;
                }

                OntologyComparator comparator = new OntologyComparator(logLevel);
                // The casts hold because createOptions declares these options
                // withType(File.class), so getParsedOptionValue returns File objects.
                File ontologyA = (File) commandLine.getParsedOptionValue("i1");
                File ontologyB = (File) commandLine.getParsedOptionValue("i2");
                File output = (File) commandLine.getParsedOptionValue("out");


                /*
                 * Currently ontologyA < ontologyB
                 */
                for (OntologyComparator.DiffType type : comparator.getOperations()) {
                    // Each file is named after its diff type and placed beside the output. For
                    // example, "-out dir/result.owl" with ADDED_AXIOMS produces
                    // "dir/ADDED_AXIOMS_result.owl".
                    OWLOntology owlOntology = comparator.diffAsOntology(ontologyA, ontologyB, type);

                    // Save ontology
                    comparator.saveOntology(owlOntology, format, output.toPath().resolveSibling(type.name() + "_" + output.getName()).toFile());
                }

            } catch (ParseException exp) {
                // A missing required option or a malformed argument ends here, and main returns
                // without calling System.exit.
                helpFormater.printHelp("Ontology Comparator", createOptions());
                LOGGER.error("ERROR: Wrong usage:" + exp.getMessage());

                return;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            // Stack traces are printed only when verbose mode set the level to DEBUG.
            if (logLevel == Level.DEBUG)
                e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Gibt den {@link OntologyComparator.DiffType} zurück, welcher als String angegeben wurde.
     *
     * @param operationValue der angegebene {@link OntologyComparator.DiffType} als String
     */
    private static OntologyComparator.DiffType getType(String operationValue, OntologyComparator comparator) throws OntologyComparatorException {

        // The operation string is checked against this list before valueOf is called. An unknown
        // name therefore raises an OntologyComparatorException that lists the valid names, instead
        // of an IllegalArgumentException.
        List<OntologyComparator.DiffType> validOperations = comparator.getOperations();

        boolean valid = false;
        // The match is case-sensitive: "ADDED_AXIOMS" passes, but "added_axioms" or null fails the
        // check.
        for (OntologyComparator.DiffType validOperation : validOperations)
            if (validOperation.name().equals(operationValue))
                valid = true;

        if (!valid)
            throw new OntologyComparatorException("Invalid operation type '" + operationValue + "'." +
                    " Operation type must be one out of the following " + validOperations.toString());

        return OntologyComparator.DiffType.valueOf(operationValue);
    }

    /**
     * Initializes all program attributes as parameter.
     *
     * @return {@link Options} an object which represents all usable parameters for this program.
     * @see CommandLine
     */
    private static Options createOptions() {
        Options options = new Options();

        // OptionBuilder keeps its settings in static state until create() consumes and resets
        // them, so each option's chain must end with create before the next one starts.
        OptionBuilder.withDescription("use given file as ontology A");
        OptionBuilder.withLongOpt(ONTOLOGY_A);
        // Required options make parser.parse throw a ParseException when they are absent.
        OptionBuilder.isRequired(true);
        OptionBuilder.withType(File.class);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        Option ontologyA = OptionBuilder.create("i1");
        options.addOption(ontologyA);

        OptionBuilder.withDescription("use given file as ontology B");
        OptionBuilder.withLongOpt(ONTOLOGY_B);
        OptionBuilder.isRequired(true);
        OptionBuilder.withType(File.class);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        Option ontologyB = OptionBuilder.create("i2");
        options.addOption(ontologyB);

        OptionBuilder.withDescription("use given output file");
        OptionBuilder.withLongOpt(OUTPUT);
        OptionBuilder.isRequired(true);
        OptionBuilder.withType(File.class);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        Option output = OptionBuilder.create("out");
        options.addOption(output);

        OptionBuilder.withDescription("turn on verbose mode");
        OptionBuilder.withLongOpt("verbose");
        // Verbose takes no argument, so only its presence matters, and it is checked with
        // hasOption.
        Option verbose = OptionBuilder.create(VERBOSE);
        options.addOption(verbose);

        OptionBuilder.withDescription("ontology format. 'OWLXMLOntologyFormat' (default),'ManchesterOWLSyntax'");
        OptionBuilder.withLongOpt("format");
        // Format is optional but needs a value when it is given.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("format");
        Option format = OptionBuilder.create(FORMAT);
        options.addOption(format);

        return options;
    }

    /**
     * Prints the formatted prompt and reads a line from the console or, if there is none, from standard input.
     */
    private static String readLine(String format, Object... args) throws IOException {
        // System.console() is null when the process has no terminal, for example when input is
        // piped.
        if (System.console() != null) {
            return System.console().readLine(format, args);
        }

        System.out.print(String.format(format, args));
        // A new reader wraps System.in on every call. At end of input, readLine returns null.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        return reader.readLine();
    }
}
