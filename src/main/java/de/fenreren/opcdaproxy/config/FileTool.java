package de.fenreren.opcdaproxy.config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Tools for dealing with the Files API
 */
public final class FileTool {
    private FileTool() {}


    /**
     * Replaces the content of a file by writing a temporary sibling file and moving it over the target.
     * @param filePath  The File
     * @param callback  Callback accepting the Output Stream of the file
     * @param <EX>      Exception type to forward
     * @throws IOException In case some IO went wrong.
     * @throws EX Whatever you declare the callback to have thrown.
     */
    public static <EX extends Throwable> void atomicReplaceOutputStream(Path filePath, IoConsumer<OutputStream, EX> callback) throws IOException, EX {
        // The temp file sits in the same directory, so the move stays on one file store, which an
        // atomic move needs. The fixed temp name means writes to the same target must not overlap.
        // ConfigurationManager ensures this by synchronizing.
        final Path tempFile = filePath.resolveSibling(filePath.getFileName().toString() + ".write-temp");

        try (final OutputStream os = Files.newOutputStream(
                tempFile,
                StandardOpenOption.CREATE,              // Create the file if it doesn't exist
                StandardOpenOption.TRUNCATE_EXISTING,   // Clear existing content
                StandardOpenOption.WRITE,
                StandardOpenOption.SYNC);
             ) {
            // If the callback throws, the temp file stays behind and the target is left untouched.
            callback.accept(os);
        }

        // Readers see either the old or the new file, never a partial one. Without atomic-move
        // support this throws instead of falling back.
        Files.move(
                tempFile,
                filePath,
                StandardCopyOption.REPLACE_EXISTING,    // In case it exists
                StandardCopyOption.ATOMIC_MOVE          // Ensure integrity
        );
    }

    /**
     * Replaces the content of a file by writing a temporary sibling file and moving it over the target.
     * @param filePath The File
     * @param content  The content to write
     * @throws IOException In case some IO went wrong.
     */
    public static void atomicReplaceWriteString(Path filePath, String content) throws IOException {
        final Path tempFile = filePath.resolveSibling(filePath.getFileName().toString() + ".write-temp");

        // Writes UTF-8. Same temp-file rules as atomicReplaceOutputStream.
        Files.writeString(
                tempFile,
                content,
                StandardOpenOption.CREATE,              // Create the file if it doesn't exist
                StandardOpenOption.TRUNCATE_EXISTING,   // Clear existing content
                StandardOpenOption.SYNC
        );

        Files.move(
                tempFile,
                filePath,
                StandardCopyOption.REPLACE_EXISTING,    // In case it exists
                StandardCopyOption.ATOMIC_MOVE          // Ensure integrity
        );
    }



    /**
     * Lets a lambda throw IOException, as Properties.store does, plus one extra checked type.
     */
    @FunctionalInterface
    public interface IoConsumer<T, EX extends Throwable> {
        void accept(T t) throws IOException, EX;
    }
}
