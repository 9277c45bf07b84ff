// Part of the stand-in Bukkit server: prints java.util.logging records (the server's and each
// plugin's logger) as "[LEVEL] message".
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

final class ServerLogHandler extends Handler {
    private final Formatter formatter = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // Unlike a real server's console, lines carry no timestamp, only the level, and colour
        // codes are stripped.
        StringBuilder text = new StringBuilder("[").append(record.getLevel().getName()).append("] ")
                .append(Out.plain(formatter.formatMessage(record)));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text.append('\n').append(trace.toString().stripTrailing());
        }
        Out.line(text.toString());
    }

    @Override
    public void flush() {
        Out.stream().flush();
    }

    @Override
    public void close() {
    }
}
