/*
 * Turns an ECDSA signature into DER form. A value that already parses as a strict DER SEQUENCE of
 * two INTEGERs is returned unchanged. Any other value is read as the fixed-width r||s
 * concatenation (IEEE P1363) and re-encoded. isDer walks the bytes with a one-element int array as
 * a shared cursor that readLength advances, while writeInteger and writeLength build the output.
 * Lengths are handled only in short form or in one- or two-byte long form.
 */
package com.miredex.security.sp.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

public final class EcdsaSignatureUtil {

    private EcdsaSignatureUtil() {
    }

    /**
     * A fieldSizeBytes of zero or less means the input is split in half. For example, 64 bytes
     * with field size 32 give r from bytes 0..31 and s from bytes 32..63, while 64 bytes with
     * field size 48 are rejected. Null passes isDer as false and then throws here.
     */
    public static byte[] ensureDer(byte[] signature, int fieldSizeBytes) throws SignatureException {
        if (isDer(signature)) {
            return signature;
        }
        if (signature == null || signature.length == 0 || signature.length % 2 != 0) {
            throw new SignatureException("Invalid ECDSA signature returned by platform provider");
        }
        int componentLength = fieldSizeBytes > 0 ? fieldSizeBytes : signature.length / 2;
        if (signature.length != componentLength * 2) {
            throw new SignatureException("Invalid IEEE P1363 ECDSA signature length: " + signature.length);
        }

        // Each half is made minimal and non-negative, so a 32-byte r starting with 0x80 becomes 33
        // bytes with a leading 0x00, and leading zero bytes are dropped.
        byte[] r = unsignedInteger(Arrays.copyOfRange(signature, 0, componentLength));
        byte[] s = unsignedInteger(Arrays.copyOfRange(signature, componentLength, signature.length));

        ByteArrayOutputStream sequenceBody = new ByteArrayOutputStream();
        writeInteger(sequenceBody, r);
        writeInteger(sequenceBody, s);

        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        // The SEQUENCE length is written only after both INTEGERs are encoded, because it depends
        // on their final sizes.
        writeLength(der, sequenceBody.size());
        der.writeBytes(sequenceBody.toByteArray());
        return der.toByteArray();
    }

    /**
     * Accepts only strict DER. The input needs at least 8 bytes, and the SEQUENCE length must
     * equal exactly the remaining bytes. It must hold two INTEGERs, each non-empty, non-negative
     * and minimally encoded, with no trailing bytes. Runtime exceptions from readLength or
     * indexing become false.
     */
    public static boolean isDer(byte[] value) {
        if (value == null || value.length < 8 || value[0] != 0x30) {
            return false;
        }
        try {
            int[] offset = { 1 };
            int sequenceLength = readLength(value, offset);
            if (sequenceLength != value.length - offset[0]) {
                return false;
            }
            for (int i = 0; i < 2; i++) {
                if (offset[0] >= value.length || value[offset[0]++] != 0x02) {
                    return false;
                }
                int integerLength = readLength(value, offset);
                if (integerLength < 1 || offset[0] + integerLength > value.length) {
                    return false;
                }
                int first = value[offset[0]] & 0xFF;
                if ((first & 0x80) != 0) {
                    return false;
                }
                // A leading 0x00 is allowed only before a byte with the high bit set, so 00 80
                // passes and 00 7F is rejected.
                if (integerLength > 1 && first == 0 && (value[offset[0] + 1] & 0x80) == 0) {
                    return false;
                }
                offset[0] += integerLength;
            }
            return offset[0] == value.length;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static byte[] unsignedInteger(byte[] value) {
        // Signum 1 makes BigInteger read the bytes as unsigned, and toByteArray gives the minimal
        // two's-complement form.
        byte[] stripped = new BigInteger(1, value).toByteArray();
        return stripped.length == 0 ? new byte[] { 0 } : stripped;
    }

    private static void writeInteger(ByteArrayOutputStream output, byte[] integer) {
        output.write(0x02);
        writeLength(output, integer.length);
        output.writeBytes(integer);
    }

    /**
     * Below 128 the length is one byte, 128 to 255 becomes 0x81 plus one byte, and larger lengths
     * become 0x82 plus two big-endian bytes. ByteArrayOutputStream.write keeps the low 8 bits, so
     * 300 is written as 82 01 2C.
     */
    private static void writeLength(ByteArrayOutputStream output, int length) {
        if (length < 128) {
            output.write(length);
        } else if (length < 256) {
            output.write(0x81);
            output.write(length);
        } else {
            output.write(0x82);
            output.write(length >>> 8);
            output.write(length);
        }
    }

    /**
     * Advances offset past the length bytes. Long form with one or two bytes is decoded
     * big-endian, so 81 90 gives 144. Any other count, or running past the end, throws
     * IllegalArgumentException, which isDer turns into false.
     */
    private static int readLength(byte[] input, int[] offset) {
        if (offset[0] >= input.length) {
            throw new IllegalArgumentException();
        }
        int first = input[offset[0]++] & 0xFF;
        if (first < 128) {
            return first;
        }
        int count = first & 0x7F;
        if (count < 1 || count > 2 || offset[0] + count > input.length) {
            throw new IllegalArgumentException();
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (input[offset[0]++] & 0xFF);
        }
        return length;
    }
}
