package app.talsabex.miyukieconomy.common.util.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class FileHelper {

    /**
     * Recursively delete all regular files below the location; directories are kept.
     *
     * @param path the location
     * @throws IOException if the directory cannot be read
     */
    public static void deleteFilesInDirectory(Path path) throws IOException {
        // The walk stream holds open directory handles, so it must be closed.
        try (Stream<Path> walk = Files.walk(path)) {
            // Only regular files are removed; the starting directory and every subdirectory
            // remain.
            walk.filter(Files::isRegularFile)
                    .forEach(file -> {
                        // A failed delete is printed and skipped, so the remaining files are still
                        // attempted and the caller gets no exception.
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
        }
    }

    private FileHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
