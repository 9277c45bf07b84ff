// Stand-in for the maker's dependency downloader: a package relocation rule.
package app.talsabex.miyukieconomy.libs.miyukidependencydownloader.relocation;

/**
 * Moves every class under {@code from} to {@code to}. A {@code #} in either name means {@code .}
 * (so the literals survive shading); it is replaced when the rule is made.
 */
public final class Relocation {

    private final String from;
    private final String to;

    private Relocation(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public static Relocation of(String from, String to) {
        if (from == null || to == null) {
            throw new NullPointerException("from and to must not be null");
        }
        return new Relocation(from.replace('#', '.'), to.replace('#', '.'));
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return from + " -> " + to;
    }
}
