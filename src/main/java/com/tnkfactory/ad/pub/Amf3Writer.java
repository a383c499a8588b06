/*
 * Serializes Java values into AMF 3 over a DataOutputStream wrapping a DeflaterOutputStream, so
 * the bytes are compressed as they are written. writeObject picks a marker byte and body from the
 * value's runtime type and recurses for elements, map values and Externalizable bodies. Strings,
 * objects and traits are deduplicated through three tables filled in write order, and a value
 * already in a table is written as its index instead of in full. The tables are never cleared, so
 * indexes are valid only for a reader that decodes this stream from its first value. writeU29
 * encodes every length, index, header and small integer.
 */
package com.tnkfactory.ad.pub;

import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

// AMF 3.0
public final class Amf3Writer extends DataOutputStream implements ObjectOutput {
    /**
     * Maps each non-empty string already written to its index; null and empty strings are never
     * added because they are always sent inline.
     */
    public HashMap<String, Integer> stringRefs = null;
    /**
     * Identity-based, so two equal but distinct objects are both written in full and only a
     * repeated instance becomes a reference.
     */
    public IdentityHashMap<Object, Integer> objectRefs = null;
    /**
     * Each new entry's index is the table size before insertion, so indexes run 0, 1, 2 in
     * first-write order.
     */
    public HashMap<TraitsKey, Integer> traitRefs = null;

    /**
     * Scratch UTF-8 buffer reused by writeString and grown only when a longer string arrives.
     */
    public byte[] utf8Buffer = null;


    public Amf3Writer(DeflaterOutputStream out) {
        super(out);

        stringRefs = new HashMap<String, Integer>();
        objectRefs = new IdentityHashMap<Object, Integer>();
        traitRefs = new HashMap<TraitsKey, Integer>();
    }

    /**
     * Header is (length << 1) | 1, the low bit marking an inline array; three elements give 7,
     * followed by each element through writeObject.
     */
    public final void writeArray(Object[] array) throws IOException {
        write(9); // array marker
        // The array is registered before its elements are written, so an array that contains
        // itself writes a reference on the second visit instead of recursing without end.
        if (!writeReference(array)) {
            writeU29((array.length << 1) | 1);

            for (int i = 0; i < array.length; ++i) {
                writeObject(array[i]);
            }
        }
    }

