// Part of the stand-in Bukkit server: every line the server prints goes through here, on standard
// output, flushed at once (tests read the output as it comes).
package standin.server;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;

public final class Out {
    private static PrintStream out = System.out;

    private Out() {
    }

    /** Replaces System.out with an auto-flushing UTF-8 stream. */
    public static void install() {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
    }

    public static PrintStream stream() {
        return out;
    }

    public static void line(String line) {
        out.println(line);
    }

    /** Prints each line of the text after the prefix, with colour codes dropped. */
    public static void lines(String prefix, String text) {
        String plain = plain(text);
        synchronized (out) {
            for (String line : plain.split("\n", -1)) {
                out.println(prefix + line);
            }
        }
    }

    public static String plain(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }
}
