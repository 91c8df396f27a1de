/*
 * Collects encoded packets and raw bytes in a fixed-size array, with position counting the bytes
 * written; each write either fits wholly and advances position or returns false and copies
 * nothing. PacketChain strings LinkedBuffer nodes, PacketBuffers with a next link, into a list,
 * appending each write to the tail node and adding a node when the tail lacks room, so no single
 * write is ever split across nodes. Buffers hold DEFAULT_BUFFER_SIZE bytes, or the requested
 * length when larger.
 */
package com.syrovia.data;

import com.syrovia.common.ByteArrayUtil;

//***************************************************
// * 包缓存，由Chain组成打印数据
//***************************************************
public class PacketBuffer {
    public PacketBuffer() {
        this(DEFAULT_BUFFER_SIZE);
    }

    public PacketBuffer(byte[] data, int dataLength) {
        // Capacity is the larger of DEFAULT_BUFFER_SIZE and dataLength, and at most data.length
        // bytes are copied; null data or a non-positive length leaves an empty buffer of that
        // capacity.
        this(Math.max(DEFAULT_BUFFER_SIZE, dataLength));
        if (data != null && dataLength > 0) {
            if (dataLength > data.length)
                dataLength = data.length;
            ByteArrayUtil.copyRange(buffer, 0, data, 0, dataLength);
            position = dataLength;
        }
    }

    private PacketBuffer(int len) {
        this.buffer = new byte[len];
    }

    public final int getPosition() {
        return position;
    }

    public final int getLength() {
        // Same value as getPosition: bytes written so far, not the capacity.
        return this.position;
    }

    public final int getRemaining() {
        return buffer.length - this.position;
    }

    public final boolean writeByte(byte tag) {
        return appendPacket(new Packet(tag));
    }

    public final boolean writeBytePair(byte tag, byte param) {
        return appendPacket(new Packet(tag, param));
    }

    public final boolean writeShortValue(byte tag, short param, boolean upper) {
        return appendPacket(new Packet(tag, param, upper));
    }

    public final boolean writeData(byte tag, byte[] data) {
        return appendPacket(new Packet(tag, data));
    }

    public final boolean writeBytes(byte[] buf, int len) {
        if (buf == null)
            return false;

        // len is clamped to 0..buf.length, so a negative len writes nothing yet returns true; a
        // write that would pass the end returns false with nothing copied.
        len = Math.min(buf.length, len);
        if (len < 0)
            len = 0;
        if (this.position + len > buffer.length)
            return false;

        ByteArrayUtil.copyRange(buffer, this.position, buf, 0, len);
        this.position += len;
        return true;
    }

    private boolean appendPacket(Packet packet) {
        if (packet == null)
            return false;

        // The room check uses getEncodedLength while the copy uses encode, so both must give the
        // same size; tag 0 packets copy just their raw data.
        int packetLen = packet.getEncodedLength();
        if (this.position + packetLen > buffer.length)
            return false;

        ByteArrayUtil.copyInto(buffer, this.position, packet.encode());
        this.position += packetLen;
        return true;
    }

    @Override
    public String toString() {
        return ByteArrayUtil.rangeToHexString(buffer, 0, this.position, ByteArrayUtil.HexStyle.WithOx);
    }

    /**
     * Bytes below position hold written data; only the write methods advance it.
     */
    protected int position = 0;

    /**
     * Bytes from position up to the end are unused space.
     */
    public final byte[] buffer;

    /**
     * Each LinkedBuffer that PacketChain adds gets this capacity unless a single write needs more.
     */
    protected final static int DEFAULT_BUFFER_SIZE = 1000;

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public final static class PacketChain {
        public final LinkedBuffer getHead() {
            return head;
        }

        public final boolean isEmpty() {
            // Only the head link is checked.
            if (head == null || head.position <= 0)
                return true;
            return false;
        }

        public final boolean writePair(byte tag, byte param) {
            return writeChainPacket(new Packet(tag, param));
        }

        public final boolean writeChainData(byte tag, byte[] data) {
            return writeChainPacket(new Packet(tag, data));
        }

        public final boolean writeChainShort(byte tag, short param, boolean upper) {
            return writeChainPacket(new Packet(tag, param, upper));
        }

        /**
         * Copies the used bytes of each link of another, in order; it returns false at the first
         * failed append, keeping whatever was already copied.
         */
        public final boolean appendChain(PacketChain another) {
            if (another == null)
                return false;
            LinkedBuffer link = another.head;
            while (link != null) {
                if (link == null || !appendBytes(link.buffer, link.getPosition()))
                    return false;
                link = link.getNext();
            }
            return true;
        }

        /**
         * Counts links in the chain, not the packets written into them.
         */
        public final int countPackets() {
            int count = 0;
            LinkedBuffer link = this.head;
            while (link != null) {
                count++;
                link = link.getNext();
            }
            return count;
        }

        /**
         * Sums the used bytes of every link.
         */
        public final int countBytes() {
            int count = 0;
            LinkedBuffer link = this.head;
            while (link != null) {
                count += link.getLength();
                link = link.getNext();
            }
            return count;
        }

        public final boolean writeChainPacket(Packet packet) {
            if (packet == null)
                return false;

            // A tag 0 packet without data encodes to no bytes, which appendBytes rejects with
            // false.
            byte[] data = packet.encode();
            return appendBytes(data, data.length);
        }

        /**
         * An empty array returns false and dataLen is clamped to data.length. When the tail cannot
         * take all dataLen bytes a new link sized max(DEFAULT_BUFFER_SIZE, dataLen) is added, so
         * the write then fits and the old tail's leftover room stays unused; with 10 bytes left in
         * the tail, a 12-byte packet goes into a new 1000-byte link.
         */
        private boolean appendBytes(byte[] data, int dataLen) {
            if (data == null || data.length <= 0)
                return false;

            dataLen = Math.min(data.length, dataLen);

            if (tail == null || dataLen > tail.getRemaining()) {
                LinkedBuffer link = new LinkedBuffer(null, dataLen);

                if (tail == null) {
                    head = link;
                    tail = link;
                } else {
                    tail.next = link;
                    tail = link;
                }
            }
            return tail.writeBytes(data, dataLen);
        }

        /**
         * head is where reading starts and tail where writes go; both stay null until the first
         * append.
         */
        private LinkedBuffer head;
        private LinkedBuffer tail;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public final static class LinkedBuffer extends PacketBuffer {
        public LinkedBuffer() {
            super();
        }

        // 只按长度分配缓存，不复制数据
        public LinkedBuffer(byte[] data, int dataLength) {
            // Passing null makes PacketBuffer skip its copy, so capacity is
            // max(DEFAULT_BUFFER_SIZE, dataLength) and position stays 0.
            super(null, dataLength);
        }

        public final LinkedBuffer getNext() {
            return next;
        }

        /**
         * Set only by PacketChain when it adds a link after this one; null marks the last link.
         */
        protected LinkedBuffer next = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
}
