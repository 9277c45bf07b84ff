// Stand-in for the maker's dependency downloader: downloads, relocates and loads jars at runtime.
package app.talsabex.miyukieconomy.libs.miyukidependencydownloader;

import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.dependency.Dependency;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.relocation.Relocation;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.repository.Repository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point: each dependency of a batch is downloaded from the first repository that has it,
 * relocated with the batch's and its own relocations, and added to the class loader.
 */
public final class DependencyDownloader {

    static final Logger LOGGER = Logger.getLogger("DependencyDownloader");

    private DependencyDownloader() {
    }

    /**
     * Runs one batch on the configured executor. The future completes with true when every
     * dependency was loaded and with false (never exceptionally) on any failure.
     */
    public static CompletableFuture<Boolean> inject(Consumer<Builder> configurer) {
        final Builder builder = new Builder();
        try {
            configurer.accept(builder);
            builder.check();
        } catch (RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Invalid dependency batch: " + exception.getMessage(), exception);
            return CompletableFuture.completedFuture(false);
        }

        final List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        for (Dependency dependency : builder.dependencies) {
            final JarLoader loader = new JarLoader(dependency, builder.relocations, builder.repositories,
                    builder.path, builder.classLoader);
            futures.add(CompletableFuture.supplyAsync(loader::load, builder.executor)
                    .exceptionally(throwable -> {
                        LOGGER.log(Level.SEVERE, "Could not load " + dependency + ": " + throwable.getMessage(), throwable);
                        return false;
                    }));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> futures.stream().allMatch(CompletableFuture::join));
    }

    /**
     * Settings of one batch. Dependencies and path are required; the other values default to no
     * relocations, no repositories, the common pool and this class's loader.
     */
    public static final class Builder {

        private List<Dependency> dependencies;
        private List<Relocation> relocations = List.of();
        private List<Repository> repositories = List.of();
        private Path path;
        private Executor executor = ForkJoinPool.commonPool();
        private ClassLoader classLoader = DependencyDownloader.class.getClassLoader();

        private Builder() {
        }

        public Builder dependencies(List<Dependency> dependencies) {
            this.dependencies = List.copyOf(dependencies);
            return this;
        }

        public Builder relocations(List<Relocation> relocations) {
            this.relocations = List.copyOf(relocations);
            return this;
        }

        public Builder repositories(List<Repository> repositories) {
            this.repositories = List.copyOf(repositories);
            return this;
        }

        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        public Builder executor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder classLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        private void check() {
            if (dependencies == null) throw new IllegalStateException("no dependencies given");
            if (path == null) throw new IllegalStateException("no path given");
            if (executor == null) throw new IllegalStateException("no executor given");
            if (classLoader == null) throw new IllegalStateException("no class loader given");
        }
    }
}
