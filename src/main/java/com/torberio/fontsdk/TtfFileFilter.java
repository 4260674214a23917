/*
 * Accepts only names ending in lowercase .ttf, so the custom-font scan skips a file named
 * FONT.TTF.
 */
package com.torberio.fontsdk;

import java.io.File;
import java.io.FilenameFilter;

final class TtfFileFilter implements FilenameFilter {

    TtfFileFilter(FontListManager manager) {
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (filename.endsWith(".ttf")) {
            return true;
        }
        return false;
    }
}
