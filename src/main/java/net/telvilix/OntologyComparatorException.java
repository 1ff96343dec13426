/*
 * Checked exception thrown by the comparator and the command-line code, with an optional cause.
 */
package net.telvilix;

public class OntologyComparatorException extends Exception {

    public OntologyComparatorException(String msg) {
        super(msg);
    }

    public OntologyComparatorException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
