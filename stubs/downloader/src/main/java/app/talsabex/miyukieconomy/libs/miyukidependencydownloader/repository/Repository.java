// Stand-in for the maker's dependency downloader: a Maven repository to download from.
package app.talsabex.miyukieconomy.libs.miyukidependencydownloader.repository;

/**
 * A Maven repository root, always kept with a trailing slash.
 */
public final class Repository {

    private final String url;

    private Repository(String url) {
        this.url = url;
    }

    public static Repository of(String url) {
        if (url == null) {
            throw new NullPointerException("url must not be null");
        }
        return new Repository(url.endsWith("/") ? url : url + "/");
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
