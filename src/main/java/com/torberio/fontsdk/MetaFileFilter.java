/*
 * Accepts file names that end in .meta, case-sensitively, for the metadata scan in
 * getMetaFontList.
 */
package com.torberio.fontsdk;

import java.io.File;
import java.io.FilenameFilter;

final class MetaFileFilter implements FilenameFilter {

    MetaFileFilter(FontListManager manager) {
    }

    MetaFileFilter(FontCenter center) {
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (filename.endsWith(".meta")) {
            return true;
        } else {
            return false;
        }
    }
}
