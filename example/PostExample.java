package example;

import java.util.List;

import com.fenrerix.nucleus.Blog;
import com.fenrerix.nucleus.Category;
import com.fenrerix.nucleus.Entry;
import com.fenrerix.nucleus.Feed;
import com.fenrerix.nucleus.HttpException;
import com.fenrerix.nucleus.Link;
import com.fenrerix.nucleus.NucleusAuthenticator;

/**
 * Posts one entry to a weblog the way a caller does: finds the blog's feed from its home page,
 * finds where to post, and posts an xhtml entry in the feed's protocol.
 * <p/>
 * Arguments: home page url, user, password, title, body.
 */
public class PostExample {

    public static void main(final String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: example.PostExample HOME_PAGE_URL USER PASSWORD TITLE BODY");
            System.exit(2);
        }
        final Blog blog = new Blog();
        blog.setUrl(args[0]);
        blog.setAuthenticator(new NucleusAuthenticator(args[1], args[2]));
        final Feed feed = blog.getFeed();
        System.out.println("Feed protocol: " + feed.getProtocol());
        final List<Link> services = blog.getPostServices();
        for (final Link service : services) {
            System.out.println("Post service: " + service.getRel() + " " + service.getHref());
        }
        final Blog target = services.get(0).createBlogFromHref();
        target.setProtocol(feed.getProtocol());
        final Entry entry = target.createEntry();
        entry.setTitle(args[3]);
        entry.setAuthor(args[1], null);
        entry.setContent(args[4], "xhtml");
        entry.addCategory(new Category("example"));
        entry.setDraft(false);
        try {
            entry.post();
            System.out.println("Posted \"" + args[3] + "\" to " + target.getUrl());
        } catch (final HttpException e) {
            System.out.println("Post failed: " + e.getClass().getSimpleName() + ", status " + e.getStatusCode() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
