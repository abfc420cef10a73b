/*
 * Wraps a XOM link element, reading its title, type, href and rel attributes on each call, and
 * turns the href into a Blog that shares the authenticator given at construction.
 */
package com.fenrerix.nucleus;

import nu.xom.Element;

/**
 * Represents an atom link element.
 * <p/>
 * A link element looks like this:
 * <pre>
 *   <link rel="next" type="application/atom+xml" href=".../> ...
 * </pre>
 */
public class Link {

    private Element element;
    private NucleusAuthenticator authenticator;

    Link(Element element, NucleusAuthenticator authenticator) {
        this.element = element;
        this.authenticator = authenticator;
    }

    public String getTitle() {
        return element.getAttributeValue("title");
    }

    public String getType() {
        return element.getAttributeValue("type");
    }

    /**
     * Returns null when the element has no href attribute.
     */
    public String getHref() {
        return element.getAttributeValue("href");
    }

    public String getRel() {
        return element.getAttributeValue("rel");
    }

    /**
     * The new Blog uses the same authenticator, so requests to it sign in the same way as the feed
     * that held this link.
     */
    public Blog createBlogFromHref() {
        Blog blog = new Blog();
        blog.setUrl(getHref());
        blog.setAuthenticator(authenticator);
        return blog;
    }

    public String toString() {
        return element.toXML();
    }
}
