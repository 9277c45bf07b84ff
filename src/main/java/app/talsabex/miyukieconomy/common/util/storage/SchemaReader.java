/*
 * Loads an SQL schema from the classpath, splits it into statements and keeps each file's list in
 * a static map, so later calls with the same name skip reading. readSchema checks that map, opens
 * the resource and hands the stream to getStatements, which does the splitting.
 */
package app.talsabex.miyukieconomy.common.util.storage;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SchemaReader {

    private SchemaReader() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Obtains an SQL schema from the classpath. If a schema with the same file name
     * from a previous call to this method has been called, it will use the previous
     * result.
     *
     * @param fileName The file name to the SQL schema.
     * @return The statements identified in the schema.
     */
    public static List<String> readSchema(@NotNull String fileName) throws IOException {
        // A hit returns the stored list itself, not a copy.
        List<String> cachedSchema = cachedSchemas.get(fileName);
        if (cachedSchema != null) {
            return cachedSchema;
        }

        InputStream schemaResourceStream = SchemaReader.class.getClassLoader().getResourceAsStream(fileName);
        List<String> schema;
        try {
            // A missing resource throws before anything is stored, so a later call tries the
            // lookup again.
            if (schemaResourceStream == null) {
                throw new IllegalStateException("Failed to read schema file, contact the developer immediately. File: " + fileName);
            }
            schema = getStatements(schemaResourceStream);
            cachedSchemas.put(fileName, schema);
            return schema;
        } finally {
            if (schemaResourceStream != null) {
                schemaResourceStream.close();
            }
        }
    }

    public static List<String> getStatements(InputStream is) throws IOException
    {
        List<String> queries = new LinkedList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)))
        {
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null)
            {
                // Only markers at the very start of a line are skipped; an indented or trailing
                // comment stays in the statement.
                if (line.startsWith("--") || line.startsWith("#"))
                    continue;

                // The appended space keeps words on adjacent lines from merging.
                sb.append(line).append(" ");

                // A statement ends only where a line ends with ';'; text after the last such line
                // is dropped. For example, "CREATE TABLE t (" then "id INT);" gives "CREATE TABLE
                // t ( id INT)".
                if (line.endsWith(";"))
                {
                    String result = sb.toString().trim();

                    if (!result.isEmpty())
                    {
                        // Strips the closing ';' left at the end after the trim.
                        result = result.substring(0, result.length() - 1);
                        queries.add(result);
                    }

                    sb = new StringBuilder();
                }
            }
        }

        return queries;
    }

    /**
     * The present provided schema's.
     */
    private static final Map<String, List<String>> cachedSchemas = Maps.newHashMap();
}
