/*
 * Loads game data from packed files described by a head file, caches each decoded resource under
 * its resource id, and draws sprites from that cache. readHeadFile parses the head file once into
 * two tables: package entries (file name, offset, length) and resources (type, a main data entry
 * and attachment entries). queueResource collects ids; flushQueue orders their entries by file and
 * offset so each file is read forward, and hands each slice to a chain of handlers through
 * cacheResource and cacheAttachment. Caching a sprite resource fills a lookup table that
 * drawSprite and getSpriteAttribute use to find each sprite's record. init must run before any
 * flush or sprite caching, because it creates the handler chain and the sprite tables.
 */
package com.cydevan.rtool.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Resources {
    
    private static final boolean RESOURCE_DEBUG = false;
    
    private static final boolean CLEAN_SPRITE_DATA = false;
    
    // resource datas
    // package entry file datas
    private static String[] sm_hfPEFileNames;
    /**
     * Holds two ints per package entry: the offset at index 2*i and the length at 2*i+1. An offset
     * of -1 marks an entry that is a whole file. A length of 0 marks an empty entry, and a length
     * of -1 tells getBytes to read to the end of the file.
     */
    private static int[] sm_hfPEOffsets;
    
    // offset and length
    private static final int HF_PE_OFFSET = 0;
    
    private static final int HF_PE_LENGTH = 1;
    
    // resource datas
    private static short[][] sm_hfResourceEntryDatas;
    
    // resource entry datas' fields
    private static final int RESOURCE_ENTRY_TYPE = 0;
    
    // every resource must an data id
    private static final int RESOURCE_ENTRY_DATA_ID = 1;
    
    // others are attachment
    private static final int RESOURCE_ENTRY_ATT_IDS = 2;
    
    /**
     * Holds the package entry id of each resource type's shared data, read by getResourceTypeData.
     */
    private static short[] sm_hfResourceTypeDatas;
    
    
    /**
     * Parallel to sm_hfResourceTypeDatas, with one cached object per resource type.
     */
    private static Object[] sm_resourceTypeCache;
    
    // Resources handlers
    private static Resources[] sm_handlers;
    
    // cache data
    private static Object[] sm_cacheObjects;
    
    // special data
    private static String[] sm_cacheTexts;
    
    /**
     * Holds two shorts per sprite id: the resource id whose cached byte[] holds the sprite, then
     * the byte offset of the sprite's record inside that array. 1900 slots cover sprite ids 0 to
     * 949.
     */
    private static short[] sm_cacheSpriteLookupTable;
    
    // animation datas
    private static short[][][] sm_cacheAnimationComposites;
    
    private static short[][][] sm_cacheAnimationRefPoints;
    
    /**
     * Indexed by global sheet number. Each sprite resource's 8-byte header names the half-open
     * range of sheets it owns.
     */
    public static Image[] sm_cacheSpriteSheets;
    
    // sprite data's offsets
    
    public static final int SPRITE_WIDTH = 0;
    
    /**
     * These offsets index the six-value coordinate block that follows a sprite record's flags
     * byte, and getSpriteAttribute takes them as its attribute argument.
     */
    public static final int SPRITE_HEIGHT = SPRITE_WIDTH + 1;
    
    public static final int SPRITE_PIVOT_X = SPRITE_HEIGHT + 1;
    
    public static final int SPRITE_PIVOT_Y = SPRITE_PIVOT_X + 1;
    
    private static final int SPRITE_X = SPRITE_PIVOT_Y + 1;
    
    private static final int SPRITE_Y = SPRITE_X + 1;
    
    // sprite data's flags
    private static final int SPRITE_DATA_FLAGS_BIT_PRECISION = 0x04;
    
    // animation data support
    public static final boolean USE_ANIMATIONS = false;
    
    // composite data support
    public static final boolean USE_COMPOSITES = true;
    
    /**
     * Selects which of a composite record's pointers cacheResource keeps; set by setLocale.
     */
    private static int sm_currentLocale = 0;
    
    /**
     * Non-null only while cacheTexts runs its flush.
     */
    private static String sm_textCacheMark;
    
    public static String[][] sm_localeData = null;
    
    public static final int LOCALE_DATA_TEXT_COUNT = 4;
    
    /**
     * Starts with room for 10 ids and doubles when full.
     */
    private static short[] sm_resourceQueue = new short[10];
    
    private static int sm_resourceQueueLength = 0;
    
    // resource return data
    // the pointer to the beginning of this resource in the cached data
    private static final int _RES_ID = 0;
    // number of attachments
    private static final int _ATT_N = 1;
    // the package entry id of this resource
    private static final int _PE_ID = 2;
    
    // w, h, pivot x, pivot y, x, y of the sprite being drawn
    private static final short[] coordinates = new short[6];
    
    /**
     * Protected so that a subclass can override cacheResource and cacheAttachment and be passed to
     * addCustomResources.
     */
    protected Resources() {}
    
    /**
     * Makes a default instance the only handler and points the text cache at Lang.texts. It also
     * allocates 58 sheet slots and the sprite lookup table; caching a sprite resource before this
     * call would throw a NullPointerException on the table.
     */
    static void init() {
        sm_handlers = new Resources[1];
        sm_handlers[0] = new Resources();
        
        sm_cacheTexts = Lang.texts;
        
        sm_cacheSpriteSheets = new Image[58];
        
        sm_cacheSpriteLookupTable = new short[1900];
    }
    
    /**
     * Puts the new handler at index 0, so flushQueue asks it before the older ones and the default
     * handler stays last as the fallback. For example, adding A and then B gives the order B, A,
     * default.
     */
    public static void addCustomResources (Resources customResources) {
        Resources[] old = sm_handlers;
        sm_handlers = new Resources[sm_handlers.length + 1];
        System.arraycopy(old, 0, sm_handlers, 1, old.length);
        sm_handlers[0] = customResources;
    }
    
    /**
     * Runs at most once: the guard is the names array, which is set before the rest is read. After
     * an IOException the tables stay partly filled and are never read again. File layout: a short
     * entry count, then a UTF name, an int offset and an int length for each entry; a short
     * resource count, then a byte type, a byte attachment count, a short data entry and short
     * attachment entries for each resource; then a short count of type entries.
     */
    private static synchronized void readHeadFile() {
        if (sm_hfPEFileNames != null) {
            return;
        }
        
        DataInputStream dataInputStream;
        try {
            // read package entry file datas
            dataInputStream = new DataInputStream(Core.loadResource(ResourceConstants.HEAD_FILE_NAME));
            short hfPEFileCount = dataInputStream.readShort();
            
            sm_hfPEFileNames = new String[hfPEFileCount];
            // Twice the entry count, because each entry stores an offset and a length.
            sm_hfPEOffsets = new int[hfPEFileCount << 1];
            
            for (int i = 0; i < hfPEFileCount; i++) {
                sm_hfPEFileNames[i] = dataInputStream.readUTF();
                sm_hfPEOffsets[(i << 1) + HF_PE_OFFSET] = dataInputStream.readInt();
                sm_hfPEOffsets[(i << 1) + HF_PE_LENGTH] = dataInputStream.readInt();
            }
            
            // override the stored values of these entries
            sm_hfPEOffsets[269] = 8409;
            sm_hfPEOffsets[281] = 8409;
            sm_hfPEOffsets[285] = 8409;
            sm_hfPEOffsets[289] = 8409;
            
            short hfResourceEntryDataCount = dataInputStream.readShort();
            
            sm_hfResourceEntryDatas = new short[hfResourceEntryDataCount][];
            
            // Sized like the resource table, so one resource id indexes both arrays.
            sm_cacheObjects = new Object[hfResourceEntryDataCount];
            
            for (int i = 0; i < hfResourceEntryDataCount; i++) {
                // Types are signed bytes widened to short, which is how the negative type codes
                // used by the handlers (-4, -5, -6) arise.
                short resType = dataInputStream.readByte();
                short resAttachments = dataInputStream.readByte();
                // Two fixed slots (type and data entry) plus one slot for each attachment entry
                // id.
                sm_hfResourceEntryDatas[i] = new short[RESOURCE_ENTRY_ATT_IDS + resAttachments];
                sm_hfResourceEntryDatas[i][RESOURCE_ENTRY_TYPE] = resType;
                sm_hfResourceEntryDatas[i][RESOURCE_ENTRY_DATA_ID] = dataInputStream.readShort();
                for (int j = 0; j < resAttachments; j++) {
                    sm_hfResourceEntryDatas[i][RESOURCE_ENTRY_ATT_IDS + j] = dataInputStream.readShort();
                }
            }
            
            // read resource type datas
            
            short hfResourceTypeDataCount = dataInputStream.readShort();
            
            sm_hfResourceTypeDatas = new short[hfResourceTypeDataCount];
            
            sm_resourceTypeCache = new Object[sm_hfResourceTypeDatas.length];
            
            for (int i = 0; i < hfResourceTypeDataCount; i++) {
                sm_hfResourceTypeDatas[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            
        }
        catch (IOException e) {
            // the head file stays partly read
        }
        
    }
    
    /**
     * Ignores negative ids and ids already queued; the duplicate check is a linear scan. The 11th
     * distinct id grows the array from 10 to 20.
     */
    public static synchronized void queueResource (int resourceID) {
        if (resourceID < 0) {
            return;
        }
        
        for (int i = 0; i < sm_resourceQueueLength; i++) {
            if (sm_resourceQueue[i] == resourceID) { return; }
        }
        
        if (sm_resourceQueueLength == sm_resourceQueue.length) {
            short[] temp = new short[sm_resourceQueue.length * 2];
            System.arraycopy(sm_resourceQueue, 0, temp, 0, sm_resourceQueue.length);
            sm_resourceQueue = temp;
        }
        
        sm_resourceQueue[sm_resourceQueueLength] = (short) resourceID;
        sm_resourceQueueLength++;
    }
    
    /**
     * Works in two phases. First it builds a list of int[3] items (resource id, attachment index
     * or -1 for the main data, package entry id) for every queued resource that is not yet cached,
     * ordered so that reads go forward within each file. Then it walks the list and caches each
     * item. The queue is emptied at the end even if reading failed, so failed ids must be queued
     * again.
     */
    public static synchronized void flushQueue() {
        Vector tempvec = new Vector();
        readHeadFile();
        
        int prevStartPos = 0;
        
        // create the ordered resources data array
        for (int q = 0; q < sm_resourceQueueLength; q++) {
            short resID = sm_resourceQueue[q];
            
            // only if it is not already in the cache
            if (sm_cacheObjects[resID] == null) {
                // j = -1 stands for the resource's main data entry; j >= 0 is attachment j.
                for (int j = -1; j < sm_hfResourceEntryDatas[resID].length - RESOURCE_ENTRY_ATT_IDS; j++) {
                    
                    // every resource has a data id
                    short peIdx = (j == -1) ? sm_hfResourceEntryDatas[resID][RESOURCE_ENTRY_DATA_ID]
                            : sm_hfResourceEntryDatas[resID][RESOURCE_ENTRY_ATT_IDS + j];
                            
                    // find a free slot to insert to
                    int k = tempvec.size();
                    // An entry goes in front of the first same-file item with a larger offset, or
                    // right after the last same-file item in a run. If neither applies, it is
                    // appended at the end.
                    for (int i = prevStartPos; i < tempvec.size(); i++) {
                        int[] temparr = (int[]) tempvec.elementAt(i);
                        // the resource in this slot shares the same data file, check the position within the file
                        boolean sameFile = sm_hfPEFileNames[peIdx].equals(sm_hfPEFileNames[temparr[_PE_ID]]);
                        boolean lastInFile = (i == tempvec.size() - 1)
                                || !sm_hfPEFileNames[peIdx].equals(sm_hfPEFileNames[((int[]) tempvec.elementAt(i + 1))[_PE_ID]]);
                        if (sameFile && (sm_hfPEOffsets[(peIdx << 1) + HF_PE_OFFSET] < sm_hfPEOffsets[(temparr[_PE_ID] << 1) + HF_PE_OFFSET])) {
                            // in front of this pe file
                            k = i;
                            break;
                        }
                        else if (sameFile && lastInFile) {
                            // behind this pe file
                            k = i + 1;
                            break;
                        }
                    }
                    // Later searches start just after the main entry just placed. A resource's
                    // attachments therefore always follow its main data, which sprite attachments
                    // need because they read the main data's header. Example: main data at file F
                    // offset 200 goes to slot 0, and an attachment at F offset 50 is appended
                    // after it, at slot 1.
                    if (j == -1) {
                        prevStartPos = k + 1;
                    }
                    
                    // insert to correct location
                    int[] temparr = new int[3];
                    temparr[_RES_ID] = resID;
                    temparr[_ATT_N] = j;
                    temparr[_PE_ID] = peIdx;
                    tempvec.insertElementAt(temparr, k);
                }
            }
        }
        
        // now, when all is set, cache the items in the order of the sorted list
        int q = 0;
        try {
            DataInputStream[] res = new DataInputStream[1];
            String prevFileName = null;
            int prevFilePoint = 0;
            int resData;
            // Whenever the stream is reused, prevFilePoint is where the previous item ended. For
            // example, an item at offset 100 with length 40 leaves 140, and a following item in
            // the same file at 160 skips 20 bytes.
            for (int w = 0; w < tempvec.size(); w++) {
                int[] temparr = (int[]) tempvec.elementAt(w);
                resData = temparr[_RES_ID];
                short peIdx = (short) temparr[_PE_ID];
                String fileName = sm_hfPEFileNames[peIdx];
                int filePoint = sm_hfPEOffsets[(peIdx << 1) + HF_PE_OFFSET];
                int dataLen = sm_hfPEOffsets[(peIdx << 1) + HF_PE_LENGTH];
                // if the entry is a whole file, the filepoint is -1
                // a new datastream is opened only if the file changes or the point goes backwards
                // within the same file, otherwise the bytes in between are skipped
                if ((res[0] == null) || !fileName.equals(prevFileName) || (prevFilePoint > filePoint)) {
                    // create data input stream for the file
                    if (res[0] != null) {
                        // Reached for a new file, a backward offset (as in the offset 200 then 50
                        // case), or any whole-file entry, because -1 is below every previous end.
                        res[0].close();
                        res[0] = null;
                    }
                    // use a data entry of a large resource
                    if (filePoint != -1) {
                        // don't open empty entries
                        if (dataLen != 0) {
                            // openPackageEntry positions the new stream at the entry's offset.
                            res[0] = openPackageEntry(peIdx);
                        }
                    }
                }
                else if (filePoint != -1) {
                    // the files are the same
                    skipBytes(res[0], filePoint - prevFilePoint);
                }
                
                // Stays false when no handler takes the item; the item's bytes are then skipped so
                // the stream stays aligned with prevFilePoint.
                boolean cached = false;
                
                if (temparr[_ATT_N] == -1) {
                    // the resource
                    
                    if (filePoint == -1) {
                        // the entry is NOT in a package entries file
                        res[0] = new DataInputStream(Core.loadResource(fileName));
                    }
                    
                    // Asks the handlers in order and keeps the first non-null result. The default
                    // handler returns non-null for every type, so it ends the search unless it
                    // throws. An empty entry is passed a null stream.
                    for (int i = 0; i < sm_handlers.length; i++) {
                        sm_cacheObjects[resData] = sm_handlers[i].cacheResource(dataLen == 0 ? null : res[0], dataLen,
                                sm_hfResourceEntryDatas[resData][RESOURCE_ENTRY_TYPE], resData);
                        if (sm_cacheObjects[resData] != null) {
                            cached = true;
                            break;
                        }
                    }
                }
                else {
                    // attachments are cached only for non-empty entries
                    if (dataLen != 0) {
                        for (int i = 0; i < sm_handlers.length; i++) {
                            // A file name is passed only when the length is -1, which lets a
                            // handler load the whole file itself instead of reading a stream.
                            cached = sm_handlers[i].cacheAttachment(res[0], (dataLen == -1 ? fileName : null), dataLen,
                                    sm_hfResourceEntryDatas[resData][RESOURCE_ENTRY_TYPE], resData, temparr[_ATT_N]);
                            if (cached) {
                                break;
                            }
                        }
                    }
                }
                if (!cached) {
                    if (filePoint != -1) {
                        skipBytes(res[0], dataLen);
                    }
                }
                if (res[0] != null) {
                    prevFileName = fileName;
                    // Assumes the handler consumed exactly dataLen bytes.
                    prevFilePoint = filePoint + dataLen;
                }
            }
            if (res[0] != null) {
                res[0].close();
            }
        }
        catch (IOException e) {
            // the remaining resources stay uncached
        }
        sm_resourceQueueLength = 0;
        
    }
    
    /**
     * Default handler for a resource's main data. Sprite records are copied into a byte[] with an
     * 8-byte header; composites return their position and sprite id; audio returns a placeholder
     * object, since its bytes come as an attachment; every other type returns the raw bytes.
     */
    protected Object cacheResource (DataInputStream resstream, int resstream_len, int resType, int resData) throws IOException {
        switch (resType) {
        
            // audio
            case -6: {
                return new Object();
            }
            
            // composite
            case -5: {
                short pos, spriteID;
                
                byte delayCount = resstream.readByte();
                
                spriteID = resstream.readShort();
                pos = resstream.readShort();
                
                int delayPointer = 0, animPointer = 0, animSize = 0;
                
                // Reads all delayCount + 1 pointers so the stream advances past them.
                for (int i = 0; i < delayCount + 1; i++) {
                    if (i == sm_currentLocale) {
                        animPointer = resstream.readInt();
                    }
                    else {
                        int p = resstream.readInt();
                        if (i == sm_currentLocale + 1) {
                            animSize = p - animPointer;
                        }
                    }
                }
                
                // The first short read after the count byte is the sprite id and the second is the
                // position, but the array puts the position first.
                return new short[] { pos, spriteID };
            }
            
            // sprites
            case -4: {
                byte sheetCount = resstream.readByte();
                int firstSheet, spriteCount, spriteDataSize, pointCount, spriteSheetSpritePoint;
                
                short spriteID;
                
                firstSheet = resstream.readShort();
                spriteCount = resstream.readShort();
                spriteDataSize = resstream.readShort();
                pointCount = resstream.readShort();
                spriteSheetSpritePoint = resstream.readShort();
                
                // Output layout: four big-endian shorts (first sheet, end sheet, first point, end
                // point) followed by the raw sprite data. For example, firstSheet 12 and
                // sheetCount 3 store 12 and 15, so the resource owns sheets 12 to 14.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8 + spriteDataSize);
                DataOutputStream dos = new DataOutputStream(baos);
                
                // sprite sheet range, then the sprite point range
                dos.writeShort(firstSheet);
                dos.writeShort(firstSheet + sheetCount);
                dos.writeShort(spriteSheetSpritePoint);
                dos.writeShort(spriteSheetSpritePoint + pointCount);
                
                for (int i = 0; i < spriteCount; i++) {
                    spriteID = resstream.readShort();
                    
                    // set the mapping to this data id, the offset is behind the 8 byte header
                    sm_cacheSpriteLookupTable[spriteID << 1] = (short) resData;
                    // Adding 8 turns an offset within the raw data into an offset within the
                    // cached array; a stored offset of 30 becomes 38.
                    sm_cacheSpriteLookupTable[(spriteID << 1) + 1] = (short) (resstream.readShort() + 8);
                }
                
                for (int i = 0; i < spriteDataSize; i++) {
                    dos.writeByte(resstream.readByte());
                }
                
                return baos.toByteArray();
            }
            
            default: { return getBytes(resstream, resstream_len); }
        
        }
    }
    
    /**
     * Sprite attachment att becomes sheet firstSheet + att, read from the main data's header; that
     * is why flushQueue places the main data first. Audio attachments go to Device.cacheMusic. Any
     * other type returns false, and flushQueue then skips the item's bytes.
     */
    protected boolean cacheAttachment (DataInputStream dataStream, String fileName, int dataLen, int resType, int resData, int att) throws IOException {
        switch (resType) {
        
            // sprites
            case -4: {
                int sheet = getShort((byte[]) getResource(resData), 0);
                
                sheet += att;
                
                if (dataStream != null) {
                    byte[] spritesheet = getBytes(dataStream, dataLen);
                    sm_cacheSpriteSheets[sheet] = Image.createImage(spritesheet, 0, spritesheet.length);
                }
                else {
                    // A null stream here means the entry is a whole file that was not opened, so
                    // the image is loaded by path.
                    sm_cacheSpriteSheets[sheet] = Core.loadImage("/" + fileName);
                }
                return true;
            }
            
            // audio
            case -6: {
                if (dataStream != null) {
                    Device.cacheMusic(getBytes(dataStream, dataLen), resData, null);
                }
                else {
                    Device.cacheMusic(null, resData, "/" + fileName);
                }
                
                return true;
            }
            
            default: { return false; }
        
        }
    }
    
    /**
     * Flushes the whole queue, so any ids queued earlier are loaded too. Returns null if loading
     * failed.
     */
    public static synchronized Object cacheResource (int resourceID) {
        if (resourceID < 0) {
            return null;
        }
        queueResource(resourceID);
        flushQueue();
        return sm_cacheObjects[resourceID];
    }
    
    /**
     * Releasing a sprite resource clears its sheets in [first, end); with header values 12 and 15
     * that is sheets 12, 13 and 14. The sprite lookup table still points at this resource id, so
     * its sprites can only be drawn again after it is cached again.
     */
    public static synchronized void releaseResource (int resourceID) {
        if (resourceID < 0) {
            return;
        }
        if (sm_cacheObjects == null) {
            return;
        }
        if (sm_cacheObjects[resourceID] == null) {
            return;
        }
        
        switch (sm_hfResourceEntryDatas[resourceID][RESOURCE_ENTRY_TYPE]) {
        
            // audio
            case -6: {
                Device.releaseCache(resourceID);
                break;
            }
            
            // sprites
            case -4: {
                byte[] data = (byte[]) sm_cacheObjects[resourceID];
                
                int endSheet = getShort(data, 2);
                
                for (int i = getShort(data, 0); i < endSheet; i++) {
                    sm_cacheSpriteSheets[i] = null;
                }
                break;
            }
            
            // composite
            case -5: {
                break;
            }
            
            default: {
                break;
            }
        
        }
        
        sm_cacheObjects[resourceID] = null;
        System.gc();
    }
    
    /**
     * Negative types return null; otherwise the head file is read if needed and the cached slot
     * for the type is returned.
     */
    private static synchronized Object getResourceTypeData (int resType) {
        if (resType < 0) {
            return null;
        }
        readHeadFile();
        
        if (sm_resourceTypeCache[resType] != null) {
            return sm_resourceTypeCache[resType];
        }
        
        DataInputStream dataStream;
        
        int packEntryID = sm_hfResourceTypeDatas[resType];
        
        try {
            dataStream = openPackageEntry(packEntryID);
            
            switch (resType) {
            }
        }
        catch (IOException e) {
            // the type data stays uncached
        }
        
        return sm_resourceTypeCache[resType];
    }
    
    public static synchronized void cacheResourceGroup (int resType) {
    }
    
    public static synchronized void releaseResourceGroup (int resourceID) {
    }
    
    /**
     * Returns null until the head file has been read.
     */
    public static synchronized Object getResource (int resourceID) {
        if (resourceID < 0) {
            return null;
        }
        return sm_cacheObjects != null ? sm_cacheObjects[resourceID] : null;
    }
    
    /**
     * Writes the slot directly, so the head file must already be read.
     */
    public static void setResource (int resourceID, Object resource) {
        if (resourceID < 0) {
            return;
        }
        sm_cacheObjects[resourceID] = resource;
    }
    
    public static void drawSprite (int x, int y, int spriteID, Graphics g) {
        drawSprite(x, y, spriteID, g, false);
    }
    
    /**
     * A record starts with a flags byte: the low two bits give the kind, and bit 0x04 makes every
     * value two big-endian bytes instead of one signed byte. Kind 0 is a single image and kind 1
     * is a list of child sprites; kinds 2 and 3 draw nothing. The resource that holds the sprite
     * must be cached.
     */
    public static void drawSprite (int x, int y, int spriteID, Graphics g, boolean letterbox) {
        int ptr = sm_cacheSpriteLookupTable[(spriteID << 1) + 1];
        
        byte[] stream = (byte[]) sm_cacheObjects[sm_cacheSpriteLookupTable[spriteID << 1]];
        
        byte flags = stream[ptr++];
        
        int spriteType = flags & 0x03;
        // data unit size, in bytes
        int bw = (flags & SPRITE_DATA_FLAGS_BIT_PRECISION) != 0 ? 2 : 1;
        
        switch (spriteType) {
            case 0: {
                
                if (bw == 2) {
                    for (int ms = 0; ms < 6; ms++) {
                        coordinates[ms] = (short) ((stream[ptr] << 8) | (stream[ptr + 1] & 0xFF));
                        ptr += 2;
                    }
                }
                else {
                    for (int ms = 0; ms < 6; ms++) {
                        coordinates[ms] = stream[ptr++];
                    }
                }
                
                // The sheet index is always two bytes, whatever the precision flag says.
                Image img = sm_cacheSpriteSheets[(short) ((stream[ptr] << 8) | (stream[ptr + 1] & 0xFF))];
                ptr += 2;
                
                // The sprite's top-left corner on screen is the draw point minus the pivot.
                int sx = x - coordinates[SPRITE_PIVOT_X];
                int sy = y - coordinates[SPRITE_PIVOT_Y];
                
                // keep original
                int orix = sx;
                int oriy = sy;
                
                // actual clip without margins
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                
                int csx = coordinates[SPRITE_WIDTH];
                int csy = coordinates[SPRITE_HEIGHT];
                
                // Intersects the sprite rectangle with the current clip. With a clip starting at x
                // 0, a sprite starting at -10 with width 20 becomes width 10 starting at 0.
                if (sx < cx) {
                    csx -= cx - sx;
                    sx = cx;
                }
                if (sy < cy) {
                    csy -= cy - sy;
                    sy = cy;
                }
                if (sx + csx > cw + cx) {
                    csx = cw + cx - sx;
                }
                if (sy + csy > ch + cy) {
                    csy = ch + cy - sy;
                }
                
                // Letterbox mode draws the whole sheet centred on the canvas and ignores the
                // sprite rectangle.
                if (letterbox) {
                    int x2 = 0, y2 = 0;
                    
                    int w = Core.sm_rCanvas.getWidth();
                    int h = Core.sm_rCanvas.getHeight();
                    
                    x2 = (w - img.getWidth()) >> 1;
                    y2 = (h - img.getHeight()) >> 1;
                    
                    g.drawImage(img, x2, y2, 0);
                    
                }
                else {
                    if (csx > 0 && csy > 0) {
                        g.setClip(sx, sy, csx, csy);
                        // Draws the whole sheet, shifted so that the sprite's position in the
                        // sheet lands on the clipped rectangle, with anchor 20 (TOP | LEFT).
                        // Example: x 50, pivot 5 and sheet x 30 give sx 45, so the sheet is drawn
                        // at 15. The clip is then restored.
                        g.drawImage(img, orix - coordinates[SPRITE_X], oriy - coordinates[SPRITE_Y], 20);
                        g.setClip(cx, cy, cw, ch);
                    }
                }
                
                break;
            }
            
            case 1: {
                // Skips four values, then reads the child count, which is always two bytes.
                int ptr2 = ptr + bw * 4;
                short cc = (short) ((stream[ptr2] << 8) | (stream[ptr2 + 1] & 0xFF));
                ptr2 += 2;
                
                if (bw == 2) {
                    for (int ms = 0; ms < cc; ms++) {
                        // Each child is drawn recursively at an offset from this sprite's draw
                        // point, never letterboxed.
                        drawSprite(
                                x + (short) ((stream[ptr2] << 8) | (stream[ptr2 + 1] & 0xFF)),
                                y + (short) ((stream[ptr2 + 2] << 8) | (stream[ptr2 + 3] & 0xFF)),
                                ((short) ((stream[ptr2 + 4] << 8) | (stream[ptr2 + 5] & 0xFF))),
                                g);
                        ptr2 += 6;
                    }
                }
                else {
                    // In one-byte mode the offsets and the child id are signed bytes, so offsets
                    // range from -128 to 127 and child ids above 127 cannot be referenced.
                    for (int ms = 0; ms < cc; ms++) {
                        drawSprite(
                                x + stream[ptr2++],
                                y + stream[ptr2++],
                                stream[ptr2++],
                                g);
                    }
                }
                break;
            }
            case 2: {
                break;
            }
            default: { break; }
        }
    }
    
    public static void drawAnimationFrame (int x, int y, int animationID, int frameNumber, Graphics g) {
    }
    
    /**
     * Animations are not in use, so there are no reference points.
     * 
     * @return always null
     */
    
    public static short[] getFrameRefPoints (int animationID, int frameNumber) {
        return null;
    }
    
    /**
     * Animations are not in use, so there are no frames.
     * 
     * @return always 0
     */
    
    public static int getAnimationLength (int animationID) {
        return 0;
    }
    
    /**
     * Reads value number attribute from the block after the flags byte. With two-byte data,
     * SPRITE_PIVOT_X (2) reads bytes 4 and 5 after the flags.
     */
    public static int getSpriteAttribute (int spriteID, int attribute) {
        
        byte[] stream = (byte[]) (sm_cacheObjects[sm_cacheSpriteLookupTable[spriteID << 1]]);
        int ptr = sm_cacheSpriteLookupTable[(spriteID << 1) + 1];
        
        byte flags = stream[ptr++];
        
        // bit depth of the sprite data pieces
        
        int bw = (flags & SPRITE_DATA_FLAGS_BIT_PRECISION) != 0 ? 2 : 1;
        if (bw == 2) {
            ptr += (attribute << 1);
            return (short) ((stream[ptr] << 8) | (stream[ptr + 1] & 0xFF));
        }
        else {
            ptr += attribute;
            return stream[ptr];
        }
    }
    
    /**
     * The mark is set only while this flush runs.
     */
    public static void cacheTexts (int textID, String searchScreen) {
        setTextsCacheMark(searchScreen);
        
        queueResource(textID);
        flushQueue();
        setTextsCacheMark(null);
    }
    
    public static void setTextsCacheMark (String mark) {
        sm_textCacheMark = mark;
    }
    
    public static void setLocale (int l) {
        sm_currentLocale = l;
    }
    
    public static String getText (int textID) {
        return sm_cacheTexts[textID];
    }
    
    /**
     * Each '%' consumes the character after it as a one-based argument number, since 49 is '1'.
     * For example, "Score %1 of %2" with {"5", "9"} gives "Score 5 of 9". A '%' at the very end
     * throws StringIndexOutOfBoundsException.
     */
    public static String getText (int textID, String[] arguments) {
        
        String baseText = getText(textID);
        
        StringBuffer formattedText = new StringBuffer(baseText.length());
        
        int copyStart = 0;
        int insert = baseText.indexOf('%', copyStart);
        
        while (insert != -1) {
            formattedText.append(baseText.substring(copyStart, insert));
            formattedText.append(arguments[baseText.charAt(insert + 1) - 49]);
            copyStart = insert + 2;
            insert = baseText.indexOf('%', copyStart);
        }
        formattedText.append(baseText.substring(copyStart));
        return formattedText.toString();
    }
    
    // shared
    private static final short getShort (byte[] data, int point) {
        return (short) ((data[point] << 8) | (data[point + 1] & 0xFF));
    }
    
    /**
     * Returns null for an empty entry. Otherwise it opens the entry's whole file and skips to the
     * offset, unless the offset is -1.
     */
    private static DataInputStream openPackageEntry (int packageEntryID) throws IOException {
        
        if (sm_hfPEOffsets[(packageEntryID << 1) + HF_PE_LENGTH] != 0) {
            // not empty or from a big file
            InputStream fis = Core.loadResource(sm_hfPEFileNames[packageEntryID]);
            DataInputStream res = new DataInputStream(fis);
            
            if (sm_hfPEOffsets[(packageEntryID << 1) + HF_PE_OFFSET] != -1) {
                skipBytes(res, sm_hfPEOffsets[(packageEntryID << 1) + HF_PE_OFFSET]);
            }
            return res;
        }
        return null;
    }
    
    /**
     * Repeats because DataInputStream.skipBytes may skip fewer bytes than asked; an n of zero or
     * less does nothing.
     */
    private static void skipBytes (DataInputStream dis, int n) throws IOException {
        int point = 0;
        while (point < n) {
            point += dis.skipBytes(n - point);
        }
    }
    
    /**
     * Gets bytes from the file
     * <BR>NOTE: if length is -1, the whole file is read
     * 
     * @return byte[]
     */
    
    public static final byte[] getBytes (InputStream dis, int bytes2read) throws IOException {
        
        byte[] stream;
        
        // A fixed length fills the array exactly by repeated reads; -1 reads to end of stream in
        // 1024-byte chunks.
        if (bytes2read != -1) {
            stream = new byte[bytes2read];
            int point = 0;
            
            while (point < stream.length) {
                point += dis.read(stream, point, stream.length - point);
            }
        }
        else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            stream = new byte[1024];
            int count;
            while ((count = dis.read(stream)) >= 0) {
                out.write(stream, 0, count);
            }
            stream = out.toByteArray();
            
        }
        return stream;
    }
    
    /**
     * reads a text line in textfile
     * 
     * @return String
     */
    public static String readLine (InputStream input) throws IOException {
        // Reads up to '\n' and drops every '\r'. It returns "" for an empty line, null when the
        // stream is already at its end, and "x" if any exception occurs. A last line without a
        // newline is returned normally.
        try {
            String s;
            ByteArrayOutputStream output;
            int temp;
            
            output = new ByteArrayOutputStream();
            temp = 0;
            while ((temp = input.read()) != -1 && temp != '\n') {
                if (temp != '\r') {
                    output.write(temp);
                }
            }
            output.close();
            byte[] outb = output.toByteArray();
            if (outb.length > 0) {
                s = convertFromUTF8(outb);
            }
            else {
                if (temp != -1) {
                    // empty line
                    s = "";
                }
                else {
                    s = null;
                }
            }
            
            return s;
        }
        catch (Exception e) {
            return "x";
        }
    }
    
    public static String convertFromUTF8 (byte[] outb) {
        if (outb == null)
            return null;
        try {
            int outl = outb.length;
            // readUTF expects a two-byte big-endian length first; 3 bytes get the prefix 0x00
            // 0x03. Lengths above 65535 do not fit in those two bytes. Decoding follows
            // DataInputStream's modified UTF-8 rules, and any failure returns null.
            byte[] summary = new byte[outl + 2]; // make room for length bytes
            summary[0] = (byte) (outl >>> 8);
            summary[1] = (byte) (outl);
            System.arraycopy(outb, 0, summary, 2, outl);
            ByteArrayInputStream in = new ByteArrayInputStream(summary);
            DataInputStream dis = new DataInputStream(in);
            return dis.readUTF();
        }
        catch (Exception e) {
            return null;
        }
    }
}
