/*
 * Builds and parses the framed byte packets of the printer protocol: a marker byte, a tag, a one-
 * or two-byte length, the data and a one-byte checksum. The constructors set tag and data, encode
 * lays out the frame with the current writeMarker, and parse checks readMarker, length and
 * checksum before rebuilding a Packet from a receive buffer. Both markers are mutable static
 * fields shared by every packet, so resetMarkers or setAltMarkers must run before encoding or
 * parsing to match the other side's framing. Packets with tag 0 are written as their raw data with
 * no frame at all.
 */
package com.syrovia.data;

import com.syrovia.common.ByteArrayUtil;
import com.syrovia.common.IntRef;
import com.syrovia.common.TextCodec;

import java.io.InvalidObjectException;
import java.util.Arrays;

//***************************************************
// * 包协议，用于打印或解析打印命令。
//***************************************************
public final class Packet {
    /**
     * 无标签Tag的包
     */
    public static Packet of(byte... data) {
        // Tag 0 is TAG_ANONYMOUS, so encode returns these bytes as they are, without marker,
        // length or checksum.
        return new Packet((byte) 0, data);
    }

    public static Packet ofLength(byte[] data, int len) {
        // When len equals the array length the array itself is kept, not copied; otherwise a new
        // array of len bytes is filled from the start of data.
        if (len == data.length) {
            return of(data);
        } else {
            byte[] buf = new byte[len];
            ByteArrayUtil.copyRange(buf, 0, data, 0, len);
            return of(buf);
        }
    }

    public static Packet parse(byte[] buf, int offset, int capacity) throws InvalidObjectException {
        // Returns null when the bytes in hand do not yet hold a whole frame, so the caller can
        // wait for more; a wrong first byte or a bad checksum throws instead.
        if (buf[offset] != readMarker)
            throw new InvalidObjectException("Package should start with 0x" + IntRef.toHex(readMarker, false));
        if (capacity < 4)
            return null;
        // A length byte of 0xC0 or more starts the two-byte form, and the frame is then marker,
        // tag, two length bytes, data and checksum, 5 + dataLen bytes in all.
        if ((buf[offset + 2] & 0xFF) >= LENGTH_SHORT_MAX) {
            if (capacity < 5)
                return null;
            // The low six bits of the first length byte are the high part, so bytes 0xC1 0x2C give
            // (0x01 << 8) + 0x2C = 300, and the whole frame needs 305 bytes.
            int dataLen = ((buf[offset + 2] & 0xFF & ~LENGTH_SHORT_MAX) << 8) + (buf[offset + 3] & 0xFF);
            // The range later passed to checksum runs from the tag through the stored checksum
            // byte, which gives 0 for an intact frame: for tag 0x10, length 1 and data 0x05 the
            // sum is 0x16, the stored checksum is 0xE9, and ~(0x16 + 0xE9) = ~0xFF, whose low byte
            // is 0.
            if (capacity < 5 + dataLen)
                return null;
            // 校验位为0x88时不做校验
            if (buf[offset + 5 + dataLen - 1] != (byte) 0x88 && checksum(buf, offset + 1, offset + 5 + dataLen) != 0)
                throw new InvalidObjectException("Package CRC error!");
            // Data starts after the two length bytes at offset + 4; a zero length gives a packet
            // holding the shared empty array.
            return dataLen <= 0 ? new Packet(buf[offset + 1]) : new Packet(buf[offset + 1], Arrays.copyOfRange(buf, offset + 4, offset + 4 + dataLen));
        } else {
            // Below 0xC0 the length byte is the data length itself, so 0x05 means five data bytes
            // and a frame of 4 + 5 = 9 bytes.
            int dataLen = (buf[offset + 2] & 0xFF);
            if (capacity < 4 + dataLen)
                return null;
            // Here the checksum byte sits at offset + 3 + dataLen, and the same skip on 0x88
            // applies.
            if (buf[offset + 3 + dataLen] != (byte) 0x88 && checksum(buf, offset + 1, offset + 4 + dataLen) != 0)
                throw new InvalidObjectException("Package CRC error!");
            return dataLen <= 0 ? new Packet(buf[offset + 1]) : new Packet(buf[offset + 1], Arrays.copyOfRange(buf, offset + 3, offset + 3 + dataLen));
        }
    }

    /**
     * Restores 0x1F for both directions; every later encode and parse in the process uses these
     * static values.
     */
    public static void resetMarkers() {
        writeMarker = 0x1F;
        readMarker = 0x1F;
    }