    @Override
    public final void writeObject(Object value) throws IOException {
        if (value == null) {
            write(1); // null marker
        } else if (value instanceof String) {
            writeString((String)value, true);
        } else if (value instanceof Character) {
            writeString(value.toString(), true);
        } else if (value instanceof Number) {
            Number number = (Number)value;

            if (number instanceof BigDecimal) {
                // BigDecimal is sent as its decimal string, which keeps digits that a double would
                // round away.
                writeString(number.toString(), true);
            } else if ((number instanceof Double) || (number instanceof Float)) {
                double d = number.doubleValue();

                write(5); // double marker
                writeDouble(d);
            } else {		                     // Others: Integer, etc...
                // Integer marker values must fit 29-bit signed, -268435456 to 268435455. For
                // example 300 goes out as marker 4 then bytes 0x82 0x2C, and -1 is masked to
                // 0x1FFFFFFF and goes out as FF FF FF FF.
                if ((number.longValue() >= -268435456L) && (number.longValue() <= 268435455L)) {
                    int n = number.intValue();

                    // The range is checked again after narrowing to int; a value that leaves it
                    // goes out after marker 7 as an 8-byte long.
                    if ((n >= -268435456L) && (n <= 268435455L)) {
                        write(4); // integer marker
                        writeU29(n & 0x1fffffff);
                    } else {
                        write(7); // long marker
                        writeLong(n);
                    }
                } else {
                    // Values outside the 29-bit range are written after marker 7 as a full 8-byte
                    // long.
                    long n = number.longValue();

                    write(7); // long marker
                    writeLong(n);
                }
            }
        } else if (value instanceof Boolean) {
            boolean b = ((Boolean)value).booleanValue();

            if (b) {
                write(3); // true marker
            } else {
                write(2); // false marker
            }
        } else if (value instanceof Date) {
            Date date = (Date)value;

            write(8); // date marker
            if (!writeReference(date)) {
                // U29 1 is just the inline flag; the date body is its milliseconds since the epoch
                // as a double.
                writeU29(1);
                writeDouble(date.getTime());
            }
        } else if (value instanceof char[]) {
            char[] chars = (char[])value;
            writeString(new String(chars), true);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[])value;

            // Header (n << 1) | 1 then the raw bytes; five bytes give header 11.
            write(12); // byte array marker
            if (!writeReference(bytes)) {
                int n = bytes.length;
                writeU29((n << 1) | 1);
                write(bytes, 0, n);
            }
        } else if (value instanceof int[]) {
            int[] intArray = (int[])value;

            write(13); // int vector marker
            if (!writeReference(intArray)) {
                writeU29(1 | (intArray.length << 1));
                for (int i = 0; i < intArray.length; ++i) {
                    // Short and int elements go out as U29, although standard AMF3 vectors hold
                    // 4-byte ints. Like the integer marker, only the 29-bit signed range fits, so
                    // an int outside it throws instead of being masked into another value.
                    if ((intArray[i] < -268435456) || (intArray[i] > 268435455)) {
                        throw new IOException("Int vector element out of range: " + intArray[i]);
                    }
                    writeU29(intArray[i] & 0x1fffffff);
                }
            }
        } else if (value instanceof short[]) {
            short[] shortArray = (short[])value;

            write(13); // int vector marker
            if (!writeReference(shortArray)) {
                writeU29(1 | (shortArray.length << 1));
                for (int i = 0; i < shortArray.length; ++i) {
                    // Every short fits the 29-bit range, so no check is needed; masking keeps the
                    // two's-complement bits, e.g. -2 becomes 0x1FFFFFFE.
                    writeU29(shortArray[i] & 0x1fffffff);
                }
            }
        } else if (value instanceof long[]) {
            long[] longArray = (long[])value;

            // Each element of a long vector is a full 8-byte long.
            write(14); // long vector marker
            if (!writeReference(longArray)) {
                writeU29(1 | (longArray.length << 1));
                for (int i = 0; i < longArray.length; ++i) {
                    writeLong(longArray[i]);
                }
            }
        } else if (value instanceof float[]) {
            float[] floatArray = (float[])value;

            // Floats are widened to double, so each element takes 8 bytes, the same as a double
            // array.
            write(15); // double vector marker
            if (!writeReference(floatArray)) {
                writeU29(1 | (floatArray.length << 1));
                for (int i = 0; i < floatArray.length; ++i) {
                    writeDouble(floatArray[i]);
                }
            }
        } else if (value instanceof double[]) {
            double[] doubleArray = (double[])value;

            write(15); // double vector marker
            if (!writeReference(doubleArray)) {
                writeU29(1 | (doubleArray.length << 1));
                for (int i = 0; i < doubleArray.length; ++i) {
                    writeDouble(doubleArray[i]);
                }
            }
        } else if (value instanceof boolean[]) {
            boolean[] booleanArray = (boolean[])value;

            // Booleans go out as a general array whose elements are bare true and false markers, 3
            // and 2.
            write(9); // array marker
            if (!writeReference(booleanArray)) {
                writeU29(1 | (booleanArray.length << 1));
                for (int i = 0; i < booleanArray.length; ++i) {
                    if (booleanArray[i]) {
                        write(3);
                    } else {
                        write(2);
                    }
                }
            }
        } else if (value instanceof Object[]) {
            Object[] array = (Object[])value;
            writeArray(array);
        } else if (value instanceof Externalizable) {
            Externalizable externalizable = (Externalizable)value;

            write(10); // object marker
            if (!writeReference(externalizable)) {
                String cls = externalizable.getClass().getName();

                TraitsKey traits = new TraitsKey(cls, true);
                Integer index = traitRefs.get(traits);
                if (index != null) {
                    // A repeated class reuses its traits: 1 | (index << 2), so traits index 2
                    // gives 9.
                    writeU29(1 | (index.intValue() << 2));
                } else {
                    traitRefs.put(traits, Integer.valueOf(traitRefs.size()));
                    // 7 is binary 111: inline object, inline traits and the externalizable flag,
                    // followed by the class name without a string marker.
                    writeU29(7);
                    writeString(cls, false);
                }
                // The object writes its own body through this writer, so nested values share the
                // same reference tables.
                externalizable.writeExternal(this);
            }
        } else if (value instanceof Collection) {
            Collection coll = (Collection)value;
            // The collection is copied into a new array each time, so the same collection written
            // twice is written in full twice; only the copy is registered.
            Object[] array = coll.toArray(new Object[coll.size()]);
            writeArray(array);
        } else if (value instanceof Map) {
            Map map = (Map)value;

            write(10); // object marker
            // A map goes out as an object whose member names are its keys, written as a traits
            // block followed by the values.
            if (!writeReference(map)) {
                TraitsKey traits = new TraitsKey();

                ArrayList<String> mkeys = new ArrayList<String>();
                // Keys are copied to an array once so the member names and the values below are
                // walked in the same order.
                Object[] it = map.keySet().toArray(new Object[map.size()]);
                for (int i = 0; i < it.length; i++) {
                    Object mkey = it[i];
                    // Keys are converted with String.valueOf for the member names; the values
                    // below are looked up by the original keys.
                    String mkeyStr = String.valueOf(mkey);
                    mkeys.add(mkeyStr);
                }

                int propLength = mkeys.size();
                traits.propertyNames = mkeys;
                // An earlier entry is reused when traitRefs already holds an equal TraitsKey for
                // these names.
                Integer index = traitRefs.get(traits);
                if (index != null) {
                    writeU29(1 | (index.intValue() << 2));
                } else {
                    traitRefs.put(traits, Integer.valueOf(traitRefs.size()));
                    // Header 3 | (count << 3) marks inline object and inline traits with neither
                    // flag set; two keys give 19, followed by the class name and each member name.
                    writeU29(3 | (propLength << 3));
                    writeString(traits.className, false);
                    for (int i = 0; i < propLength; ++i) {
                        writeString(mkeys.get(i), false);
                    }
                }

                if (propLength > 0) {
                    for (int i = 0; i < propLength; i++) {
                        Object propKey = it[i];
                        Object propValue = map.get(propKey);
                        writeObject(propValue);
                    }
                }
            }
        } else {
            // Nothing is written for this value, but enclosing arrays or objects have already
            // written their headers, so the stream is left incomplete.
            throw new IOException("Not supported object type: " + value.getClass().getName());
        }
    }

    /**
     * Trait class names and member names are written without the marker byte, and every string can
     * hit the reference table.
     */
    public final void writeString(String value, boolean writeMarker) throws IOException {
        if (writeMarker) {
            write(6); // string marker
        }
        // Null and empty both become U29 1, an inline zero-length string, and neither is
        // registered.
        if ((value == null) || (value.length() == 0)) {
            writeU29(1);
        } else {
            Integer index = stringRefs.get(value);
            if (index != null) {
                // A reference has its low bit 0: the third distinct string, index 2, is written as
                // 4.
                writeU29(index.intValue() << 1);
            } else {
                // The string is registered before its bytes are written, taking the current table
                // size as its index.
                stringRefs.put(value, Integer.valueOf(stringRefs.size()));

                int length = value.length();
                // A char needs at most 3 UTF-8 bytes; the buffer is made twice that size, so a
                // 10-char string needing 30 gets 60 and shorter strings later reuse it.
                if ((utf8Buffer == null) || (utf8Buffer.length < (length * 3))) {
                    utf8Buffer = new byte[length * 2 * 3];
                }

                int counter = 0;
                byte[] buffer = utf8Buffer;
                for (int i = 0, lenght2 = value.length(); i < lenght2; ++i) {
                    char ch = value.charAt(i);
                    if (ch < 128) {
                        buffer[counter++] = (byte)ch;
                    } else if (ch < 2048) {
                        // Two-byte form: 'é' (0xE9) becomes 0xC3 0xA9.
                        buffer[counter++] = (byte)(0xC0 | ((ch >> 6) & 0x1F));
                        buffer[counter++] = (byte)(0x80 | (ch & 0x3F));
                    } else if (ch < 65536) {
                        buffer[counter++] = (byte)(0xE0 | ((ch >> 12) & 0xF));
                        buffer[counter++] = (byte)(0x80 | ((ch >> 6) & 0x3F));
                        buffer[counter++] = (byte)(0x80 | (ch & 0x3F));
                    } else {
                        buffer[counter++] = (byte)(0xF0 | ((ch >> 18) & 0x7));
                        buffer[counter++] = (byte)(0x80 | ((ch >> 12) & 0x3F));
                        buffer[counter++] = (byte)(0x80 | ((ch >> 6) & 0x3F));
                        buffer[counter++] = (byte)(0x80 | (ch & 0x3F));
                    }
                }
                // The length in the header counts UTF-8 bytes, not chars, so "é" gives (2 << 1) |
                // 1 = 5.
                writeU29((counter << 1) | 1);
                write(buffer, 0, counter);
            }
        }
    }

    /**
     * Returns true after writing index << 1 when the instance was seen before; otherwise registers
     * it and returns false so the caller writes the body. Arrays, dates, byte arrays, vectors,
     * Externalizables and maps share this one index sequence.
     */
    public final boolean writeReference(Object value) throws IOException {
        Integer index = objectRefs.get(value);
        if (index != null) {
            writeU29(index.intValue() << 1);
            return true;
        } else {
            objectRefs.put(value, Integer.valueOf(objectRefs.size()));
            return false;
        }
    }

    /**
     * Uses 7 bits per byte with the high bit as a continuation flag, and the fourth byte carries a
     * full 8 bits. Callers pass non-negative headers or values masked with 0x1fffffff; 16384, for
     * example, becomes 0x81 0x80 0x00.
     */
    public final void writeU29(int i) throws IOException {
        if (i < 128) {
            write(i);
        } else if (i < 16384) {
            write(0x80 | ((i >> 7) & 0x7f));
            write(i & 0x7f);
        } else if (i < 2097152) {
            write(0x80 | ((i >> 14) & 0x7f));
            write(0x80 | ((i >> 7) & 0x7f));
            write(i & 0x7f);
        } else if (i < 1073741824) {
            // Four-byte form takes shifts 22, 15 and 8, then the low 8 bits whole, with no
            // continuation flag on the last byte.
            write(0x80 | ((i >> 22) & 0x7f));
            write(0x80 | ((i >> 15) & 0x7f));
            write(0x80 | ((i >> 8) & 0x7f));
            write(i & 0xff);
        } else {
            // Values from 1073741824 upward cannot be encoded and throw.
            throw new IOException("U29 out of range: " + i);
        }
    }
}
