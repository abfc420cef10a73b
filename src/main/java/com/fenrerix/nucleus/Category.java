package com.fenrerix.nucleus;

/**
 * Represents a category assigned to an Entry.
 *
 */
public class Category {

    private String term;
    private String scheme;
    private String label;

    /**
     * This constructor stores the term as given, without the trimming that setTerm applies.
     */
    public Category(final String term) {
        this.term = term;
    }

    public Category() {
    }

    /**
     * Returns the term.
     *
     * @return term
     */
    public String getTerm() {
        return term;
    }

    /**
     * Sets the term. The value is trimmed; <code>null</code> or blank values
     * are stored as <code>null</code>.
     *
     * @param term term
     */
    public void setTerm(final String term) {
        this.term = trimToNull(term);
    }

    /**
     * Returns the scheme.
     *
     * @return scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the scheme.
     *
     * @param scheme scheme
     */
    public void setScheme(final String scheme) {
        this.scheme = trimToNull(scheme);
    }

    /**
     * Returns the label.
     *
     * @return label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label.
     *
     * @param label label
     */
    public void setLabel(final String label) {
        this.label = trimToNull(label);
    }

    /**
     * null, empty and blank input all become null, e.g. "   " gives null and "  jazz " gives
     * "jazz". Entries skip categories whose term is null.
     */
    private static String trimToNull(final String text) {
        final String trimmed;
        if (text == null) trimmed = null;
        else {
            final String stripped = text.trim();
            if (stripped.length() == 0) trimmed = null;
            else trimmed = stripped;
        }
        return trimmed;
    }
}
