package com.torberio.fontsdk.ttf;

final class TableRecord {
    // 4-byte 表格名称
    String name;
    // 4-byte 距离文档开头的偏移量
    int offset;
}
