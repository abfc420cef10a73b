/*
 * Runs the library's feed discovery and posting against a BlogHost started on a free port before
 * each test and stopped after it, so every test begins with both blogs empty. Most tests post
 * through post(), which keeps the order a caller needs: getFeed for the protocol, getPostServices
 * for the address, createBlogFromHref, setProtocol, then createEntry and post. Results are checked
 * by reading the blog's feed back over plain HTTP. The Blogger tests route blogspot.com requests
 * through the host as an HTTP proxy and point sign-in at it with system properties, which stopHost
 * clears.
 */
package com.fenrerix.nucleus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fenrerix.nucleus.google.ClientLogin;
import com.fenrerix.nucleus.google.GoogleAuthentication;

import stubs.BlogHost;

/**
 * Finds feeds and posts entries as a caller does, against the blog host stand-in.
 */
public class BlogTest {

    private static final String USER = "alice";
    private static final String PASSWORD = "secret";
    /**
     * Not served from this name; useStandInForBlogger's proxy settings send its requests to the
     * local host, which answers according to the Host header.
     */
    private static final String BLOGSPOT = "http://nucleus.blogspot.com/atom10/";

    private BlogHost host;
    private String base;

    @Before
    public void startHost() throws IOException {
        // Port 0 lets the host take any free port, so base is built from the port it actually got.
        host = new BlogHost(0, USER, PASSWORD);
        base = "http://localhost:" + host.getPort() + "/";
    }

    @After
    public void stopHost() {
        host.stop();
        // System properties are process-wide, so they would otherwise carry the proxy and sign-in
        // address into later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("nucleus.clientlogin.url");
    }

    private Blog blog(final String url, final NucleusAuthenticator authenticator) {
        final Blog blog = new Blog();
        blog.setUrl(url);
        blog.setAuthenticator(authenticator);
        return blog;
    }

    /**
     * Finds the feed and post service from the home page and posts an xhtml entry with a category
     * and the draft flag, as a caller does.
     */
    private void post(final String homePage, final NucleusAuthenticator authenticator, final String title) throws Exception {
        final Blog blog = blog(homePage, authenticator);
        final Feed feed = blog.getFeed();
        // Index 0 is the service.post link, which findsPostServicesServicePostFirst shows comes
        // first.
        final Blog target = blog.getPostServices().get(0).createBlogFromHref();
        // createEntry follows the protocol set here; without it an Atom 1.0 entry is built, which
        // the 0.3 blog refuses with 400, as refusedEntryCarriesStatusAndServerText shows.
        target.setProtocol(feed.getProtocol());
        final Entry entry = target.createEntry();
        entry.setTitle(title);
        entry.setAuthor("Alice", "alice@example.org");
        entry.setContent("<p>Hello, <b>world</b></p>", "xhtml");
        entry.addCategory(new Category("music"));
        entry.setDraft(true);
        entry.post();
    }

