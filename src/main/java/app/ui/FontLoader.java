/*
 * Loads font data blobs for up to three zoom-dependent font ids per font set, and lets callers
 * switch all sets to one font by key. The constructor builds one set for each kind-1 Settings
 * record plus base set 0. It fills the shared static fontData table slot by slot through loadFont,
 * which reads a record store or, for some base ids, a bundled resource. loadFont and selectFont
 * share the static recordIndex and fontKeys, so sets must load one at a time with recordIndex
 * reset before each. selectFont gives a useful result only after set 0 has loaded.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class FontLoader {
    /**
     * One blob per font set, pointed by selectFont at the matching entry of each set in fontData.
     */
    public byte[][] currentFont;
    /**
     * Holds the first byte of each blob loaded by the most recent set, indexed like recordIndex;
     * the final set-0 load in the constructor leaves its keys here.
     */
    public static int[] fontKeys;
    public static FontRecord[] fonts;
    public static int fontCount;
    /**
     * Counts blobs loaded so far into the current set. It is reset before each set and advanced
     * only on a successful load, so a failed slot shifts later ones down.
     */
    public static int recordIndex;
    /**
     * Set to 1 when the alpha mode is 0; then set 0 reads id 8 from resourcePath instead of from a
     * record store.
     */
    public static int resourceMode;
    public static byte[][][] fontData;
    public static String resourcePath;
    /**
     * Maps zoom mode 1..6 and slot 0..2 to a font id, and anything else to -1. Modes 4 and 5 step
     * by 2 and mode 6 by 3; for example, mode 6 slot 2 gives 18 + 4 + 2 = 24.
     */
    public static int fontIndex(int mode, int slot) {
        if (slot <= 2 && slot >= 0) {
            switch (mode) {
                case 1:
                    return 8 + slot;
                case 2:
                    return 9 + slot;
                case 3:
                    return 10 + slot;
                case 4:
                    return 12 + (slot << 1);
                case 5:
                    return 14 + (slot << 1);
                case 6:
                    return 18 + (slot << 1) + slot;
                default:
                    return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Loads one blob for fontId into fontData[set][recordIndex]. It reads the record store named
     * basePrefix + fontId, or, for set 0 and ids in [8, 8 + resourceMode), the bundled resource.
     * isFirst also creates fonts[set] from the leading flags byte. With resourceMode 1 only id 8
     * comes from the resource; id -1 with set 0 loads nothing.
     */
    private void loadFont(int fontId, int set, String basePrefix, boolean isFirst) {
        String prefix;
        if (fontId >= 8 + resourceMode || set > 0) {
            prefix = basePrefix + fontId;
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(prefix, false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                // "FFLC01" marks a compressed record that is unpacked first
                if (data[0] == 70 && data[1] == 70 && data[2] == 76 && data[3] == 67 && data[4] == 48 && data[5] == 49) {
                    // The packed stream starts right after the 6-byte marker. Its first field is
                    // the unpacked length as a variable-length integer, and a buffer of exactly
                    // that size replaces data.
                    ByteArrayInputStream bais = new ByteArrayInputStream(data, 6, data.length - 6);
                    InputReader reader;
                    (reader = new InputReader(bais)).closed = false;
                    reader.verify = false;
                    int length = PageLoader.readVarIntStream(bais);
                    reader.length = length;
                    reader.prepare();
                    (new Thread(reader)).start();
                    data = new byte[length];
                    reader.read(data);
                    reader.close();
                }

                int off = 1;
                byte flags = data[0];
                if (isFirst) {
                    fonts[set] = new FontRecord();
                    fonts[set].kind = flags;
                }

                // A nonzero flags byte means a header precedes the table: a length byte at index 3
                // with that many bytes, another length-prefixed run, 3 skipped bytes, then three
                // runs each with a 16-bit big-endian length. The copies serve only to advance off
                // past them.
                if (flags != 0) {
                    short len = (short)(data[3] & 255);
                    byte[] gradient = new byte[len];
                    System.arraycopy(data, off + 3, gradient, 0, len);
                    int pos = off + 3 + len;
                    len = (short)(data[pos] & 255);
                    byte[] extRects = new byte[len];
                    System.arraycopy(data, pos + 1, extRects, 0, len);
                    off = pos + 1 + len;
                    off += 3;
                    int size = (data[off] & 255) << 8 | data[off + 1] & 255;
                    byte[] palette = new byte[size];
                    off += 2;
                    System.arraycopy(data, off, palette, 0, size);
                    off += size;
                    size = (data[off] & 255) << 8 | data[off + 1] & 255;
                    byte[] colors = new byte[size];
                    off += 2;
                    System.arraycopy(data, off, colors, 0, size);
                    off += size;
                    size = (data[off] & 255) << 8 | data[off + 1] & 255;
                    byte[] blendModes = new byte[size];
                    off += 2;
                    System.arraycopy(data, off, blendModes, 0, size);
                    off += size;
                }

                // At off sits an entry count followed by two bytes per entry, which are skipped.
                // For example, count 3 at off 1 gives tableOff 1 + 6 + 1 = 8. Only the first
                // entry's data is taken.
                int tableOff = off + (data[off] << 1) + 1;

                int fontLen;
                // With flags set, a marker byte of 1 selects a 32-bit big-endian length and
                // anything else a 16-bit one; without flags the 16-bit length follows directly.
                if (flags != 0) {
                    if (data[tableOff] == 1) {
                        fontLen = (data[tableOff + 1] & 255) << 24 | (data[tableOff + 2] & 255) << 16 | (data[tableOff + 3] & 255) << 8 | data[tableOff + 4] & 255;
                        tableOff += 5;
                    } else {
                        fontLen = (data[tableOff + 1] & 255) << 8 | data[tableOff + 2] & 255;
                        tableOff += 3;
                    }
                } else {
                    fontLen = (data[tableOff] & 255) << 8 | data[tableOff + 1] & 255;
                    tableOff += 2;
                }

                fontData[set][recordIndex] = null;
                fontData[set][recordIndex] = new byte[fontLen];
                System.arraycopy(data, tableOff, fontData[set][recordIndex], 0, fontLen);
                // The blob's first byte is its key, which selectFont matches against.
                fontKeys[recordIndex] = fontData[set][recordIndex][0];
                ++recordIndex;
            } catch (Exception e) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }

                    if (e instanceof InvalidRecordIDException) {
                        RecordStore.deleteRecordStore(prefix);
                    }
                } catch (Exception ignored) {}
            }
        } else if (set == 0 && fontId >= 8 && fontId < 8 + resourceMode) {
            byte[] twoBytes = new byte[2];
            byte[] fourBytes = new byte[4];
            // The resource has the same flags byte and count-plus-index layout as a record. Its
            // header, though, is one 16-bit-length block that is read and discarded, and all
            // entries are scanned in order.
            InputStream is = this.getClass().getResourceAsStream(resourcePath);

            try {
                byte flags = (byte)is.read();
                if (isFirst) {
                    fonts[set] = new FontRecord();
                    fonts[set].kind = flags;
                }

                if (flags != 0) {
                    is.read(twoBytes, 0, 2);
                    int headerLen = (twoBytes[0] & 255) << 8 | twoBytes[1] & 255;
                    is.read(new byte[headerLen], 0, headerLen);
                }

                byte count = (byte)is.read();
                is.skip(count << 1);

                for (int n = 0; n < count; ++n) {
                    int entryLen;
                    if (flags != 0) {
                        if ((byte)is.read() == 1) {
                            is.read(fourBytes, 0, 4);
                            entryLen = (fourBytes[0] & 255) << 24 | (fourBytes[1] & 255) << 16 | (fourBytes[2] & 255) << 8 | fourBytes[3] & 255;
                        } else {
                            is.read(twoBytes, 0, 2);
                            entryLen = (twoBytes[0] & 255) << 8 | twoBytes[1] & 255;
                        }
                    } else {
                        is.read(twoBytes, 0, 2);
                        entryLen = (twoBytes[0] & 255) << 8 | twoBytes[1] & 255;
                    }

                    byte key;
                    // Each entry's length counts its key byte. A match copies the key into byte 0
                    // and reads the remaining entryLen - 1 bytes; a mismatch skips them. Every
                    // matching entry is stored, each in the next slot.
                    if ((key = (byte)is.read()) == fontId) {
                        fontData[set][recordIndex] = null;
                        fontData[set][recordIndex] = new byte[entryLen];
                        fontData[set][recordIndex][0] = key;
                        is.read(fontData[set][recordIndex], 1, entryLen - 1);
                        fontKeys[recordIndex] = fontData[set][recordIndex][0];
                        ++recordIndex;
                    } else {
                        is.skip(entryLen - 1);
                    }
                }

                is.close();
            } catch (Exception e) {
                fontData[set][recordIndex] = null;
                try {
                    is.close();
                } catch (Exception ignored) {}
            }
        }

    }

    /**
     * Finds fontId among the first recordIndex keys, falling back to index 0, then points every
     * set's currentFont entry at the blob in that slot, which may be null. For example, keys {8,
     * 9, 10} and fontId 10 give index 2.
     */
    public final void selectFont(int fontId) {
        int index;
        for(index = 0; index < recordIndex && fontId != fontKeys[index]; ++index) {
        }

        if (index >= recordIndex) {
            index = 0;
        }

        for(int i = 0; i < fontCount; ++i) {
            this.currentFont[i] = fontData[i][index];
        }

    }

    public FontLoader() {
        // resourceMode is only raised here, never cleared; initStatics resets it.
        if (PageLoader.getAlphaMode() == 0) {
            resourceMode = 1;
        }

        int remaining = 0;

        // There is one font set per Settings record of kind 1 in PageStore.lpkRecords, plus set 0
        // for the base fonts.
        for(int i = 0; i < PageStore.lpkRecords.size(); ++i) {
            if (((Settings)PageStore.lpkRecords.elementAt(i)).kind == 1) {
                ++remaining;
            }
        }

        fontCount = remaining + 1;

        this.currentFont = null;
        fontData = null;
        this.currentFont = new byte[fontCount][];
        fontData = new byte[fontCount][3][];
        fonts = new FontRecord[fontCount];

        int i;
        // Kind-1 records are walked from the end, taking sets remaining down to 1. For example,
        // kind-1 records at positions 0 and 3 give fontCount 3, with position 3 as set 2 and
        // position 0 as set 1. Each set loads the three slots for the current zoom under a prefix
        // built from its id.
        for(i = PageStore.lpkRecords.size() - 1; i >= 0; --i) {
            Settings path;
            if ((path = (Settings)PageStore.lpkRecords.elementAt(i)).kind == 1) {
                String base = "FontDatalpk" + path.id + "_";
                recordIndex = 0;

                for(int index = 0; index < 3; ++index) {
                    int fontId = fontIndex(PropertyStore.zoom, index);
                    this.loadFont(fontId, remaining, base, index == 0);
                }

                --remaining;
            }
        }

        // Set 0 loads last, so fontKeys and recordIndex afterwards describe set 0, which is what
        // selectFont searches.
        recordIndex = 0;
        String resBase = "FontData";

        for(i = 0; i < 3; ++i) {
            int fontId = fontIndex(PropertyStore.zoom, i);
            this.loadFont(fontId, 0, resBase, i == 0);
        }

    }

    /**
     * Restores the defaults the static initializer applies at class load; fontKeys holds three
     * keys, one per slot.
     */
    public static void initStatics() {
        fontCount = 1;
        recordIndex = 0;
        resourceMode = 0;
        fontData = null;
        fontKeys = new int[3];
        fonts = null;
        resourcePath = "/res/fonts/FontData.dat";
    }

    static {
        Static.regClass(8);
        initStatics();
    }
}
