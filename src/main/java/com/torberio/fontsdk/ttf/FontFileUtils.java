/*
 * Handles font files on disk under FontSdkConfig.rootDir. unzip finds a downloaded font's archive
 * by the getMD5Pass value of its download URL, records the local paths on the Font, extracts the
 * ttf files through extractFonts and writes a JSON .meta file. extractFonts checks every output
 * path with isInsideDir before writing. buildFontFromFile makes a Font from a loose font file, and
 * the other helpers read, move and delete files. Paths are joined by plain concatenation, so
 * directory arguments need a trailing separator.
 */
package com.torberio.fontsdk.ttf;

import android.text.TextUtils;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkConfig;
import com.torberio.fontsdk.bean.Font;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class FontFileUtils {

    /**
     * Size in bytes of each read chunk and of the output stream buffer.
     */
    private static int bufferSize = 4096;

    /**
     * Writes only entries whose name contains "font": those also containing "font-en" go to
     * <fontName>-en.ttf, the rest to <fontName>-zh.ttf. With fontName "A", "x/font-en.ttf" becomes
     * outPath + "A-en.ttf", "font.ttf" becomes "A-zh.ttf", and "readme.txt" is skipped. Two zh
     * entries write the same file, so the later one wins. I/O failures are printed and rethrown.
     */
    private static void extractFonts(String zipFileString, String outPathString,
            String fontName) throws IOException {
        ZipInputStream inZip = null;
        BufferedOutputStream out = null;
        try {
            inZip = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFileString)));
            ZipEntry zipEntry = null;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                File file = null;
                boolean enFont = false;
                if (zipEntry.getName().contains("font")) {
                    if (zipEntry.getName().contains("font-en")) {
                        enFont = true;
                    }
                    byte[] buffer = new byte[bufferSize];
                    file = new File(outPathString + fontName + "-zh.ttf");
                    if (enFont) {
                        file = new File(outPathString + fontName + "-en.ttf");
                    }
                    // The target is built from fontName, so a name with segments such as "../"
                    // could resolve outside outPathString; that case throws before anything is
                    // written.
                    if (!isInsideDir(outPathString, file)) {
                        throw new IOException("Font file is outside of the target dir: " + fontName);
                    }
                    File folder = new File(file.getParent());
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    out = new BufferedOutputStream(new FileOutputStream(file),
                            bufferSize);

                    int len = -1;
                    while ((len = inZip.read(buffer, 0, bufferSize)) != -1) {
                        out.write(buffer, 0, len);
                    }

                    out.close();
                } else {
                    continue;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        } finally {
            FontDownloadTask.closeQuietly(inZip);
            FontDownloadTask.closeQuietly(out);
        }
    }

    /**
     * Appending "x" and taking the parent gives the directory that outPathString names: "/data/f/"
     * yields "/data/f", while "/data/f" yields "/data". The canonical base gets a trailing
     * separator so that a sibling such as "/data/fx/a.ttf" fails the prefix test.
     * "/data/f/A-zh.ttf" passes, and "/data/f/../A-zh.ttf", canonical "/data/A-zh.ttf", fails.
     * Canonical paths also resolve symbolic links.
     */
    private static boolean isInsideDir(String outPathString, File file) throws IOException {
        File base = new File(outPathString + "x").getAbsoluteFile().getParentFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Copies the archive's contents into the single file outPathString and then deletes the
     * archive. Every entry writes that same file, so with several entries only the last survives.
     * If outPathString already exists nothing is copied and the archive is simply deleted.
     */
    public static void copyZipAndDelete(String zipFileString,
            String outPathString) {
        File fileout = new File(outPathString);
        if (!fileout.exists()) {
            ZipInputStream inZip = null;
            BufferedOutputStream out = null;
            try {
                inZip = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(zipFileString)));
                ZipEntry zipEntry = null;
                while ((zipEntry = inZip.getNextEntry()) != null) {
                    byte[] buffer = new byte[bufferSize];
                    File file = new File(outPathString);
                    out = new BufferedOutputStream(new FileOutputStream(file),
                            bufferSize);
                    int len = -1;
                    while ((len = inZip.read(buffer, 0, bufferSize)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // keep the archive, and leave no incomplete copy that a later call would take as done
                fileout.delete();
                return;
            } finally {
                FontDownloadTask.closeQuietly(inZip);
                FontDownloadTask.closeQuietly(out);
            }
            
        }

        File filein = new File(zipFileString);
        if (filein.exists()) {
            filein.delete();
        }
    }

    /**
     * Returns true unless an exception escapes: a null font, which throws at getDownloadUr, or an
     * IOException from extractFonts gives false. Failures while writing the .meta file are only
     * printed, so true does not guarantee that the meta exists.
     */
    public static boolean unzip(Font font) {
        try {
            String rootDirString = FontSdkConfig.rootDir;

            String zipNameString = FontDownloadTask.getMD5Pass(font
                    .getDownloadUr());
            // The zip and meta names both come from the download URL alone, the meta one trimmed.
            String metaNameString = FontDownloadTask.getMD5Pass(font.getDownloadUr()).trim();
            String zipLocalPath = rootDirString + zipNameString + ".zip";

            if (font != null) {

                File file = new File(zipLocalPath);
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // The paths are set before extraction so the meta records them; fontLocalPath is
                // the archive, and the zh and en paths are set even when the archive holds no
                // matching entry.
                font.setFontLocalPath(zipLocalPath);
                font.setZhLocalPath(rootDirString + font.getFontName()
                        + "-zh.ttf");
                font.setEnLocalPath(rootDirString + font.getFontName()
                        + "-en.ttf");
                font.setDownloadDate(System.currentTimeMillis());

                extractFonts(zipLocalPath, rootDirString, font.getFontName());

                // write meta data into file
                String metaFile = rootDirString + metaNameString + ".meta";
                try {
                    JSONObject json = new JSONObject();

                    json.put("id", font.getFontId());
                    json.put("fontIdNo", font.getFontKey());
                    json.put("name", font.getFontName());
                    json.put("zipSize", font.getFontSize());
                    json.put("userName", font.getUserName());
                    json.put("zipUrl", font.getDownloadUr());
                    json.put("backupUrl", font.getBackUpUrl());
                    json.put("preview", font.getThumbnailUrl());
                    json.put("hot", font.isHot());
                    json.put("new", font.isNew());
                    json.put("lau", font.getLauguage());
                    json.put("dlDate", font.getDownloadDate());
                    json.put("origPath", font.getFontLocalPath());
                    json.put("zhLocalPath", font.getZhLocalPath());
                    json.put("packageName", font.getPkgName());
                    json.put("jumpType", font.getJumpType());
                    json.put("enLocalPath", font.getEnLocalPath());
                    json.put("thumbnailLocalPath",
                            font.getThumbnailLocalPath());
                    // false: the font was downloaded by the sdk, not by the font manager
                    json.put("downloadfromfontmanager", false);
                    json.put("downloadurl", font.getDownloadUr());
                    json.put("ft_sdk_support", font.getFontSdkSupport());
                    json.put("aliases", font.getAliases());// font alias array
                    json.put("preview_text_ttf", font.getPreviewTextTTFUrl());
                    BufferedWriter bw = null;

                    try {
                        bw = new BufferedWriter(
                                new FileWriter(metaFile));
                        bw.write(json.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        FontDownloadTask.closeQuietly(bw);
                    }
                } catch (JSONException ex) {

                    ex.printStackTrace();
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the file is missing, otherwise the lines joined with their breaks removed,
     * so "a\nb" reads as "ab". A read error returns the text read so far, and FileReader uses the
     * platform default charset.
     */
    public static String readFileText(String filePath) {
        BufferedReader bufferedReader = null;
        StringBuffer fileText = new StringBuffer();

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String lineTxt = null;

            while ((lineTxt = bufferedReader.readLine()) != null) {
                fileText.append(lineTxt);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }

        }

        return fileText.toString();
    }

    /**
     * Builds a Font with key "-10", the file itself as thumbnail path and its length as size. The
     * name comes from FontNameParser and falls back to the file name when it is empty or parsing
     * throws IOException. The en path is always set; the zh path only from 1,048,576 bytes up, so
     * a 2,000,000-byte file gets both and a 300,000-byte file only en.
     */
    public static Font buildFontFromFile(File file) {
        Font font = new Font();
        font.setFontKey("-10");
        FontNameParser fontNameParser = new FontNameParser();
        String path = file.getAbsolutePath();
        try {
            fontNameParser.parse(path);
            String name = fontNameParser.getFontName();
            if (TextUtils.isEmpty(name)) {
                font.setFontName(file.getName());
            } else {
                font.setFontName(name);
            }
        } catch (IOException e) {
            e.printStackTrace();
            font.setFontName(file.getName());
        }
        font.setThumbnailLocalPath(path);
        font.setFontSize(file.length());
        // 1M or more, we think it is zh font

        if (file.length() >= (1024 * 1024)) {
            font.setZhLocalPath(file.getAbsolutePath());
        }
        font.setEnLocalPath(file.getAbsolutePath());
        return font;
    }

    /**
     * File.renameTo reports failure as false rather than throwing, which can happen when the two
     * paths lie on different file systems.
     */
    public static boolean moveFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Deletes depth first, each child before its directory. A missing path counts as success, and
     * the first child that fails to delete stops the walk with false, leaving the rest in place.
     */
    public static boolean deleteRecursive(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(file.getAbsolutePath() + "/"
                        + children[i]);
                if (!success) {
                    return false;
                }
            }
        }

        return file.delete();
    }

    /**
     * Returns false for a missing file, unlike deleteFileQuietly, which counts that as success.
     */
    public static boolean deleteFile(String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            return f.delete();
        } else {
            return false;
        }
    }

    /**
     * The two parts are joined without a separator: "/a/" and "b.zip" give "/a/b.zip".
     */
    public static boolean deleteFileInDir(String dirPath, String fileName) {
        StringBuffer filePath = new StringBuffer(dirPath);
        filePath.append(fileName);
        return deleteFileQuietly(filePath.toString());
    }

    /**
     * delete file quietly.
     */
    public static boolean deleteFileQuietly(String filePath) {
        // Starts true so that a null path and a missing file both report success; only a failed
        // delete returns false.
        boolean result = true;
        if (filePath == null) {
            return result;
        }
        File fileZip = new File(filePath);
        if (fileZip.exists()) {
            result = fileZip.delete();
        }
        return result;
    }
}
