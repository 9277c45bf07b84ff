// Stand-in for the maker's dependency downloader: one Maven artifact to download.
package app.talsabex.miyukieconomy.libs.miyukidependencydownloader.dependency;

import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.relocation.Relocation;

import java.util.Collections;
import java.util.List;

/**
 * A Maven jar (group, artifact, version) with relocations of its own. A {@code #} in the group or
 * artifact means {@code .}; it is replaced when the dependency is made.
 */
public final class Dependency {

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final List<Relocation> relocations;

    private Dependency(String groupId, String artifactId, String version, List<Relocation> relocations) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.relocations = relocations;
    }

    public static Dependency maven(String groupId, String artifactId, String version) {
        return maven(groupId, artifactId, version, Collections.emptyList());
    }

    public static Dependency maven(String groupId, String artifactId, String version, List<Relocation> relocations) {
        if (groupId == null || artifactId == null || version == null || relocations == null) {
            throw new NullPointerException("group, artifact, version and relocations must not be null");
        }
        return new Dependency(groupId.replace('#', '.'), artifactId.replace('#', '.'), version,
                List.copyOf(relocations));
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public List<Relocation> getRelocations() {
        return relocations;
    }

    /** The jar's path below a repository root, e.g. {@code com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}. */
    public String getJarPath() {
        return groupId.replace('.', '/') + '/' + artifactId + '/' + version + '/' + getJarName();
    }

    public String getJarName() {
        return artifactId + '-' + version + ".jar";
    }

    @Override
    public String toString() {
        return groupId + ':' + artifactId + ':' + version;
    }
}
