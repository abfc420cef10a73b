package com.fenrerix.nucleus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Atom 0.3 Entry.
 *
 */
public class Atom0_3Entry extends Entry {

    private static final Logger log = LoggerFactory.getLogger(Atom0_3Entry.class);

    /**
     * Atom 0.3 entries are posted with the generic XML media type. post() sends this value as the
     * Content-Type header.
     */
    public Atom0_3Entry(NucleusAuthenticator authenticator, String url) {
        super();
        this.authenticator = authenticator;
        this.url = url;
        this.contentType = "application/xml";
    }

    /**
     * Specifies the title of the Entry.
     *
     * @param text title
     */
    @Override
    public void setTitle(String text) {
        // Each call builds a new element, so only the last title set is used. The text goes in as
        // a text node, so markup in it is escaped when serialized.
        this.title = new Element("title", "http://purl.org/atom/ns#");
        title.appendChild(text);
        title.addAttribute(new Attribute("type", "text/plain"));
        title.addAttribute(new Attribute("mode", "escaped"));
    }

    /**
     * Specifies the author of the Entry. Ignored by this implementation.
     *
     * @param name     name of the author
     * @param email    email address of the author
     */
    @Override
    public void setAuthor(String name, String email) {
        // authors are ignored for Atom 0.3 entries
    }
    
    /**
     * Specifies the content of the Entry.
     *
     * @param body the body of the entry. The structure depends on the type.
     * @param type the content type. Content of an xhtml type is embedded as XML,
     *             if it is well formed; all other content is escaped.
     * @throws ParsingException declared for XML parsing problems
     * @throws IOException declared for I/O problems
     */
    @Override
    public void setContent(final String body, final String type) throws ParsingException, IOException {
        // Each call starts a fresh content element and drops any earlier body. type must not be
        // null, because contains() is called on it.
        this.content = new Element("content", "http://purl.org/atom/ns#");
        if (type.contains("xhtml")) {
            try {
                // try parsing & adding xhtml
                setXHtmlContent(body);
                // setXHtmlContent appends only after the parse succeeds, so on failure the element
                // is still empty and the fallback starts from a clean state.
                content.addAttribute(new Attribute("type", type));
            } catch (Exception e) {
                // otherwise fall back to escaped html
                log.warn("XHTML text may not be well formed. Falling back to text/html escaped mode.", e);
                content.addAttribute(new Attribute("type", "text/html"));
                content.addAttribute(new Attribute("mode", "escaped"));
                setEscapedContent(body);
            }
        } else {
            content.addAttribute(new Attribute("type", type));
            content.addAttribute(new Attribute("mode", "escaped"));
            // escape content
            setEscapedContent(body);
        }
    }


    /**
     * Controls, whether the entry should be in draft mode.
     *
     * @param value true, if the entry should be in draft mode
     */
    @Override
    public void setDraft(boolean value) {
        // The draft flag lives in a separate namespace from the entry elements and is written as
        // "true" or "false".
        this.draft = new Element("draft", "http://purl.org/atom-blog/ns#");
        draft.appendChild(Boolean.toString(value));
    }

    /**
     * Create the basic document.
     *
     * @return the document
     */
    @Override
    protected Document createDocument() {
        final Element entry = new Element("entry", "http://purl.org/atom/ns#");
        final Document doc = new Document(entry);
        // title and content are appended unconditionally, so both setters must run before posting.
        // Children appear in the posted XML in this order.
        entry.appendChild(title);
        // The timestamp is taken when the document is built, not when the entry was created. It is
        // formatted in UTC so the literal Z suffix is correct, e.g. 14:05:09 UTC is written as
        // T14:05:09Z.
        final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Element issued = new Element("issued", "http://purl.org/atom/ns#");
        issued.appendChild(sdf.format(new Date()));
        entry.appendChild(issued);
        final Element generator = new Element("generator", "http://purl.org/atom/ns#");
        generator.appendChild("beaTunes");
        generator.addAttribute(new Attribute("url", "http://www.beatunes.com/"));
        entry.appendChild(generator);
        entry.appendChild(content);
        if (draft != null) entry.appendChild(draft);
        return doc;
    }
}