    /**
     * Sending and receiving now use different bytes, so parse rejects a frame that starts with the
     * write marker 0xAA.
     */
    public static void setAltMarkers() {
        writeMarker = (byte) 0xAA;
        readMarker = (byte) 0xBB;
    }

    /**
     * Only writeMarker is compared, so a readMarker changed directly through its public field is
     * not seen here.
     */
    public static boolean isDefaultMarkers() {
        return writeMarker == 0x1F;
    }

    /**
     * The length is narrowed to short first, so only the low 16 bits of dataLen are encoded.
     */
    public static int writeLength(byte[] buf, int offset, int dataLen) {
        return writeShort(buf, offset, (short) dataLen);
    }

    /**
     * Returns the offset just past what was written. Values from 0xC0 up take two bytes with the
     * top two bits of the first set, so 300 (0x012C) becomes 0xC1 0x2C and the offset grows by 2,
     * while 0x05 takes one byte; decoding keeps only the low six bits of that first byte, so
     * values up to 0x3FFF read back unchanged.
     */
    public static int writeShort(byte[] buf, int offset, short value) {
        if (value >= LENGTH_SHORT_MAX) {
            buf[offset] = (byte) (LENGTH_SHORT_MAX | ((byte) (value >>> 8)));
            buf[offset + 1] = (byte) value;
            offset += 2;
        } else {
            buf[offset] = (byte) value;
            offset += 1;
        }
        return offset;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public Packet(byte tag) {
        // A tag-only packet shares the EMPTY array; with tag 0 it encodes to zero bytes.
        this.tag = tag;
        this.data = EMPTY;
    }

    public Packet(byte tag, byte data) {
        this.tag = tag;
        this.data = new byte[1];
        this.data[0] = data;
    }

    /**
     * With upper set the value uses the same one-or-two-byte form as writeShort, read back by
     * getLengthShort; otherwise it is always two bytes, high byte first, read back by getShort.
     */
    public Packet(byte tag, short value, boolean upper) {
        this.tag = tag;
        if (upper) {
            if (value >= LENGTH_SHORT_MAX) {
                this.data = new byte[2];
                this.data[0] = (byte) (LENGTH_SHORT_MAX | ((byte) (value >>> 8)));
                this.data[1] = (byte) value;
            } else {
                this.data = new byte[1];
                this.data[0] = (byte) value;
            }
        } else {
            this.data = new byte[2];
            this.data[0] = (byte) (value >>> 8);
            this.data[1] = (byte) value;
        }
    }

    public Packet(byte tag, byte[] data) {
        this.tag = tag;
        // The given array is kept, not copied, so later changes to it show up in encode; null
        // becomes the empty array.
        this.data = data != null ? data : EMPTY;
    }

    public Packet(byte tag, byte[] pre, int off, int len, byte[] raster, int start, int rasterEnd) {
        this.tag = tag;

        // Data is the len bytes taken from pre at off followed by raster from start up to
        // rasterEnd, so len 3 with start 10 and rasterEnd 60 gives 53 bytes.
        data = new byte[rasterEnd - start + len];
        ByteArrayUtil.copyRange(data, 0, pre, off, off + len);
        ByteArrayUtil.copyRange(data, len, raster, start, rasterEnd);
    }

    public final byte getFirstByte() {
        // Returns 0 for empty data, which cannot be told apart from a stored zero byte.
        return data.length > 0 ? data[0] : 0;
    }

    public final short getShort() {
        // Reads the first two bytes high byte first; a single byte comes back unsigned, so 0xFF
        // gives 255, and empty data gives 0.
        if (2 <= data.length) {
            return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        } else {
            return data.length > 0 ? (short) (data[0] & 0xFF) : 0;
        }
    }

    public final short getLengthShort() {
        if (data.length > 0) {
            short v = (short) (data[0] & 0xFF);
            // Either of the top two bits in the first byte selects the two-byte form, but only
            // when a second byte exists; 0xC1 0x2C gives (0x01 << 8) | 0x2C = 300, while a lone
            // 0xC1 is returned as 193.
            if ((v & (byte) 0xC0) != 0 && 2 <= data.length) {
                v = (short) (((v & 0x3F) << 8) | (data[1] & 0xFF));
            }
            return v;
        } else {
            return 0;
        }
    }

    public final int readInt(int offset, int def) {
        // The IntRef made here is dropped, so the advanced offset is not seen by the caller; def
        // comes back when fewer than four bytes remain at offset.
        return readIntFrom(new IntRef(offset), def);
    }

    public final int readIntAtStart() {
        return readIntFrom((IntRef) null, 0);
    }

    /**
     * Reads four bytes high byte first, so 00 00 01 2C gives 300; on success a non-null offset is
     * moved past them, on failure it is left as it was.
     */
    private int readIntFrom(IntRef offset, int def) {
        int thisOffset = offset != null ? offset.value : 0;
        int thisLen = thisOffset + 4;
        if (thisLen <= data.length) {
            int v = ((data[thisOffset] & 0xFF) << 24) | ((data[thisOffset + 1] & 0xFF) << 16)
                    | ((data[thisOffset + 2] & 0xFF) << 8) | (data[thisOffset + 3] & 0xFF);
            if (offset != null)
                offset.value = thisLen;
            return v;
        }
        return def;
    }

    public final String getString() {
        // Empty data and a null result from TextCodec.decode both give null.
        if (data.length <= 0) return null;
        String str = TextCodec.decode(data);
        if (str == null) return null;
        return str;
    }

    public final int[] getUnsignedBytes() {
        int len = data.length;
        if (len <= 0)
            return null;

        // Each byte becomes 0..255, so 0xFF is 255 rather than -1; empty data gives null, not an
        // empty array.
        int[] bytes = new int[len];
        for (int i = 0; i < len; i++)
            bytes[i] = data[i] & 0xFF;
        return bytes;
    }

    public final int getDataLength() {
        return data.length;
    }

    public final int getEncodedLength() {
        int dataLen = data.length;
        if (tag == TAG_ANONYMOUS)
            return dataLen;

        // Framing adds marker, tag, one length byte and checksum, 4 bytes; from 0xC0 data bytes on
        // a second length byte makes it 5. appendPacket relies on this matching the size of the
        // array encode returns.
        return dataLen >= LENGTH_SHORT_MAX ? dataLen + 5 : dataLen + 4;
    }

    public final byte[] encode() {
        byte[] buf;
        // The data array itself is returned here, so writing into the result alters the packet.
        if (tag == TAG_ANONYMOUS)
            return data;

        buf = new byte[getEncodedLength()];
        buf[0] = writeMarker;
        buf[1] = tag;

        int dataLen = data.length;
        // In the long form the checksum covers indices 1 through dataLen + 3, that is tag, both
        // length bytes and data, and lands in the last byte at dataLen + 4.
        if (dataLen >= LENGTH_SHORT_MAX) {
            buf[2] = (byte) (LENGTH_SHORT_MAX | ((byte) (dataLen >>> 8)));
            buf[3] = (byte) dataLen;
            ByteArrayUtil.copyRange(buf, 4, data, 0, dataLen);
            buf[3 + dataLen + 1] = checksum(buf, 1, dataLen + 4);
        } else {
            // With the default marker, tag 0x10 and data 0x05 encode as 1F 10 01 05 E9: 0x10 +
            // 0x01 + 0x05 = 0x16, and the low byte of ~0x16 is 0xE9.
            buf[2] = (byte) dataLen;
            ByteArrayUtil.copyRange(buf, 3, data, 0, dataLen);
            buf[2 + dataLen + 1] = checksum(buf, 1, dataLen + 3);
        }
        return buf;
    }

    @Override
    public final String toString() {
        return ByteArrayUtil.toHexString(encode(), ByteArrayUtil.HexStyle.WithOx);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public static byte writeMarker = 0x1F;
    /**
     * Both markers are public and static, so any code can switch the framing for every packet at
     * once: writeMarker is what encode puts first, readMarker what parse demands first.
     */
    public static byte readMarker = 0x1F;

    public final byte tag;
    /**
     * Final only as a reference; the array's contents can still change.
     */
    public final byte[] data;

    /**
     * The third parameter is an end index, not a length: unsigned bytes from offset up to but not
     * including it are summed and the low byte of the complement is returned, which is 0 when a
     * correct checksum byte is inside the range.
     */
    private static byte checksum(byte[] buf, int offset, int dataLen) {
        int sum = 0;

        for (; offset < dataLen; offset++)
            sum += (buf[offset] & 0xFF);

        return (byte) ~sum;
    }

    /**
     * Lengths below this fit in one byte, so one-byte lengths run 0..0xBF; from 0xC0 on two bytes
     * are used.
     */
    private final static int LENGTH_SHORT_MAX = 0xC0;

    /**
     * Packets with this tag skip framing in both getEncodedLength and encode.
     */
    private final static byte TAG_ANONYMOUS = 0;

    /**
     * Shared by every packet built without data.
     */
    private static byte[] EMPTY = new byte[0];
}
