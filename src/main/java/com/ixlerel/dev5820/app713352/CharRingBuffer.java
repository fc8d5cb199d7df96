package com.ixlerel.dev5820.app713352;

import java.util.NoSuchElementException;

/**
 * Fixed-size Java array-based character Queue.
 * This class is not thread-safe, and we do NOT guard for memory-barriers.
 */
public final class CharRingBuffer {

    private final char[] buffer;
    int size; // amount of elements in queue
    private int head; // index to head of queue
    private int mask; // buffer length minus one; the length is a power of two

    /**
     * Constructs an empty CharRingBuffer.
     */
    public CharRingBuffer(int initialCapacity) {
        // The length must be a power of two for mask indexing. Sizes below 4 become 4, and others
        // round up, e.g. 5 to 8 and 8 stays 8.
        if (initialCapacity < 4) {
            initialCapacity = 4;
        } else {
            // round up to the next power of two
            int v = initialCapacity - 1;
            v |= v >>> 1;
            v |= v >>> 2;
            v |= v >>> 4;
            v |= v >>> 8;
            v |= v >>> 16;
            initialCapacity = v;
            ++initialCapacity;
        }
        this.buffer = new char[initialCapacity];
        this.mask = this.buffer.length - 1;
    }

    public final int available() {
        // Free slots before writes start overwriting.
        return this.buffer.length - size;
    }

    public final void addFirst(char value)
    {
        // The mask wraps head below zero. With length 8, (0 - 1) & 7 is 7.
        this.head = (this.head - 1) & mask;
        // When full, this overwrites the last char, and size stays at the length.
        buffer[this.head] = value;

        //Not thread safe, memory-barrier needed.
        if (size != buffer.length)
            size++;
    }

    public final boolean endsWith(CharSequence sequence)
    {
        // A sequence longer than the content returns false; an empty sequence returns true.
        if (size < sequence.length())
            return false;

        int sequenceSize = sequence.length();
        // Start of the tail before wrapping. With length 8, head 6, size 4 and a 2-char sequence,
        // 8 masks to slots 0 and 1.
        int index = head + (size - sequence.length());

        for (int i = 0; i < sequenceSize; i++)
        {
            if (buffer[(index + i) & mask] != sequence.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    public final boolean endsWithChars(char[] chars)
    {
        if (size < chars.length)
            return false;

        int sequenceSize = chars.length;
        int index = head + (size - chars.length);

        for (int i = 0; i < sequenceSize; i++)
        {
            if (buffer[(index + i) & mask] != chars[i])
            {
                return false;
            }
        }

        return true;
    }

    public final char removeFirst() {
        // Unlike the peeks, removal throws on an empty buffer.
        if (size == 0)
            throw new NoSuchElementException();

        char value = buffer[head];
        head = (head + 1) & mask;

        //Not thread safe, memory-barrier needed.
        size--;

        return value;
    }

    public final boolean addLast(char value) {
        // When full, this overwrites the first char, and head advances past it.
        buffer[(head + size) & mask] = value;

        //Not thread safe, memory-barrier needed.
        if (size == buffer.length)
        {
            head = (head + 1) & mask;
        }
        else
        {
            size++;
        }

        return true;
    }

    public final char peekFirst() {
        // Returns char 0 when empty, which cannot be told apart from a stored '\0'.
        return (size == 0) ? 0 : buffer[head];
    }

    public final char peekLast() {
        return (size == 0) ? 0 : buffer[(head + size - 1) & mask];
    }

    @Override
    public final String toString()
    {
        char[] actual = new char[size];

        if (size > 0)
        {
            int tail = (head + size) & mask;
            // With length 8, head 6 and size 4, tail is 2. The wrapped case copies 2 chars from 6,
            // then 2 from 0.
            if (head < tail)
            {
                // start - end
                System.arraycopy(this.buffer, head, actual, 0, size);
            }
            else if (head == 0)
            {
                // array is full
                System.arraycopy(this.buffer, 0, actual, 0, size);
            }
            else if (head >= tail)
            {
                // wrap - end
                int range = this.buffer.length - head;
                System.arraycopy(this.buffer, head, actual, 0, range);
                System.arraycopy(this.buffer, 0, actual, range, tail);
            }
        }

        return new String(actual);
    }
}
