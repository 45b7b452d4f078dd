package app.ui;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Menus kept in the "menuadv" record store. entries[0] is the menu's own entry and entries
 * 1..childCount are its children; type 1 menus have no children.
 */
public final class MenuStore {

    static {
        Static.regClass(23);
        initStatics();
    }
    private ContentItem[] entries;
    private int type = 0;
    private int childCount = 0;
    public static MenuStore[] menus;
    public static byte count;
    public static int version;

    private MenuStore() {
    }

    /**
     * @param root menu that receives one entry per stored menu
     * @param firstId id of the first added entry
     * @return number of added entries
     */
    static int populateMenu(final OptionMenu root, final int firstId) {
        if (menus == null) {
            return 0;
        }
        for (int i = 0; i < count && menus[i] != null; ++i) {
            String name = menus[i].entries[0].title;
            final int id = firstId + i;
            OptionMenu submenu = null;
            // Only type 2 gets a submenu here. Child ids start at 0, matching the id + 1 lookup in
            // showMenu.
            if (menus[i].type == 2) {
                submenu = new OptionMenu(menus[i].childCount, 0, 0, true);
                for (int j = 1; j <= menus[i].childCount; ++j) {
                    ListItem item = submenu.addItem(148, menus[i].entries[j].title, j - 1, null);
                    item.target = menus[i].entries[j];
                    item.handler = menus[i];
                }
            }
            root.addItem(148, name, id, submenu).handler = menus[i];
        }
        return count;
    }

    /**
     * Reads the stored menu data when load is true, otherwise stores data; then parses it.
     */
    static void syncRecord(byte[] data, boolean load) {
        // Saving deletes the store first, so the data is always record 1. Store errors are
        // ignored; if loading fails, the data passed in is parsed instead.
        RecordStore rs;
        try {
            if (load) {
                rs = RecordStore.openRecordStore("menuadv", false);
                try {
                    data = rs.getRecord(1);
                } finally {
                    rs.closeRecordStore();
                }
            } else {
                try {
                    RecordStore.deleteRecordStore("menuadv");
                } catch (Exception ex) {
                }
                rs = RecordStore.openRecordStore("menuadv", true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        if (data == null) {
            return;
        }
        // A parse error stops reading and keeps the menus read in full; count says how many.
        try {
            // parse data
            version = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
            ByteArrayInputStream in = new ByteArrayInputStream(data, 4, data.length - 4);
            count = (byte) PageLoader.readVarIntStream(in);
            menus = new MenuStore[count];
            // Per menu: a varint type, then name and url (each a varint length and bytes) and a
            // varint sid. Unless the type is 1, a varint child count follows with that many name,
            // url, sid triples.
            for (int i = 0; i < count; ++i) {
                ContentItem top = new ContentItem(); // the menu entry itself
                MenuStore menu = new MenuStore();
                menu.type = PageLoader.readVarIntStream(in);
                byte[] tmp = new byte[PageLoader.readVarIntStream(in)];
                in.read(tmp);
                top.title = Codec.decode(tmp);
                tmp = new byte[PageLoader.readVarIntStream(in)];
                in.read(tmp);
                top.url = Codec.decode(tmp);
                top.sid = PageLoader.readVarIntStream(in);
                if (menu.type != 1) {
                    menu.childCount = PageLoader.readVarIntStream(in);
                    menu.entries = new ContentItem[menu.childCount + 1];
                    menu.entries[0] = top;
                    for (int j = 1; j <= menu.childCount; ++j) {// Parse all the child entries
                        ContentItem child = new ContentItem(); // child entry
                        child.kind = 3;
                        tmp = new byte[PageLoader.readVarIntStream(in)]; // name
                        in.read(tmp);
                        child.title = Codec.decode(tmp);
                        tmp = new byte[PageLoader.readVarIntStream(in)]; // url
                        in.read(tmp);
                        child.url = Codec.decode(tmp);
                        child.sid = PageLoader.readVarIntStream(in); // sid
                        menu.entries[j] = child;
                    }
                } else {
                    menu.entries = new ContentItem[1];
                    menu.entries[0] = top;
                }
                menus[i] = menu;
            }
        } catch (Exception e) {
            for (count = 0; menus != null && count < menus.length && menus[count] != null; count++) {
            }
        }
    }

    /**
     * Opens the given entry, or picks one from this menu when target is null.
     *
     * @param id index of the child entry; negative shows the list of children
     * @param target entry to open, may be null
     */
    final void showMenu(int id, ContentItem target) {
        // Type 1 menus always open their own entry and ignore id. A negative id shows a list of
        // the children, and the chosen entry comes back to this menu.
        if (target == null) {
            if (type == 1) {
                target = entries[0];
            } else if (id < 0) {
                final ByteText[] submenuLabels = new ByteText[childCount];
                for (int i = 0; i < childCount; ++i) {
                    submenuLabels[i] = new ByteText(entries[i + 1].title); // +1 because entry 0 is the menu itself
                }
                final OptionList menu = new OptionList(submenuLabels, Strings.get(45), 0, 148, THJava.currentTab);
                menu.context = this;
                menu.onShow();
                return;
            } else {
                target = entries[id +1]; // +1 because entry 0 is the menu itself
            }
        }
        if (target != null) {
            // The request is the xy tag, a "<SID 1 sid>" line, then the wrapped url.
            THJava.openRequest(THJava.currentTab, PageLoader.buildXyTag() + "<SID 1 " + target.sid + ">\r\n" + HttpTransfer.wrapUrl(target.url));
        }
    }

    public static void initStatics() {
        menus = null;
        count = 0;
        version = 0;
    }
}
