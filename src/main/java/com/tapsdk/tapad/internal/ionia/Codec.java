/*
 * Encodes and decodes the module's headerless little-endian payloads. Writer appends fields in
 * call order to one growing buffer, and finish() returns the bytes. Reader walks a byte array with
 * a cursor that only moves forward, so fields must be read in the order they were written.
 */
package com.tapsdk.tapad.internal.ionia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian payloads of the security module, with no header: u32, u64, and strings or byte
 * blocks as a u32 length followed by the bytes.
 */
final class Codec {

    private Codec() {
    }

    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer writeU32(int value) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so shifts of 0, 8, 16 and 24
            // emit the least significant byte first; 0x01020304 becomes 04 03 02 01.
            for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
            return this;
        }

        Writer writeU64(long value) {
            for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)));
            return this;
        }

        Writer writeBytes(byte[] value) {
            // A null block is written as length 0, so a reader cannot tell it from an empty one.
            byte[] bytes = value == null ? new byte[0] : value;
            writeU32(bytes.length);
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Writer writeStr(String value) {
            return writeBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
        }

        byte[] finish() {
            return out.toByteArray();
        }
    }

    static final class Reader {
        private final byte[] in;
        private int pos;

        Reader(byte[] in) {
            this.in = in == null ? new byte[0] : in;
        }

        long readU32() {
            return readLe(4);
        }

        String readStr() {
            int length = (int) readU32();
            // Lengths are u32; a length above Integer.MAX_VALUE turns negative after the int cast
            // and is rejected here.
            if (length < 0 || pos + length > in.length) throw new IllegalArgumentException("truncated string");
            String value = new String(in, pos, length, StandardCharsets.UTF_8);
            pos += length;
            return value;
        }

        private long readLe(int width) {
            // Reading past the end throws instead of returning a partial value, and pos stays
            // where it was.
            if (pos + width > in.length) throw new IllegalArgumentException("truncated value");
            long value = 0;
            for (int i = 0; i < width; i++) value |= (in[pos + i] & 0xFFL) << (8 * i);
            pos += width;
            return value;
        }
    }
}
