/*
 * STAND-IN: a stand-in for a weblog server (an Atom 1.0 blog and an Atom 0.3 blog) and for
 * Google's ClientLogin sign-in service, which cannot be reached from here. It is not part of the
 * library and uses only the JDK. Start it with: java stubs/BlogHost.java PORT USER PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Serves /atom10/ (an Atom 1.0 blog whose XHTML home page, with a DOCTYPE naming a DTD this host
 * does not serve, links its feed as alternate) and /atom03/ (an Atom 0.3 blog whose HTML home
 * page, not well-formed XML, links it as service.feed with a relative href).
 * Each blog has a feed, a post address that keeps the entries posted to it with the right
 * credentials, and a redirect address that answers 302 to the post address. Requests whose Host
 * is a blogger.com or blogspot.com name, reached through it as an HTTP proxy, post with a
 * ClientLogin token from /accounts/ClientLogin instead of HTTP Basic.
 */
public class BlogHost implements HttpHandler {

    private static final String ATOM1_0 = "http://www.w3.org/2005/Atom";
    private static final String ATOM0_3 = "http://purl.org/atom/ns#";

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Map<String, List<Element>> entries = new HashMap<String, List<Element>>();
    private final Set<String> authTokens = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private final List<String> requests = new ArrayList<String>();
    private int signIns;
    private String captchaToken;
    private String captchaAnswer;

