package com.evsanex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Replaces the file's content with the text in UTF-8. A write error is thrown unchecked, so
     * callers inside an Rx action report it through their error handler.
     */
    public static void writeToFile(File file, String text) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8")) {
            writer.write(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
