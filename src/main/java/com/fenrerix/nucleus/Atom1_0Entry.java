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
 * Implementation of Atom 1.0 Entry.
 *
 */
public class Atom1_0Entry extends Entry {

    private static final Logger log = LoggerFactory.getLogger(Atom1_0Entry.class);

    /**
     * This is the media type that post() sends as the Content-Type header.
     */
    public Atom1_0Entry(NucleusAuthenticator authenticator, final String url) {
        super();
        this.authenticator = authenticator;
        this.url = url;
        this.contentType = "application/atom+xml";
    }

    /**
     * Specifies the title of the Entry.
     *
     * @param text title
     */
    @Override
    public void setTitle(final String text) {
        // Each call replaces any earlier title. The type "text" marks the title as plain text in
        // Atom 1.0.
        this.title = new Element("title", "http://www.w3.org/2005/Atom");
        title.appendChild(text);
        title.addAttribute(new Attribute("type", "text"));
    }

    /**
     * Specifies the author of the Entry.
     *
     * @param name     name of the author
     * @param email    email address of the author
     * @throws IllegalArgumentException when the name is <code>null</code>.
     */
    @Override
    public void setAuthor(final String name, final String email) {
        this.author = new Element("author", "http://www.w3.org/2005/Atom");
        // A name is required. The email is optional and is left out when null.
        if (name == null) throw new IllegalArgumentException();
        final Element nameElement = new Element("name", "http://www.w3.org/2005/Atom");
        nameElement.appendChild(name);
        author.appendChild(nameElement);
        if (email != null) {
            final Element emailElement = new Element("email", "http://www.w3.org/2005/Atom");
            emailElement.appendChild(email);
            author.appendChild(emailElement);
        }
    }

    /**
     * Specifies the content of the Entry.
     *
     * @param body the body of the entry. The structure depends on the type.
     * @param type the content type, e.g. xhtml, html or text.
     * @throws ParsingException declared for XML parsing problems
     * @throws IOException declared for I/O problems
     */
    @Override
    public void setContent(final String body, final String type) throws ParsingException, IOException {
        // Each call starts a fresh content element. type must not be null, because contains() is
        // called on it.
        this.content = new Element("content", "http://www.w3.org/2005/Atom");
        if (type.contains("xhtml")) {
            try {
                // try parsing & adding xhtml
                setXHtmlContent(body);
                // Any type containing "xhtml" is normalised to the Atom keyword. The fallback
                // switches to "html" and stores the body as escaped text.
                content.addAttribute(new Attribute("type", "xhtml"));
            } catch (Exception e) {
                // otherwise fall back to html
                log.warn("XHTML text may not be well formed. Falling back to html escaped mode.", e);
                content.addAttribute(new Attribute("type", "html"));
                setEscapedContent(body);
            }
        } else {
            // Other types are passed through verbatim, so callers should pass Atom keywords such
            // as text or html.
            content.addAttribute(new Attribute("type", type));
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
        // draft = 'app:control' 'app:draft' DRAFT_VALUE
        this.draft = new Element("control", "http://purl.org/atom/app#");
        // The draft flag is nested inside a control element of the publishing protocol namespace
        // and written as yes or no.
        final Element draftElement = new Element("draft", "http://purl.org/atom/app#");
        draftElement.appendChild(value ? "yes" : "no");
        draft.appendChild(draftElement);
    }

    /**
     * Create the basic document.
     *
     * @return the document
     */
    @Override
    protected Document createDocument() {
        final Element entry = new Element("entry", "http://www.w3.org/2005/Atom");
        final Document doc = new Document(entry);

        // the author comes first
        if (author != null) entry.appendChild(author);

        entry.appendChild(title);
        // The time is taken at build time and formatted in UTC to match the literal Z, e.g.
        // 14:05:09 UTC becomes T14:05:09Z.
        final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Element published = new Element("published", "http://www.w3.org/2005/Atom");
        published.appendChild(sdf.format(new Date()));
        entry.appendChild(published);

        final Element generator = new Element("generator", "http://www.w3.org/2005/Atom");
        generator.appendChild("beaTunes");
        generator.addAttribute(new Attribute("uri", "http://www.beatunes.com/"));
        entry.appendChild(generator);

        // Categories without a term are skipped. The rest are written in the order addCategory
        // received them.
        for (final Category category : categories) {
            if (category.getTerm() != null) {
                final Element categoryElement = new Element("category", "http://www.w3.org/2005/Atom");
                categoryElement.addAttribute(new Attribute("term", category.getTerm()));
                // An explicit scheme wins. Otherwise a fixed scheme is added only when the blog
                // url contains the host checked below. The label is optional.
                if (category.getScheme() != null) categoryElement.addAttribute(new Attribute("scheme", category.getScheme()));
                else if (url.contains("blogger.com"))
                    categoryElement.addAttribute(new Attribute("scheme", "http://www.blogger.com/atom/ns#"));
                if (category.getLabel() != null) categoryElement.addAttribute(new Attribute("label", category.getLabel()));
                entry.appendChild(categoryElement);
            }
        }
        entry.appendChild(content);
        // The draft element is last and appears only if setDraft was called.
        if (draft != null) entry.appendChild(draft);
        return doc;
    }
}