    private static String read(final String url) throws IOException {
        final InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** Makes the blogspot.com names and Google's sign-in reach the stand-in. */
    private void useStandInForBlogger() {
        System.setProperty("http.proxyHost", "localhost");
        // The JDK's HTTP client reads these two properties, so a request for a blogspot.com name
        // reaches the local port with that name still in its Host header, which is what
        // BlogHost.isBlogger checks.
        System.setProperty("http.proxyPort", Integer.toString(host.getPort()));
        System.setProperty("nucleus.clientlogin.url", base + "accounts/ClientLogin");
    }

    @Test
    public void findsFeedFromHomePage() throws Exception {
        assertEquals(Protocol.ATOM1_0, blog(base + "atom10/", new NucleusAuthenticator(USER, PASSWORD)).getFeed().getProtocol());
        assertEquals(Protocol.ATOM0_3, blog(base + "atom03/", new NucleusAuthenticator(USER, PASSWORD)).getFeed().getProtocol());
        // the 1.0 page's DOCTYPE names a DTD that is not fetched; the 0.3 page's href is relative
        assertFalse(host.getRequests().toString(), host.getRequests().contains("/atom10/xhtml1-strict.dtd"));
    }

    @Test
    public void findsPostServicesServicePostFirst() throws Exception {
        final List<Link> services = blog(base + "atom10/", new NucleusAuthenticator(USER, PASSWORD)).getPostServices();
        // Only the 1.0 feed carries both post rels; the 0.3 feed has service.post alone.
        assertEquals(2, services.size());
        assertEquals("service.post", services.get(0).getRel());
        assertEquals("http://schemas.google.com/g/2005#post", services.get(1).getRel());
        // The feed builds its hrefs from the request's Host header, so they come back absolute and
        // on this host's port.
        assertEquals(base + "atom10/post", services.get(0).getHref());
    }

    @Test
    public void postsAtom1_0Entry() throws Exception {
        post(base + "atom10/", new NucleusAuthenticator(USER, PASSWORD), "First post");
        final String feed = read(base + "atom10/feed");
        assertTrue(feed, feed.contains("<title type=\"text\">First post</title>"));
        // The xhtml body is wrapped in a div in the XHTML namespace, not escaped.
        assertTrue(feed, feed.contains("<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Hello, <b>world</b></p></div></content>"));
        assertTrue(feed, feed.contains("<category term=\"music\"/>"));
        assertTrue(feed, feed.contains("<draft>yes</draft>"));
    }

    @Test
    public void postsAtom0_3Entry() throws Exception {
        post(base + "atom03/", new NucleusAuthenticator(USER, PASSWORD), "Old post");
        final String feed = read(base + "atom03/feed");
        // Atom 0.3 marks a plain title with mode="escaped" and type="text/plain", and the entry
        // carries an issued date.
        assertTrue(feed, feed.contains("<title mode=\"escaped\" type=\"text/plain\">Old post</title>"));
        assertTrue(feed, feed.contains("<issued>"));
        assertTrue(feed, feed.contains("<draft xmlns=\"http://purl.org/atom-blog/ns#\">true</draft>"));
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        try {
            // The host answers 401 to Basic credentials that do not match, and the library turns
            // that into UnauthorizedException.
            post(base + "atom10/", new NucleusAuthenticator(USER, "wrong"), "Refused");
            fail();
        } catch (UnauthorizedException e) {
            assertEquals(401, e.getStatusCode());
        }
        // A refused post leaves the feed without the entry.
        assertFalse(read(base + "atom10/feed").contains("Refused"));
    }

    @Test
    public void pageWithoutFeedLinkFails() throws Exception {
        try {
            // The root page links only to the two blogs and has no feed link, so discovery fails
            // with an IOException.
            blog(base, new NucleusAuthenticator(USER, PASSWORD)).getFeed();
            fail();
        } catch (IOException e) {
            assertEquals("Unable to find Feed for " + base, e.getMessage());
        }
    }

    @Test
    public void refusedEntryCarriesStatusAndServerText() throws Exception {
        // an Atom 1.0 entry posted to the Atom 0.3 blog
        final Entry entry = blog(base + "atom03/post", new NucleusAuthenticator(USER, PASSWORD)).createEntry();
        entry.setTitle("Wrong protocol");
        entry.setContent("text", "text");
        try {
            entry.post();
            fail();
        } catch (HttpException e) {
            assertEquals(400, e.getStatusCode());
            // The message is the server's response body as sent, and the status is the server's
            // 400.
            assertEquals("Expected an entry in http://purl.org/atom/ns#, got {http://www.w3.org/2005/Atom}entry", e.getMessage());
        }
    }

    @Test
    public void entryDocumentFallsBackToEscapedHtmlAndLeavesOutBlankTerms() throws Exception {
        // No request is made here, so no authenticator is needed.
        final Entry entry = blog(base + "atom10/post", null).createEntry();
        entry.setTitle("Broken");
        // "<p>unclosed" is not well-formed, so it is sent as escaped html rather than xhtml.
        entry.setContent("<p>unclosed", "xhtml");
        final Category blank = new Category();
        // A term of only spaces counts as blank, so no category element is written.
        blank.setTerm("   ");
        entry.addCategory(blank);
        final String xml = entry.createDocument().toXML();
        assertTrue(xml, xml.contains("<content type=\"html\">&lt;p&gt;unclosed</content>"));
        assertFalse(xml, xml.contains("<category"));
    }

    @Test
    public void postThroughRedirectLands() throws Exception {
        // The 302 from the redirect address points to the post address, so the entry lands only if
        // the library resends the body and credentials there.
        final Entry entry = blog(base + "atom10/redirect", new NucleusAuthenticator(USER, PASSWORD)).createEntry();
        entry.setTitle("Redirected");
        entry.setContent("text", "text");
        entry.post();
        assertTrue(read(base + "atom10/feed").contains("Redirected"));
    }

    @Test
    public void signsInToBloggerOnce() throws Exception {
        useStandInForBlogger();
        post(BLOGSPOT, new NucleusAuthenticator(USER, PASSWORD), "On Blogger");
        final String feed = read(BLOGSPOT + "feed");
        assertTrue(feed, feed.contains("On Blogger"));
        // On Blogger the category is written with Blogger's scheme, unlike the bare term on the
        // other blogs.
        assertTrue(feed, feed.contains("<category scheme=\"http://www.blogger.com/atom/ns#\" term=\"music\"/>"));
        // The host counts each ClientLogin request, so exactly one sign-in covered the whole post.
        assertEquals(1, host.getSignIns());
    }

    @Test
    public void wrongBloggerPasswordIsUnauthorized() throws Exception {
        useStandInForBlogger();
        try {
            // The sign-in service answers 403 with BadAuthentication, yet the test expects it to
            // surface as UnauthorizedException with 401.
            post(BLOGSPOT, new NucleusAuthenticator(USER, "wrong"), "Refused");
            fail();
        } catch (UnauthorizedException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    public void answeredCaptchaSignsIn() throws Exception {
        useStandInForBlogger();
        try {
            // This failed sign-in makes the host demand a captcha on every later sign-in until one
            // passes.
            ClientLogin.create(new GoogleAuthentication(USER, "wrong".toCharArray()));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error=BadAuthentication"));
        }
        final NucleusAuthenticator authenticator = new NucleusAuthenticator(USER, PASSWORD) {
            @Override
            protected GoogleAuthentication getGoogleAuthentication(final String captchaToken, final String captchaUrl) {
                // With no captcha, the default credentials are used, and the host rejects them
                // with CaptchaRequired because the captcha from the earlier failure is still
                // pending.
                if (captchaToken == null) return super.getGoogleAuthentication(null, null);
                try {
                    // read opens captchaUrl directly, so the library must hand over an absolute
                    // address; the host answers it with the captcha's text, which becomes the
                    // answer.
                    return new GoogleAuthentication(USER, PASSWORD.toCharArray(), captchaToken, read(captchaUrl), captchaUrl);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The sign-in is tried twice, first without and then with the captcha token and answer,
        // before the post goes through.
        post(BLOGSPOT, authenticator, "After captcha");
        assertTrue(read(BLOGSPOT + "feed").contains("After captcha"));
    }
}