    /**
     * Starts the stand-in on the given port of this machine; port 0 picks a free one.
     */
    public BlogHost(final int port, final String user, final String password) throws IOException {
        this.user = user;
        this.password = password;
        entries.put("atom10", new ArrayList<Element>());
        entries.put("atom03", new ArrayList<Element>());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(final String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/BlogHost.java PORT USER PASSWORD");
            System.exit(2);
        }
        final BlogHost host = new BlogHost(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Blog host stand-in on http://localhost:" + host.getPort() + "/ (blogs /atom10/ and /atom03/)");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Returns how many ClientLogin requests arrived.
     */
    public synchronized int getSignIns() {
        return signIns;
    }

    /**
     * Returns the paths requested so far, in order.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String[] parts = path.split("/");
            requests.add(path);
            if (path.equals("/accounts/ClientLogin")) clientLogin(exchange);
            else if (path.equals("/accounts/Captcha")) captcha(exchange);
            else if (parts.length >= 2 && entries.containsKey(parts[1])) blog(exchange, parts[1], parts.length > 2 ? parts[2] : "");
            else if (path.equals("/")) respond(exchange, 200, "text/html; charset=utf-8",
                    "<html><body><a href=\"/atom10/\">Atom 1.0 blog</a> <a href=\"/atom03/\">Atom 0.3 blog</a></body></html>");
            else respond(exchange, 404, "text/plain", "No such page: " + path);
        } finally {
            exchange.close();
        }
    }

    private void blog(final HttpExchange exchange, final String name, final String page) throws IOException {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        final String base = "http://" + host + "/" + name + "/";
        // On Blogger the post address lives on www.blogger.com, whatever the blog's own host.
        final String post = (isBlogger(exchange) ? "http://www.blogger.com/" + name + "/" : base) + "post";
        final String namespace = name.equals("atom10") ? ATOM1_0 : ATOM0_3;
        if (page.equals("")) {
            if (namespace.equals(ATOM1_0)) respond(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"" + base + "xhtml1-strict.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Atom 1.0 blog</title>"
                    + "<link rel=\"alternate\" type=\"application/atom+xml\" title=\"Atom 1.0 blog\" href=\"" + base + "feed\"/></head>"
                    + "<body><h1>Atom 1.0 blog</h1></body></html>");
            else respond(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=utf-8><title>Atom 0.3 blog</title>\n"
                    + "<link rel=\"service.feed\" type=\"application/x.atom+xml\" title=\"Atom 0.3 blog\" href=\"feed\">\n"
                    + "</head><body><h1>Atom 0.3 blog</h1></body></html>");
        } else if (page.equals("feed")) {
            respond(exchange, 200, "application/atom+xml; charset=utf-8", feed(name, namespace, base, post));
        } else if (page.equals("redirect")) {
            exchange.getResponseHeaders().set("Location", post);
            respond(exchange, 302, "text/plain", "Moved to " + post);
        } else if (page.equals("post") && exchange.getRequestMethod().equals("POST")) {
            post(exchange, name, namespace);
        } else {
            respond(exchange, 404, "text/plain", "No such page: " + exchange.getRequestURI().getPath());
        }
    }

    private String feed(final String name, final String namespace, final String base, final String post) throws IOException {
        final Document doc = newDocumentBuilder().newDocument();
        final Element feed = doc.createElementNS(namespace, "feed");
        doc.appendChild(feed);
        if (namespace.equals(ATOM0_3)) feed.setAttribute("version", "0.3");
        final Element title = doc.createElementNS(namespace, "title");
        title.setTextContent(namespace.equals(ATOM1_0) ? "Atom 1.0 blog" : "Atom 0.3 blog");
        feed.appendChild(title);
        addLink(feed, namespace, "alternate", "text/html", base);
        addLink(feed, namespace, "service.post", "application/atom+xml", post);
        if (namespace.equals(ATOM1_0)) addLink(feed, namespace, "http://schemas.google.com/g/2005#post", "application/atom+xml", post);
        for (final Element entry : entries.get(name)) {
            feed.appendChild(doc.importNode(entry, true));
        }
        return serialize(doc);
    }

    private static void addLink(final Element feed, final String namespace, final String rel, final String type, final String href) {
        final Element link = feed.getOwnerDocument().createElementNS(namespace, "link");
        link.setAttribute("rel", rel);
        link.setAttribute("type", type);
        link.setAttribute("href", href);
        feed.appendChild(link);
    }

    private void post(final HttpExchange exchange, final String name, final String namespace) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (isBlogger(exchange)) {
            // Any token this host issued passes for either blog; the form's service field is never
            // checked, whereas ClientLogin issues a token for the service named in the request.
            if (authorization == null || !authorization.startsWith("GoogleLogin auth=") || !authTokens.contains(authorization.substring(17))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "GoogleLogin realm=\"http://www.google.com/accounts/ClientLogin\"");
                respond(exchange, 401, "text/plain", "A GoogleLogin token is required");
                return;
            }
        } else {
            final String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(authorization)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + name + "\"");
                respond(exchange, 401, "text/plain", "User name and password are required");
                return;
            }
        }
        final Element entry;
        try {
            entry = newDocumentBuilder().parse(new ByteArrayInputStream(readBody(exchange))).getDocumentElement();
        } catch (SAXException e) {
            respond(exchange, 400, "text/plain", "Not well-formed XML: " + e.getMessage());
            return;
        }
        if (!"entry".equals(entry.getLocalName()) || !namespace.equals(entry.getNamespaceURI())) {
            respond(exchange, 400, "text/plain", "Expected an entry in " + namespace + ", got {" + entry.getNamespaceURI() + "}" + entry.getLocalName());
            return;
        }
        // The entry is stored only in memory and shown unchanged in the feed; no id, date or edit
        // link is added.
        entries.get(name).add(entry);
        // The 201 reply carries no Location header, whereas an Atom Publishing Protocol server
        // gives the new member's address there.
        respond(exchange, 201, "application/atom+xml; charset=utf-8", serialize(entry.getOwnerDocument()));
    }

    private void clientLogin(final HttpExchange exchange) throws IOException {
        signIns++;
        final Map<String, String> form = new HashMap<String, String>();
        for (final String field : new String(readBody(exchange), StandardCharsets.UTF_8).split("&")) {
            final int index = field.indexOf('=');
            if (index != -1) form.put(URLDecoder.decode(field.substring(0, index), "UTF-8"), URLDecoder.decode(field.substring(index + 1), "UTF-8"));
        }
        // Only Email and Passwd are checked; the accountType, service and source fields of a
        // ClientLogin request are ignored.
        final boolean rightPassword = user.equals(form.get("Email")) && password.equals(form.get("Passwd"));
        if (captchaToken != null) {
            // after a failed sign-in, only the right password with the captcha's answer passes
            if (!rightPassword || !captchaToken.equals(form.get("logintoken")) || !captchaAnswer.equals(form.get("logincaptcha"))) {
                // The CaptchaUrl is relative to /accounts/, as ClientLogin's is, and resolves to
                // this host's captcha address.
                respond(exchange, 403, "text/plain", "Error=CaptchaRequired\nCaptchaToken=" + captchaToken + "\nCaptchaUrl=Captcha?ctoken=" + captchaToken + "\n");
                return;
            }
            captchaToken = null;
        } else if (!rightPassword) {
            captchaToken = newToken();
            // The answer is six characters of a base-36 token, served by captcha() as text, where
            // ClientLogin's CaptchaUrl serves an image.
            captchaAnswer = newToken().substring(0, 6);
            respond(exchange, 403, "text/plain", "Error=BadAuthentication\n");
            return;
        }
        final String auth = newToken();
        authTokens.add(auth);
        respond(exchange, 200, "text/plain", "SID=" + newToken() + "\nLSID=" + newToken() + "\nAuth=" + auth + "\n");
    }

    /**
     * Shows the captcha's answer as plain text, in place of the picture.
     */
    private void captcha(final HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getQuery();
        if (captchaToken != null && ("ctoken=" + captchaToken).equals(query)) respond(exchange, 200, "text/plain", captchaAnswer);
        else respond(exchange, 404, "text/plain", "No such captcha");
    }

    private static boolean isBlogger(final HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ENGLISH).replaceFirst(":\\d+$", "");
        return host.endsWith("blogger.com") || host.endsWith("blogspot.com");
    }

    private String newToken() {
        return new BigInteger(128, random).toString(36);
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        final InputStream in = exchange.getRequestBody();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) body.write(buf, 0, len);
        return body.toByteArray();
    }

    private static void respond(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static DocumentBuilder newDocumentBuilder() throws IOException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    private static String serialize(final Document doc) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
