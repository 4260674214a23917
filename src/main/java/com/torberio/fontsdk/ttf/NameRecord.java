package com.torberio.fontsdk.ttf;

final class NameRecord {
    // 名称 ID
    int nameId;
    // 字符串的长度（以字节为单位）。
    int length;
    // 此字符串距作为此表中的起始点的“存储区”开头偏移的字节数。
    int stringOffset;
}
