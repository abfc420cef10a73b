package com.fenrerix.nucleus;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.XPathContext;

/**
 * Wrapper of a blog feed.
 *
 */
public class Feed {

    private Document document;
    private NucleusAuthenticator authenticator;
    private Protocol protocol;

    /**
     * protocol is chosen by matching the root element's namespace. It stays null when nothing
     * matches, and queryLinks then fails with a NullPointerException.
     */
    Feed(final Document document, final NucleusAuthenticator authenticator) {
        this.document = document;
        this.authenticator = authenticator;
        final String namespaceURI = document.getRootElement().getNamespaceURI();
        for (final Protocol protocol : Protocol.values()) {
            if (protocol.getNamespaceURI().equals(namespaceURI)) {
                this.protocol = protocol;
                return;
            }
        }
    }

    /**
     * Type of the feed.
     *
     * @return feed type
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Returns all links that are rel='service.post' OR rel='http://schemas.google.com/g/2005#post'.
     *
     * @return post service links
     */
    List<Link> getPostServices() {
        final List<Link> list = new ArrayList<Link>();
        list.addAll(queryLinks("service.post"));
        // service.post links come first. Duplicates across the two rels are not removed.
        list.addAll(queryLinks("http://schemas.google.com/g/2005#post"));
        return list;
    }

    private List<Link> queryLinks(final String rel) {
        final List<Link> links = new ArrayList<Link>();
        // Only link children of a feed element are returned. rel is placed inside a quoted XPath
        // literal, so it must not contain a single quote.
        final Nodes nodes = document.query("//atom:feed/atom:link[@rel='" + rel + "']", new XPathContext("atom", protocol.getNamespaceURI()));
        for (int i=0; i<nodes.size(); i++) {
            Element node = (Element) nodes.get(i);
            links.add(new Link(node, authenticator));
        }
        return links;
    }

}
