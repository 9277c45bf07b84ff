package app.talsabex.miyukieconomy.common.logger;

import app.talsabex.miyukieconomy.TestPlugin;
import app.talsabex.miyukieconomy.common.configuration.Configuration;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerManagerTest {

    /**
     * On setup every older .log is zipped (but one whose zip already exists) and the new file is
     * named by the date-format with slashes as dashes and no spaces or colons.
     */
    @Test
    void zipsOlderLogsAndNamesTheNewFileByTheDateFormat() throws Exception {
        final Path folder = Path.of("target", "logger-manager");
        if (Files.exists(folder)) {
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        final Path logs = Files.createDirectories(folder.resolve("logs"));
        for (String file : List.of("old.log", "kept.log", "kept.zip", "notes.txt")) {
            Files.writeString(logs.resolve(file), file);
        }
        Files.writeString(folder.resolve("logger.yml"), "file:\n  enabled: true\n  date-format: 'MM/dd/yyyy HH:mm:ss'\n");

        new LoggerManager(new TestPlugin(folder), new Configuration(folder.resolve("logger.yml").toString())).setup();

        try (Stream<Path> files = Files.list(logs)) {
            final List<String> names = files.map(path -> path.getFileName().toString()).filter(name -> !name.endsWith(".lck")).sorted().collect(Collectors.toList());
            assertEquals(List.of("kept.log", "kept.zip", "notes.txt", "old.zip"), names.subList(1, names.size()), names.toString());
            assertTrue(names.get(0).matches("\\d\\d-\\d\\d-\\d{4}\\d{6}\\.log"), names.get(0));
        }
        assertEquals("kept.zip", Files.readString(logs.resolve("kept.zip")));
    }
}
