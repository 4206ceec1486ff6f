package com.vmware.consoleproxy.data.stream.match.impl;

import com.vmware.consoleproxy.data.stream.match.IStreamMatchFinder;

import java.util.Arrays;

/**
 * Modification of the Boyer-Moore algorithm for streaming data.
 * <br>
 * The main difference between this modification and the classical algorithm is that
 * {@link #handle(byte[], int, int)} data in chunks without accessing stored stream
 * data in an arbitrary portion. This provides the ability to track matches in
 * stream data of arbitrary length without keeping the whole stream data array
 * in memory.
 *
 * <br><br><b>Worst case complexity:</b> optimistic - O(n), pessimistic - O(n*m)
 */
public class BMStreamMatchFinder extends AStreamMatchListenerHandler implements IStreamMatchFinder {
    /**
     * The bad character table has one slot for each unsigned byte value, 0..255.
     */
    private static final int ALPHABET_SIZE = 256;
    private byte[] _search;
    private int[] _badCharTable;
    private int[] _goodSuffixTable;

    /**
     * Array used by {@link #handle(byte)} to proxy execution to
     * {@link #handle(byte[], int, int)}
     */
    private byte[] _singleByte = new byte[1];

    /**
     * Temporary storage for bytes from previous calls of
     * {@link #handle(byte[], int, int)}. The field is used to avoid
     * memory reallocation with every call of {@code handle} method.
     * <br><br>
     * <b>NOTE:</b> Refers to memory which is not bound to the data size, so it has to
     * be used carefully. See {@link #_tmpStorageSize} and
     * {@link #getValue(byte[], int)} for more information.
     */
    private byte[] _tmpStorage;

    /**
     * Indicates the actual occupied size of {@link #_tmpStorage}.
     */
    private int _tmpStorageSize;

    /**
     * Saves current search position/offset. The algorithm knows how to calculate
     * position according to data Array. However in our case we process stream data
     * by chunks. The variable stores current search position in the context of
     * all read data.
     * <br><br>
     * The variable is extensively used by {@link #handle(byte[], int, int)}.
     */
    private int _currentPosition;

    /**
     * Total bytes passed in earlier handle calls. It is added to chunk-relative positions so
     * matches are reported as offsets in the whole stream.
     */
    private int _previousLength;

    public BMStreamMatchFinder(byte[] search) {
        this(search, 0, search.length);
    }

    public BMStreamMatchFinder(byte[] search, int from, int length) {
        setSearchBytes(search, from, length);
        initialize();
    }

    public void setSearchBytes(byte[] search) {
        setSearchBytes(search, 0, search.length);
    }

    /**
     * The pattern must be non-empty, because the tables index slen - 1. The bytes are copied, so
     * the caller's array can change afterwards.
     */
    public void setSearchBytes(byte[] search, int from, int len) {
        assert(from >= 0);
        assert(len > 0);
        assert(from + len <= search.length);
        _search = new byte[len];
        System.arraycopy(search, from, _search, 0, len);
        buildBadCharTable();
        buildGoodSuffixTable();
    }

    @Override
    public void initialize() {
        assert(_search != null);
        int slen = _search.length;
        _currentPosition = 0;
        // Holds at most slen bytes, the tail of earlier chunks that a window crossing a chunk
        // boundary still needs.
        _tmpStorage = new byte[slen];
        _tmpStorageSize = 0;
        _previousLength = 0;
    }

    private void buildBadCharTable() {
        int slen = _search.length;
        _badCharTable = new int[ALPHABET_SIZE];
        // A byte absent from the pattern shifts by the full length. The last pattern byte is
        // skipped so that no entry gets a shift of 0. Example: for pattern x y x z, x maps to 1, y
        // to 2, and every other byte to 4.
        Arrays.fill(_badCharTable, slen);
        for (int i = 0; i < _search.length - 1; i++) {
            int val = getByteIndex(_search[i]);
            _badCharTable[val] = slen - i - 1;
        }
    }

    /**
     * <br><b>Worst case complexity:</b> O(n)
     * @return
     */
    private int[] buildSuffixTable() {
        int slen = _search.length;
        int[] suffixes = new int[slen];
        // suffixes[i] is the length of the longest run ending at i that is also a suffix of the
        // whole pattern. The last entry is the whole length.
        suffixes[slen - 1] = slen;
        int start = slen - 1;
        int stop = slen - 1;
        for (int i = slen - 2; i >= 0; i--) {
            // Inside the window [start, stop] already known to match the suffix, the value is
            // reused instead of compared again.
            if (i > start && suffixes[i + slen - 1 - stop] < i - start) {
                suffixes[i] = suffixes[i + slen - 1 - stop];
            }
            else {
                stop = i;
                if (i < start) {
                    start = i;
                }
                while (start >= 0 && _search[start] == _search[start + slen - 1 - stop]) {
                    start--;
                }
                suffixes[i] = stop - start;
            }
        }
        return suffixes;
    }

    private void buildGoodSuffixTable() {
        int slen = _search.length;
        int[] suffixes = buildSuffixTable();
        _goodSuffixTable = new int[slen];
        for (int i = 0; i < slen; i++) {
            _goodSuffixTable[i] = slen;
        }
        int j = 0;
        for (int i = slen - 1; i >= 0; i--) {
            // suffixes[i] == i + 1 means the prefix of length i + 1 is also a suffix. Mismatch
            // slots left of slen - 1 - i that are still unset get that shift.
            if (suffixes[i] == i + 1) {
                while (j < slen - 1 - i) {
                    if (_goodSuffixTable[j] == slen) {
                        _goodSuffixTable[j] = slen - 1 - i;
                    }
                    j++;
                }
            }
        }
        for (int i = 0; i <= slen - 2; i++) {
            // Where a copy of the suffix ends at i, a mismatch just before that suffix shifts to
            // align the copy. Later, larger i overwrite earlier ones, so the smallest shift wins.
            _goodSuffixTable[slen - 1 - suffixes[i]] = slen - 1 - i;
        }
    }

