/*
 * Maps each supported Atom version to its XML namespace URI and to the Entry class used for it.
 * createEntry builds an entry by reflection, using that class's constructor that takes an
 * authenticator and a URL.
 */
package com.fenrerix.nucleus;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent the supported protocol versions
 * in nucleus.
 */
public enum Protocol {

    ATOM1_0("http://www.w3.org/2005/Atom", Atom1_0Entry.class),
    ATOM0_3("http://purl.org/atom/ns#", Atom0_3Entry.class);

    private final static Logger LOGGER = LoggerFactory.getLogger(Protocol.class);

    private String namespaceURI;
    private Class entryClass;

    Protocol(final String namespaceURI, final Class entryClass) {
        this.namespaceURI = namespaceURI;
        this.entryClass = entryClass;
    }

    public final String getNamespaceURI() {
        return namespaceURI;
    }

    public final Entry createEntry(final NucleusAuthenticator authenticator, final String url) {
        try {
            // getConstructor finds only a public constructor with exactly these parameter types.
            // Any lookup or construction failure is logged and rethrown as an
            // IllegalArgumentException that wraps the cause.
            final Constructor constructor = entryClass.getConstructor(NucleusAuthenticator.class, String.class);
            return (Entry)constructor.newInstance(authenticator, url);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            throw new IllegalArgumentException(e);
        }
    }
}
