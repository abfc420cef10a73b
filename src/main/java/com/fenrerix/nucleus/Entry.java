package com.fenrerix.nucleus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Abstract representation of an Atom Entry.
 *
 */
public abstract class Entry {

    private static final Logger log = LoggerFactory.getLogger(Entry.class);

    protected NucleusAuthenticator authenticator;
    protected String url;
    protected Element title;
    protected Element content;
    protected Element draft;
    protected Element author;
    /**
     * Categories only accumulate; nothing removes them.
     */
    protected List<Category> categories = new ArrayList<Category>();
    /**
     * Each subclass constructor sets this value, and writeRequest sends it as the Content-Type
     * header.
     */
    protected String contentType;

    /**
     * Specifies the title of the Entry.
     *
     * @param title title
     */
    public abstract void setTitle(String title);

    /**
     * Specifies the content of the Entry.
     *
     * @param body the body of the entry. The structure depends on the type.
     * @param type the content type
     * @throws ParsingException declared for XML parsing problems
     * @throws IOException declared for I/O problems
     */
    public abstract void setContent(String body, String type) throws ParsingException, IOException;

    /**
     * Controls, whether the entry should be in draft mode.
     *
     * @param value true, if the entry should be in draft mode
     */
    public abstract void setDraft(boolean value);

    /**
     * Specifies the author of the Entry.
     *
     * @param name     name of the author
     * @param email    email address of the author
     */
    public abstract void setAuthor(String name, String email);

    /**
     * Adds the given category to this Element. Note, that you'd best
     * use category names retrieved from the blog's Atom Category Feed as
     * terms.
     *
     * @param category category with valid term for this blog
     */
    public void addCategory(final Category category) {
        categories.add(category);
    }

    /**
     * Create the document to post.
     *
     * @return the document
     */
    protected abstract Document createDocument();

    /**
     * Posts this Entry to the weblog.
     *
     * @throws IOException in case of network errors
     */
    public void post() throws IOException {
        // The entry is serialized to memory first so Content-Length is known and the same bytes
        // can be sent again after a redirect.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final Serializer ser = new Serializer(buffer, "UTF-8");
        ser.write(createDocument());
        if (log.isDebugEnabled()) {
            log.debug("Posting message to " + url);
            log.debug(new String(buffer.toByteArray(), "UTF-8"));
        }
        InputStream is = null;
        // The default authenticator is JVM-wide. It is set only for this post and reset to null in
        // finally.
        Authenticator.setDefault(authenticator);
        final byte[] messageBytes = buffer.toByteArray();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            writeRequest(connection, messageBytes);
            int statusCode = connection.getResponseCode();
            // writeRequest disables automatic redirects, so a 302 is followed here by hand,
            // re-sending the body as a POST. Only one redirect is followed; a second 302 is
            // treated as an error below.
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = connection.getHeaderField("Location");
                if (log.isDebugEnabled()) log.debug("Redirected to : " + location);
                connection = (HttpURLConnection) new URL(location).openConnection();
                writeRequest(connection, messageBytes);
                statusCode = connection.getResponseCode();
            }
            if (log.isDebugEnabled()) log.debug("Statuscode: " + statusCode);
            // 200 and 201 both count as success. The response body is read to the end and
            // discarded.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                is = connection.getInputStream();
                final byte[] buf = new byte[1024];
                // drain the response
                while (is.read(buf) != -1) {
                }
            } else {
                log.error("Headers: " + connection.getHeaderFields());
                String errorBody = HttpUtilities.readErrorStream(connection);
                String contentType = connection.getHeaderField("Content-Type");
                URL originUrl = connection.getURL();
                // 401 becomes UnauthorizedException. Other statuses carry the server's error body
                // when there is one, otherwise a generated message.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new UnauthorizedException(originUrl, errorBody, contentType);
                } else if (errorBody != null) {
                    throw new HttpException(originUrl, statusCode, errorBody, contentType);
                } else {
                    throw new HttpException(originUrl, statusCode, "The server responded with status code " + statusCode, "text/plain");
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    log.error(e.toString(), e);
                }
            }
            Authenticator.setDefault(null);
        }
    }

    private void writeRequest(final HttpURLConnection connection, final byte[] messageBytes) throws IOException {
        OutputStream os = null;
        try {
            // Automatic redirects are turned off so that post() can resend the body itself.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The length is the number of serialized UTF-8 bytes, not characters.
            connection.setRequestProperty("Content-Length", Integer.toString(messageBytes.length));
            connection.setRequestProperty("Content-Type", contentType);
            // Authentication must be applied before getOutputStream, which starts the request.
            authenticator.authenticate(connection);
            os = connection.getOutputStream();
            os.write(messageBytes);
        } finally {
            if (os != null) os.close();
        }
    }


    /**
     * Sets the contents.
     *
     * @param xhtml xhtml contents
     * @throws ParsingException in case the XML cannot be parsed.
     * @throws IOException in case of I/O problems while parsing
     */
    protected void setXHtmlContent(final String xhtml) throws ParsingException, IOException {
        // parse body to XHTML
        final Builder builder = createBuilder();
        // Wrapping the body in an XHTML div gives it a single root and the XHTML default
        // namespace, so it may be several siblings or plain text. E.g. "<p>a</p><p>b</p>" becomes
        // one div holding two paragraphs. Unbalanced markup throws ParsingException.
        final String wrappedXhtml = new StringBuilder().append("<div xmlns=\"http://www.w3.org/1999/xhtml\">").append(xhtml).append("</div>").toString();
        final Element xhtmlBody = builder.build(wrappedXhtml, null).getRootElement();
        // XOM allows a node only one parent, so a detached copy of the parsed root is appended
        // instead of the root itself.
        content.appendChild(xhtmlBody.copy());
    }

    /**
     * These settings match Blog.createBuilder: namespace-aware, non-validating, external entities
     * off, and an in-memory resolver.
     */
    private static Builder createBuilder() throws ParsingException {
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            final XMLReader reader = factory.newSAXParser().getXMLReader();
            final Builder builder = new Builder(reader);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(final String publicId, final String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder;
        } catch (ParserConfigurationException e) {
            throw new ParsingException(e.toString(), e);
        } catch (SAXException e) {
            throw new ParsingException(e.toString(), e);
        }
    }

    /**
     * Escapes the contents and sets them in the content element.
     *
     * @param text contents
     */
    protected void setEscapedContent(final String text) {
        // The body is stored as a text node, so the serializer escapes markup, e.g. "<b>" is
        // written as "&lt;b&gt;".
        content.appendChild(new Text(text));
    }
}
