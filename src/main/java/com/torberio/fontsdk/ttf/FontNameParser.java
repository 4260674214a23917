/*
 * Reads the name table of a TrueType font file and gives back a display name. parse clears earlier
 * results and opens the file read-only. It walks the table directory to the "name" entry, then
 * decodes every name record into a map keyed by name ID. getFontName reads that map after parse,
 * preferring the full name (ID 4) over the family name (ID 1), and returns null if neither was
 * found.
 */
package com.torberio.fontsdk.ttf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取 TrueType 字体文件 name 表中的名称记录。
 */
public final class FontNameParser {
    private static int familyNameId = 0x01;
    private static int fullNameId = 0x04;

    private Map names = new HashMap();

    public final String getFontName(){
        if (names.containsKey(fullNameId)){
            return (String)names.get(fullNameId);
        }else if (names.containsKey(familyNameId)){
            return (String)names.get(familyNameId);
        }
        return null;
    }
    
    public final void parse(String fontFile) throws IOException {
        names.clear();
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fontFile, "r");
            readNameTable(file);
        } finally {
            try {
                file.close();
            } catch (Exception e) {
            }
        }
    }

    private void readNameTable(RandomAccessFile file) throws IOException {

        short majorVersion = file.readShort();
        short minorVersion = file.readShort();
        short numberOfTables = file.readShort();

        // Only files that start with sfnt version 1.0 (0x00010000) are read. Any other header
        // leaves the map empty.
        if (majorVersion!=0x01||minorVersion!=0x00){
            return;
        }
        // 表目录从第 12 字节开始
        file.seek(0x0c);


        boolean nameTable = false;
        byte[] tableNameBytes = new byte[4];
        byte[] stringBytes;
        TableRecord tableRecord = new TableRecord();
        for (int i = 0; i < numberOfTables; i++) {
            // Each directory entry is 16 bytes: tag, checksum, offset and length. Only the tag and
            // offset are kept.
            file.read(tableNameBytes);
            tableRecord.name = new String(tableNameBytes);
            file.readInt();
            tableRecord.offset = file.readInt();
            file.readInt();

            if ("name".equalsIgnoreCase(tableRecord.name)) {
                nameTable = true;
                break;
            }
            if (tableRecord.name==null||tableRecord.name.length()==0){
                return;
            }
        }
        
        if (!nameTable) {
            return;
        }
        file.seek(tableRecord.offset);

        NameTableHeader header = new NameTableHeader();
        NameRecord record = new NameRecord();
        // Skips the format field. The count and storage offset are read unsigned, so values above
        // 32767 stay positive.
        file.readShort();
        header.recordCount = file.readUnsignedShort();
        header.storageOffset = file.readUnsignedShort();
        for (int i = 0; i < header.recordCount; i++) {
            int platformId = file.readShort();
            file.readShort();
            file.readShort();
            record.nameId = file.readShort();
            record.length = file.readUnsignedShort();
            record.stringOffset = file.readUnsignedShort();

            long fp = file.getFilePointer();
            stringBytes = new byte[record.length];
            // The string sits at table offset + storage offset + string offset, e.g. 0x100 + 0x60
            // + 0x10 = 0x170. The saved pointer is restored afterwards so the next 12-byte record
            // can be read.
            file.seek(tableRecord.offset + record.stringOffset + header.storageOffset);
            file.read(stringBytes);
            // Macintosh records (platform 1) hold 8-bit Roman text; Unicode and Windows ones UTF-16
            String recordName = new String(stringBytes, Charset.forName(platformId == 1 ? "ISO-8859-1" : "UTF-16"));
            // Records that share a name ID overwrite each other, so the last platform or language
            // entry read wins.
            names.put(record.nameId, recordName);
            file.seek(fp);
        }
    }

    @Override
    public String toString() {
        return names.toString();
    }

}