    private int getByteIndex(byte val) {
        // Maps signed -128..127 to table indexes 0..255.
        int idx = val - Byte.MIN_VALUE;
        assert(idx >= 0);
        return idx;
    }

    @Override
    public void handle(byte data) {
        // One shared one-byte buffer, so concurrent calls on the same instance would interfere.
        _singleByte[0] = data;
        handle(_singleByte);
    }

    @Override
    public void handle(byte[] data) {
        handle(data, 0, data.length);
    }

    @Override
    public void handle(byte[] data, int from, int len) {
        // Callers must pass from == 0. All indexes below are relative to data[0], and len is taken
        // as the chunk length.
        assert(from == 0);
        int slen = _search.length;
        int dlen = len;
        // _currentPosition is the window start relative to data[0]. A negative value means the
        // window begins in bytes kept in _tmpStorage. Loop while a whole window fits in the kept
        // bytes plus this chunk.
        while (_currentPosition <= dlen - slen) {
            int i;
            for (i = slen - 1; i >= 0; i--) {
                byte val = getValue(data, _currentPosition + i);
                if (_search[i] != val) {
                    break;
                }
            }
            if (i < 0) {
                // Stream offset = earlier bytes + chunk-relative start. Example: 100 earlier bytes
                // and a start of -2 report 98.
                _matchListenerProxy.notifyMatch(_previousLength + _currentPosition, getUID());
                // A shift of _goodSuffixTable[0] after a full match lets overlapping matches still
                // be found.
                _currentPosition += _goodSuffixTable[0];
            }
            else {
                byte val = getValue(data, _currentPosition + i);
                int valIdx = getByteIndex(val);
                // Take the larger of the two shifts. Every _goodSuffixTable entry is at least 1,
                // so the window always advances and the loop ends.
                _currentPosition += Math.max(_goodSuffixTable[i], _badCharTable[valIdx] - (slen - 1 - i));
            }
        }
        /*
         * the next bunch of code stores bytes from the next tmp data block for
         * processing next data block
         */
        int bufAdd = Math.min(slen, dlen);
        // Keep the newest slen bytes: old kept bytes plus the chunk tail, oldest dropped first.
        // Example: slen 4, 3 kept and a 2-byte chunk gives shift 1, keeping 2 old bytes and 2 new
        // ones.
        int bufShift = Math.max(_tmpStorageSize + bufAdd - slen, 0);
        int bufSizeAfterShift = _tmpStorageSize - bufShift;
        if (bufShift > 0 && bufSizeAfterShift > 0) {
            System.arraycopy(_tmpStorage, bufShift, _tmpStorage, 0, bufSizeAfterShift);
            // Old bytes survive a shift only when the chunk is shorter than the pattern. Otherwise
            // the whole store is replaced by the chunk tail.
            assert(dlen < slen);
        }
        System.arraycopy(data, dlen - bufAdd, _tmpStorage, bufSizeAfterShift, bufAdd);
        int tmpStorageSizeOld = _tmpStorageSize;
        _tmpStorageSize = bufSizeAfterShift + bufAdd;
        // Rebase the window start onto the next chunk. Example: dlen 10 and position 8 give -2,
        // the window starting 2 bytes back in _tmpStorage. A window already negative moves back by
        // the bytes dropped and the bytes appended.
        if (_currentPosition < 0) {
            _currentPosition = _currentPosition - bufShift - (_tmpStorageSize - tmpStorageSizeOld);
        }
        else {
            _currentPosition = _currentPosition - dlen;
        }
        // _tmpStorage holds at most slen bytes, so the window can start at most slen bytes before
        // the next chunk.
        assert(_currentPosition >= -slen);
        _previousLength += len;
    }
    
    /**
     * Gets byte value from current {@code data} array or from
     * {@link #_tmpStorage} (the last case is for virtually "negative" indexes).
     * <br>
     * Use this method instead of accessing {@code data} or {@link #_tmpStorage}
     * memory directly!
     *
     * @param data 'current' data (passed to the {@link #handle} as parameter)
     * @param pos index in merged arrays referenced by {@code data} and {@link #_tmpStorage}
     * @return byte value at specified position
     */
    private byte getValue(byte[] data, int pos) {
        byte val;
        // Negative positions count back from the end of the kept bytes: -1 is the last byte of the
        // previous chunk.
        if (pos < 0) {
            /*
             * We can (relatively) safely access _tmpStorage, since
             * _tmpStorageSize size is *almost* bounded to search size. Here is
             * relative point because indexes can also be negative but not less
             * than (dataLen - searchLen).
             *
             * Negative indexes are used by entry of handle(byte[], int, int)
             * method like "_currentPosition += Math.max(...)"
             */
            val = _tmpStorage[_tmpStorageSize + pos];
        }
        else {
            val = data[pos];
        }
        return val;
    }

    @Override
    public void finish() {
    }

    /**
     * Returns the internal copy of the pattern, which callers must not modify.
     */
    protected byte[] getSearch() {
        return _search;
    }

    protected int[] getBadCharTable() {
        return _badCharTable;
    }

    protected int[] getGoodSuffixTable() {
        return _goodSuffixTable;
    }
}
