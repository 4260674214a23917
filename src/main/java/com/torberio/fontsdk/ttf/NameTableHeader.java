package com.torberio.fontsdk.ttf;

/**
 * Filled by FontNameParser while it reads one font's name table.
 */
final class NameTableHeader {
    // 名称记录的数量
    int recordCount;   
    // 相对表格开头偏移的字节数，可称为“存储区偏移”。 
    int storageOffset;
}
