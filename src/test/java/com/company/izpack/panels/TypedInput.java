package com.company.izpack.panels;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stands for a user at the console: each read hands on at most one line, as a terminal does.
 */
public class TypedInput extends InputStream {
    private final ByteArrayInputStream lines;

    private TypedInput(String... lines) {
        // A newline follows the last line too, so every answer, the last included, ends its line.
        this.lines = new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes());
    }

    public static void type(String... lines) {
        System.setIn(new TypedInput(lines));
    }

    @Override
    public int read() {
        return lines.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        // Stops after the first newline, so a reader that buffers ahead still gets one answer per
        // read.
        int count = 0;
        int c;
        while (count < length && (c = lines.read()) != -1) {
            buffer[offset + count++] = (byte) c;
            if (c == '\n') {
                break;
            }
        }
        // Gives -1 only at end of input, or when asked for zero bytes.
        return count == 0 ? -1 : count;
    }
}
