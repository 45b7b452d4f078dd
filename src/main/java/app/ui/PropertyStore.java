/*
 * Keeps the application's settings in static fields and saves them in two record stores: a name
 * store with a hashed copy of the name plus a flags byte, and a settings store whose single record
 * starts with a three-copy checksum header followed by fields in a fixed order. loadSettings reads
 * the name store first, because whether it held a record decides if the settings header is checked
 * and how the name is parsed. It then reads the settings fields, gating later fields on the stored
 * version. save deletes and rewrites both stores, always in the version 8 layout. entries holds
 * per-key user and password pairs that are written encoded.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class PropertyStore
{

    /**
     * Name of the settings store; initStatics sets it and detectDevStore may switch it before
     * loadSettings and save use it.
     */
    public static String storeUser;


    /**
     * Name of the store whose one record holds the hashed name and the byte read into
     * nameRecordFlags.
     */
    public static String storeName;


    /**
     * Checksum of the settings payload: set by verifyHeader from the agreed header copy on load,
     * and recomputed by save before writing.
     */
    public static int checksum;


    /**
     * True when the name store had a record at load; it turns on the header check and the
     * wrapped-name format when reading the settings record.
     */
    public static boolean hasRecords;


    /**
     * Saved as a byte; a version 1 record stores a boolean instead, which is read as true to 0 and
     * false to 1.
     */
    public static byte mode;


    public static byte language;


    public static boolean flagC;


    public static boolean flagD;


    public static boolean flagE;


    public static boolean flagF;


    /**
     * On the native platform the saved flagF slot takes flagG == 1, unless flagG is 2, its
     * default, when flagF itself is saved.
     */
    public static byte flagG;


    public static boolean flagH;


    public static boolean flagI;


    /**
     * Bit 0 is set whenever the loaded record is version 7 or lower, which includes an unknown
     * format read as version 0.
     */
    public static byte flagsF;


    /**
     * Bit 3 marks entry values as encoded and save always sets it; a bad settings record replaces
     * the whole byte with nameRecordFlags.
     */
    public static byte flagsG;


    /**
     * Byte stored after the name in the name store; save writes flagsG there, so it survives when
     * the settings record is lost.
     */
    public static byte nameRecordFlags;


    public static byte valueK;


    public static byte valueL;


    public static byte valueH;


    public static byte valueI;


    // 1: text fields are edited inline on the canvas; 0: in the full-screen editor.
    public static byte inputStyle;


    public static byte valueKa;


    // 1 until the notice shown before a first video is played (ShapeButton) has been shown.
    public static byte videoNoticeDue;


    /**
     * Font level; loadSettings sets PageStore.fontScale to zoom - 1, and a canvas wider than 176
     * starts it at 3 before the record is read.
     */
    public static byte zoom;


    public static byte valueN;


    public static long timeM;


    public static long timeN;


    public static long timeO;


    public static String name;


    public static String defaultName;


    public static String address;


    public static String server;


    public static String region;


    public static String city;


    public static String zip;


    public static String state;


    /**
     * Only bit 0 is written to the settings record and merged back on load.
     */
    public static byte pendingFlags;


    /**
     * Set only after a settings record has been read to its end; while true, loadSettings does
     * nothing.
     */
    public static boolean loaded;


    /**
     * Raw bytes saved with a length prefix; null is saved as length 0, and a stored length of 0
     * leaves the field unchanged on load.
     */
    public static byte[] blob;


    /**
     * Format number of the loaded record, 0 when the stored number is above 8; save raises it to 8
     * after rewriting an older record while PageLoader.store is set.
     */
    public static int version;


    public static String[] lists;


    /**
     * Created by the first putEntry; maps each key string to a Pair and is written in enumeration
     * order.
     */
    public static Hashtable entries;

    // Not stored: screen rotation, clock, gateway and handshake state.
    public static boolean rotated;
    public static byte clockMode;
    public static int featureFlags;
    // 0 prefers the socket (when THJava.socketAllowed), 1 is native https for forced https tabs.
    public static int connectionType;
    // 0 socket, 1 HTTP.
    public static int transport;
    public static String previousServer;
    public static String proxyServer;
    public static String serviceDomain;
    public static String userAgent;
    public static boolean initialized;
    public static int imageQuality;
    public static int fontFace;
    public static int layoutMode;

    /**
     * From version 2 an int hash comes before the UTF string, and the string is kept only if its
     * hashCode matches; a version 1 string has no hash. On a mismatch the fallback, usually the
     * field's current value, is returned, so a damaged string leaves the old value in place.
     */
    private static String readVersionedString(DataInputStream in, String fallback) throws IOException
    {
        int hash = 0;
        if (PropertyStore.version > 1)
        {
            hash = in.readInt();
        }
        String s = in.readUTF();
        if (PropertyStore.version == 1 || s != null && s.hashCode() == hash)
        {
            fallback = s;
        }
        return fallback;
    }

    /**
     * Runs once when the class loads, so the fields hold their defaults before any load or save.
     */
    static
    {
        Static.regClass(25);
        initStatics();
    }

    /**
     * Switches storeUser to the dev store only when a store of that name exists. A null store list
     * leaves storeUser unchanged. initStatics resets storeUser, so this must run after it.
     */
    static void detectDevStore()
    {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null)
        {
            for (int i = 0; i < stores.length; i++)
            {
                if (stores[i].equals("propertiesdev"))
                {
                    storeUser = "propertiesdev";
                    break;
                }
            }
        }
    }

    /**
     * Reverses bytes[from..to] in place with both ends included; for 0..3 it swaps indices 0 and
     * 3, then 1 and 2.
     */
    private static void reverseBytes(int from, int to, byte[] bytes)
    {
        for (; from < to; to--)
        {
            byte tmp = bytes[from];
            bytes[from] = bytes[to];
            bytes[to] = tmp;
            from++;
        }
    }

    // The record starts with three copies of the checksum; two matching copies decide.
    private static void verifyHeader(DataInputStream in, String data) throws IOException
    {
        // read consumes the 12 header bytes, so the caller's next readInt starts at the format
        // number.
        byte[] bytes = new byte[12];
        in.read(bytes);
        // Each 4-byte copy is reversed before readIntAt decodes it.
        reverseBytes(0, 3, bytes);
        int first;
        first = ByteCodec.readIntAt(bytes, 0);
        reverseBytes(4, 7, bytes);
        int agreed;
        int second = ByteCodec.readIntAt(bytes, 4);
        reverseBytes(8, 11, bytes);
        int third;
        third = ByteCodec.readIntAt(bytes, 8);
        // Copies 5,5,9 or 5,9,5 give 5 through the first test, 9,5,5 gives 5 through the second,
        // and three different values throw.
        if (first == second || first == third)
        {
            agreed = first;
        }
        else if (second == third)
        {
            agreed = second;
        }
        else
        {
            throw new IOException();
        }
        PropertyStore.checksum = agreed;
        // The agreed copy must also equal the hash of the payload string; either failure reaches
        // loadSettings as a bad record.
        if (data.hashCode() != PropertyStore.checksum)
        {
            throw new IOException();
        }
    }


    static final void loadSettings()
    {
        boolean recordFound = false;
        RecordStore settingsStore = null;
        RecordStore userStore = null;
        // A completed load is not repeated; a failed one leaves loaded false, so the next call
        // tries again.
        if (!PropertyStore.loaded)
        {
            // Wide-screen defaults are set before reading, so a stored record overwrites them.
            if (THJava.instance.getCanvas().getWidth() > 176)
            {
                PropertyStore.zoom = 3;
                PropertyStore.flagC = true;
            }
            PropertyStore.hasRecords = false;
            try
            {
                // The name store is opened, and created if absent, before the settings store,
                // because hasRecords decides how the settings record is parsed.
                if ((userStore = RecordStore.openRecordStore(PropertyStore.storeName, true)).getNumRecords() > 0)
                {
                    PropertyStore.hasRecords = true;
                    DataInputStream in;
                    // Name record: int hash of the inner text, a UTF string wrapped in one
                    // character on each side, then a byte. version is not known here (the settings
                    // record is read later), so the byte is read when the record holds it.
                    int hash = (in = new DataInputStream(new ByteArrayInputStream(userStore.getRecord(1)))).readInt();
                    String raw;
                    // With save's two '\0' wrappers, an empty name is stored as a 2-character
                    // string that trims to empty and is rejected.
                    if ((raw = in.readUTF()).length() > 1)
                    {
                        String trimmed;
                        if ((trimmed = raw.substring(1, raw.length() - 1)) != null && !trimmed.equals(""))
                        {
                            if (trimmed.hashCode() == hash)
                            {
                                PropertyStore.defaultName = trimmed;
                            }
                        }
                    }
                    if (in.available() > 0)
                    {
                        PropertyStore.nameRecordFlags = in.readByte();
                    }
                    in.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                // The store is closed in its own try, so a failed read still closes it and the
                // settings load still runs.
                if (userStore != null)
                {
                    userStore.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                // getRecord(1) works because save deletes the store and adds a single record,
                // which becomes record 1 of the new store.
                if ((settingsStore = RecordStore.openRecordStore(PropertyStore.storeUser, true)).getNumRecords() > 0)
                {
                    // Set before parsing starts, so the catch below can tell a bad record from a
                    // failed open.
                    recordFound = true;
                    DataInputStream in;
                    byte[] bytes = settingsStore.getRecord(1);
                    in = new DataInputStream(new ByteArrayInputStream(bytes));
                    if (PropertyStore.hasRecords)
                    {
                        // The checksum covers the bytes after the 12-byte header, turned into a
                        // String the same way save builds it.
                        byte[] payload = new byte[bytes.length - 12];
                        System.arraycopy(bytes, 12, payload, 0, bytes.length - 12);
                        verifyHeader(in, new String(payload));
                    }
                    // Older formats are read as format 8; version keeps the stored number.
                    int format;
                    if ((format = in.readInt()) > 8)
                    {
                        format = 0;
                    }
                    // Example: a stored 5 keeps version 5 and is read as format 8 with flagsF bit
                    // 0 set; a stored 9 becomes version 0 and is read the same way, with each
                    // field that needs a minimum version skipped.
                    PropertyStore.version = format;
                    if (format == 1 || format == 2 || format == 3)
                    {
                        format = 8;
                        // Formats 1 to 3 also mark history and favorites dirty, so those stores
                        // are rewritten.
                        PageStore.historyDirty = true;
                        PageStore.favoritesDirty = true;
                    }
                    if (PropertyStore.version <= 7)
                    {
                        format = 8;
                        PropertyStore.flagsF = (byte)(PropertyStore.flagsF | 1);
                    }
                    if (format == 8)
                    {
                        PropertyStore.mode = PropertyStore.version == 1 ? (byte)(in.readBoolean() ? 0 : 1) : in.readByte();
                        PropertyStore.flagC = in.readBoolean();
                        PropertyStore.flagE = in.readBoolean();
                        // The flagF slot exists only on the native platform, matching the
                        // conditional write in save.
                        if (THJava.nativePlatform)
                        {
                            PropertyStore.flagF = in.readBoolean();
                        }
                        PropertyStore.flagH = in.readBoolean();
                        PropertyStore.flagI = in.readBoolean();
                        PropertyStore.valueK = in.readByte();
                        PropertyStore.valueL = in.readByte();
                        PropertyStore.valueH = in.readByte();
                        // valueI exists from version 2; language and inputStyle exist from version 3.
                        if (PropertyStore.version > 1)
                        {
                            PropertyStore.valueI = in.readByte();
                        }
                        if (PropertyStore.version > 2)
                        {
                            PropertyStore.language = in.readByte();
                        }
                        if (PropertyStore.version > 2)
                        {
                            PropertyStore.inputStyle = in.readByte();
                            // On native touch devices, inputStyle from versions before 5 is reset to
                            // 0.
                            if (THJava.nativePlatform && THJava.instance.getCanvas().hasPointerEvents() && PropertyStore.version < 5)
                            {
                                PropertyStore.inputStyle = 0;
                            }
                        }
                        PropertyStore.zoom = in.readByte();
                        PropertyStore.timeM = in.readLong();
                        PropertyStore.timeN = in.readLong();
                        PropertyStore.timeO = in.readLong();
                        // Without a name-store record the name is a plain versioned string;
                        // otherwise it is the wrapped form, hash first, as save writes it.
                        if (!PropertyStore.hasRecords)
                        {
                            PropertyStore.name = readVersionedString(in, PropertyStore.name);
                        }
                        else
                        {
                            // The hash is read outside the inner try, so a failure here goes
                            // straight to the outer catch as a bad record.
                            int hash = in.readInt();
                            try
                            {
                                String raw;
                                if ((raw = in.readUTF()).length() > 1)
                                {
                                    String trimmed;
                                    if ((trimmed = raw.substring(1, raw.length() - 1)) != null && !trimmed.equals(""))
                                    {
                                        if (trimmed.hashCode() == hash)
                                        {
                                            PropertyStore.name = trimmed;
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // When readUTF fails, whichever of name and defaultName has text
                                // fills the other; if neither has text, the rethrow marks the
                                // whole record bad.
                                boolean nameValid = THJava.hasText(PropertyStore.name);
                                boolean defaultValid = THJava.hasText(PropertyStore.defaultName);
                                if (!nameValid && defaultValid)
                                {
                                    PropertyStore.name = PropertyStore.defaultName;
                                }
                                else if (nameValid && !defaultValid)
                                {
                                    PropertyStore.defaultName = PropertyStore.name;
                                }
                                else if (!nameValid & !defaultValid)
                                {
                                    throw new Exception();
                                }
                            }
                            finally
                            {
                                // Keep the name and the stored user id in step; both empty (no
                                // user id yet) is a good record.
                                boolean nameValid = THJava.hasText(PropertyStore.name);
                                boolean defaultValid = THJava.hasText(PropertyStore.defaultName);
                                if (!nameValid && defaultValid)
                                {
                                    PropertyStore.name = PropertyStore.defaultName;
                                }
                                else if (nameValid && !defaultValid)
                                {
                                    PropertyStore.defaultName = PropertyStore.name;
                                }
                            }
                        }
                        // Address, region, city and state are read in this order at every version;
                        // zip is present from version 2.
                        PropertyStore.address = readVersionedString(in, PropertyStore.address);
                        PropertyStore.region = readVersionedString(in, PropertyStore.region);
                        PropertyStore.city = readVersionedString(in, PropertyStore.city);
                        PropertyStore.state = readVersionedString(in, PropertyStore.state);
                        if (PropertyStore.version > 1)
                        {
                            PropertyStore.zip = readVersionedString(in, PropertyStore.zip);
                        }
                        // Records before version 2 have no flagsG byte, so it becomes 0, which
                        // also makes entry usernames read as plain strings.
                        PropertyStore.flagsG = PropertyStore.version > 1 ? in.readByte() : (byte)0;
                    }
                    else
                    {
                        PageStore.loadOnStart = false;
                    }
                    // The traffic total is read only when counting is on and the record is version
                    // 3 or later; save writes it whenever counting is on.
                    if (THJava.countBytes)
                    {
                        if (PropertyStore.version > 2)
                        {
                            HttpTransfer.totalBytesAll = in.readLong();
                        }
                    }
                    PropertyStore.valueKa = in.readByte();
                    PropertyStore.videoNoticeDue = in.readByte();
                    // Only bit 0 of the stored byte is merged; the other bits of pendingFlags are kept.
                    PropertyStore.pendingFlags = (byte)(PropertyStore.pendingFlags | in.readByte() & 1);
                    // Entry count; each entry holds a key string, then two values with the
                    // username first.
                    int max = in.readInt();
                    String edid = "";
                    String username = "";
                    String[] value = new String[2];
                    for (int i = 0; i < max; i++)
                    {
                        // edid is passed as its own fallback, so a key whose hash check fails
                        // takes the previous entry's key.
                        edid = readVersionedString(in, edid);
                        for (int j = 0; j < 2; j++)
                        {
                            // Without bit 3 in flagsG the username is a plain hashed string and
                            // only the password is encoded; with it, both values are encoded.
                            if (j == 0 && (PropertyStore.flagsG & 8) != 8)
                            {
                                username = readVersionedString(in, username);
                                value[j] = new String(username);
                            }
                            else
                            {
                                // Encrypted value, padded with spaces to a multiple of 8 bytes
                                byte encrypted[] = new byte[in.readInt()];
                                in.readFully(encrypted);
                                int k;
                                // transform decodes in place and returns the decoded length k, and
                                // only the first k bytes are kept.
                                byte decrypted[] = new byte[k = ByteCodec.transform(encrypted, 0, encrypted.length, encrypted, 0, false, false)];
                                System.arraycopy(encrypted, 0, decrypted, 0, k);
                                k = decrypted.length - 1;
                                // Removes the space padding added by save; a value that itself
                                // ends in spaces loses those as well.
                                for (; k >= 0 && decrypted[k] == 32; k--);
                                value[j] = new String(decrypted, 0, k + 1);
                            }
                        }
                        new Pair(value[0], value[1], (byte)2);
                        // putEntry replaces any entry already loaded under the same key.
                        putEntry(edid, value[0], value[1]);
                    }
                    PropertyStore.server = readVersionedString(in, PropertyStore.server);
                    int count;
                    if (PropertyStore.version > 5)
                    {
                        // The blob is present from version 6; a stored length of 0 allocates
                        // nothing.
                        if ((count = in.readInt()) > 0)
                        {
                            PropertyStore.blob = new byte[count];
                            in.read(PropertyStore.blob);
                        }
                        if (THJava.nativePlatform)
                        {
                            PropertyStore.flagG = in.readByte();
                        }
                    }
                    if (PropertyStore.version > 7)
                    {
                        PropertyStore.valueN = in.readByte();
                    }
                    in.close();
                    // Set only after the last field, so a partly read record never counts as
                    // loaded.
                    PropertyStore.loaded = true;
                }
            }
            catch (Exception e)
            {
                // recordFound separates a bad record from failing to open the store. For a bad record:
                // versions up to 7 set bit 0 of nameRecordFlags, flagsG takes nameRecordFlags, the
                // name falls back to defaultName, and the settings store is deleted so the next load
                // starts from defaults.
                if (recordFound)
                {
                    if (PropertyStore.version <= 7)
                    {
                        PropertyStore.nameRecordFlags = (byte)(PropertyStore.nameRecordFlags | 1);
                    }
                    PropertyStore.flagsG = PropertyStore.nameRecordFlags;
                    if (THJava.hasText(PropertyStore.defaultName))
                    {
                        PropertyStore.name = PropertyStore.defaultName;
                    }
                    try
                    {
                        // An open store cannot be deleted, so it is closed first.
                        settingsStore.closeRecordStore();
                        settingsStore = null;
                        RecordStore.deleteRecordStore(PropertyStore.storeUser);
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
            try
            {
                if (settingsStore != null)
                {
                    settingsStore.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
            // The page fonts and the handshake's zoom level (<FS n>) start from the saved font level.
            PageStore.fontScale = PropertyStore.zoom - 1;
            // Fonts are rebuilt even when loading failed, using the default or wide-screen zoom.
            PageLoader.reinitFonts();
        }
    }

    static final void save()
    {
        String wrapped;
        try
        {
            // Both stores are deleted before writing, so each ends up with one fresh record that
            // loadSettings reads as record 1; a failed delete, such as for a missing store, is
            // ignored.
            RecordStore.deleteRecordStore(PropertyStore.storeName);
        }
        catch (Exception e)
        {
        }
        RecordStore userStore = null;
        RecordStore settingsStore = null;
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(buffer);
            // A null defaultName is saved as empty, which loadSettings then ignores.
            if (PropertyStore.defaultName == null)
            {
                PropertyStore.defaultName = "";
            }
            // The hash is of defaultName itself, while the UTF string wraps it in '\0' on both
            // sides; the load strips one character from each end. The following byte is read back
            // as nameRecordFlags.
            wrapped = new StringBuffer().append("").append('\0').append(PropertyStore.defaultName).append('\0').toString();
            out.writeInt(PropertyStore.defaultName.hashCode());
            out.writeUTF(wrapped);
            // flagsG goes into the name store as well; loadSettings restores it from there into
            // flagsG when the settings record is bad.
            out.writeByte(PropertyStore.flagsG);
            out.flush();
            byte[] bytes = buffer.toByteArray();
            out.close();
            (userStore = RecordStore.openRecordStore(PropertyStore.storeName, true)).addRecord(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
        }
        try
        {
            if (userStore != null)
            {
                userStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(PropertyStore.storeUser);
        }
        catch (Exception e)
        {
        }
        try
        {
            ByteArrayOutputStream buffer;
            DataOutputStream out;
            (out = new DataOutputStream(buffer = new ByteArrayOutputStream(512))).writeInt(8);
            // The settings record is always format 8, with fields in the same order loadSettings
            // reads them for that format.
            out.writeByte(PropertyStore.mode);
            out.writeBoolean(PropertyStore.flagC);
            out.writeBoolean(PropertyStore.flagE);
            if (THJava.nativePlatform)
            {
                // Example: flagG 1 writes true and flagG 0 writes false; only the default 2 writes
                // flagF itself.
                if (PropertyStore.flagG != 2)
                {
                    out.writeBoolean(PropertyStore.flagG == 1);
                }
                else
                {
                    out.writeBoolean(PropertyStore.flagF);
                }
            }
            out.writeBoolean(PropertyStore.flagH);
            out.writeBoolean(PropertyStore.flagI);
            out.writeByte(PropertyStore.valueK);
            out.writeByte(PropertyStore.valueL);
            out.writeByte(PropertyStore.valueH);
            out.writeByte(PropertyStore.valueI);
            out.writeByte(PropertyStore.language);
            out.writeByte(PropertyStore.inputStyle);
            out.writeByte(PropertyStore.zoom);
            out.writeLong(PropertyStore.timeM);
            out.writeLong(PropertyStore.timeN);
            out.writeLong(PropertyStore.timeO);
            // Null strings become empty so hashCode and writeUTF can run; the fields themselves
            // are changed as well.
            if (PropertyStore.name == null)
            {
                PropertyStore.name = "";
            }
            if (PropertyStore.address == null)
            {
                PropertyStore.address = "";
            }
            if (PropertyStore.region == null)
            {
                PropertyStore.region = "";
            }
            if (PropertyStore.city == null)
            {
                PropertyStore.city = "";
            }
            if (PropertyStore.state == null)
            {
                PropertyStore.state = "";
            }
            if (PropertyStore.zip == null)
            {
                PropertyStore.zip = "";
            }
            // Only the name is wrapped in '\0' characters; the other strings are plain versioned
            // strings, hash then UTF.
            wrapped = new StringBuffer().append("").append('\0').append(PropertyStore.name).append('\0').toString();
            out.writeInt(PropertyStore.name.hashCode());
            out.writeUTF(wrapped);
            out.writeInt(PropertyStore.address.hashCode());
            out.writeUTF(PropertyStore.address);
            out.writeInt(PropertyStore.region.hashCode());
            out.writeUTF(PropertyStore.region);
            out.writeInt(PropertyStore.city.hashCode());
            out.writeUTF(PropertyStore.city);
            out.writeInt(PropertyStore.state.hashCode());
            out.writeUTF(PropertyStore.state);
            // While resyncing, city is saved as the zip, and the field is updated to match.
            PropertyStore.zip = HttpTransfer.resyncing ? PropertyStore.city : PropertyStore.zip;
            out.writeInt(PropertyStore.zip.hashCode());
            out.writeUTF(PropertyStore.zip);
            // Bit 3 marks that the entry values below are written encrypted.
            if ((PropertyStore.flagsG & 8) != 8)
            {
                PropertyStore.flagsG = (byte)(PropertyStore.flagsG | 8);
            }
            out.writeByte(PropertyStore.flagsG);
            if (THJava.countBytes)
            {
                out.writeLong(HttpTransfer.totalBytesAll);
            }
            out.writeByte(PropertyStore.valueKa);
            out.writeByte(PropertyStore.videoNoticeDue);
            // Only bit 0 of pendingFlags is kept, matching the load.
            out.writeByte(PropertyStore.pendingFlags & 1);
            if (entries != null)
            {
                // Each key is written as hash then UTF, so loadSettings can read it with
                // readVersionedString.
                out.writeInt(entries.size());
                Enumeration e = entries.keys();
                while (e.hasMoreElements())
                {
                    Pair pair;
                    String key = (String)e.nextElement();
                    if ((pair = (Pair)entries.get(key)) != null)
                    {
                        out.writeInt(key.hashCode());
                        out.writeUTF(key);
                        for (int i = 0; i < 2; i++)
                        {
                            String text = i == 0 ? pair.user : pair.password;
                            byte[] encoded;
                            // Pad with spaces to a multiple of 8 bytes before encrypting
                            if ((encoded = Codec.encode(text)).length % 8 != 0)
                            {
                                // Example: 13 encoded bytes need 3 spaces to reach 16; a length
                                // that is already a multiple of 8 is left as is.
                                int len = 8 - encoded.length % 8;
                                byte[] padded = new byte[encoded.length + len];
                                System.arraycopy(encoded, 0, padded, 0, encoded.length);
                                int j = encoded.length;
                                for (int k = 0; k < len; k++)
                                {
                                    padded[j++] = (byte)32;
                                }

                                encoded = padded;
                            }
                            // Transforms in place with its first flag true, the counterpart of the
                            // false call in loadSettings; the array length, a multiple of 8, is
                            // written before the bytes.
                            ByteCodec.transform(encoded, 0, encoded.length, encoded, 0, true, false);
                            out.writeInt(encoded.length);
                            out.write(encoded);
                        }
                    }
                }
            }
            else
            {
                out.writeInt(0);
            }
            out.writeInt(PropertyStore.server.hashCode());
            out.writeUTF(PropertyStore.server);
            if (PropertyStore.blob != null)
            {
                out.writeInt(PropertyStore.blob.length);
                out.write(PropertyStore.blob);
            }
            else
            {
                out.writeInt(0);
            }
            if (THJava.nativePlatform)
            {
                out.writeByte(PropertyStore.flagG);
            }
            out.writeByte(PropertyStore.valueN);
            out.flush();
            int size = buffer.size();
            byte[] bytes = buffer.toByteArray();
            // The checksum is the hash of the payload as a String, the value verifyHeader checks,
            // and it is stored three times so one damaged copy is outvoted.
            PropertyStore.checksum = new String(bytes).hashCode();
            byte[] record = new byte[size + 12];
            ByteCodec.writeIntAt(PropertyStore.checksum, record, 0);
            ByteCodec.writeIntAt(PropertyStore.checksum, record, 4);
            ByteCodec.writeIntAt(PropertyStore.checksum, record, 8);
            System.arraycopy(bytes, 0, record, 12, size);
            out.close();
            (settingsStore = RecordStore.openRecordStore(PropertyStore.storeUser, true)).addRecord(record, 0, record.length);
            // After rewriting a pre-8 record, the page stores are marked dirty and refreshed once;
            // setting version to 8 keeps this from repeating on later saves.
            if (PropertyStore.version < 8 && PageLoader.store != null)
            {
                PageStore.favoritesDirty = true;
                PageStore.historyDirty = true;
                THJava.refreshStores();
                PropertyStore.version = 8;
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (settingsStore != null)
            {
                settingsStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Saves only when the region changes; each save rewrites both stores in full.
     */
    static final void setRegion(String newRegion)
    {
        if (PropertyStore.region.equals(newRegion))
        {
            return;
        }
        PropertyStore.region = newRegion;
        save();
    }

    /**
     * Creates the table on first use; a later put with the same key replaces the earlier pair.
     */
    static final void putEntry(String key, String usr, String pass)
    {
        if (entries == null)
        {
            entries = new Hashtable();
        }
        Pair pair = new Pair(usr, pass, (byte)2);
        entries.put(key, pair);
    }

    /**
     * Returns null when no table exists yet or when the key is absent.
     */
    static final Pair getEntry(String key)
    {
        if (entries == null)
        {
            return null;
        }
        if (!entries.containsKey(key))
        {
            return null;
        }
        return (Pair)entries.get(key);
    }

    /**
     * False until the first putEntry creates the table.
     */
    static final boolean hasEntry(String key)
    {
        if (entries == null)
        {
            return false;
        }
        return entries.containsKey(key);
    }

    /**
     * Resets the stored and runtime fields to defaults, including loaded = false so a later
     * loadSettings reads the record again. storeUser goes back to the normal store, and city, zip
     * and state are not reset here.
     */
    public static void initStatics()
    {
        storeUser = "propertiesus";
        storeName = "UserID";
        checksum = 0;
        hasRecords = false;
        mode = 1;
        language = 0;
        flagC = false;
        flagD = false;
        flagE = false;
        flagF = true;
        flagG = 2;
        flagH = false;
        flagI = true;
        flagsF = 0;
        flagsG = 0;
        nameRecordFlags = 0;
        valueK = 0;
        valueL = 3;
        valueH = 2;
        valueI = 2;
        inputStyle = 1;
        valueKa = 1;
        videoNoticeDue = 1;
        zoom = 1;
        valueN = 1;
        timeM = 0L;
        timeN = 0L;
        timeO = 0L;
        name = "";
        defaultName = "";
        address = "";
        server = "localhost";
        // The default region and user agent come from Strings entries.
        region = Strings.get(104).toString();
        pendingFlags = 0;
        loaded = false;
        blob = null;
        version = 0;
        lists = null;
        entries = null;
        rotated = false;
        clockMode = 1;
        featureFlags = 0;
        connectionType = 0;
        transport = 1;
        previousServer = null;
        proxyServer = null;
        serviceDomain = null;
        userAgent = Strings.get(105).toString();
        initialized = false;
        imageQuality = 2;
        fontFace = 0;
        layoutMode = 0;
    }
}
