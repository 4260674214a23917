/*
 * Builds request addresses for the font service and hands each one to a loader, downloads and
 * launches the companion font-manager package, and scans local directories for fonts that are
 * already present. Each query method only composes an address from FontCenter.APP_APPKEY and its
 * arguments. The loader makes the request and reports through the IHttpCallBack, so results come
 * back through the callback and not as a return value. The font-list queries share
 * requestFontList, while the category queries build a CategoryLoader themselves. The local scans
 * depend on the filename filters and on the FontSdkConfig directories. Custom directories must be
 * registered with addCustomFontPath before getCustomLocalFonts can find anything.
 */
package com.torberio.fontsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.FileDownloadCallBack;
import com.torberio.fontsdk.callback.IHttpCallBack;
import com.torberio.fontsdk.download.DownloadManager;
import com.torberio.fontsdk.loader.CategoryLoader;
import com.torberio.fontsdk.loader.FontListLoader;
import com.torberio.fontsdk.ttf.FontFileUtils;
import com.torberio.fontsdk.ttf.PackageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Font的下载和拉取服务
 */
public final class FontListManager {

    /**
     * Supplies the Application that every loader and the download manager use, and the parameter
     * whose back text is passed to the font manager.
     */
    private FontCenter fontCenter;

    public FontListManager(FontCenter fontCenter) {
        this.fontCenter = fontCenter;
    }

    /**
     * The includeAll flag is passed to FontListLoader unchanged: getHotFontList and
     * getNewestFontList pass true, while getCateFontListFromServer and getNewestFontListFromServer
     * pass false.
     */
    private void requestFontList(IHttpCallBack iHttpCallBack,
                                 final String urlString, boolean includeAll) {
        FontListLoader loader = new FontListLoader(fontCenter.getApplication(), urlString, includeAll);
        loader.setHttpCallBack(iHttpCallBack);
        loader.request();
    }

    /**
     * 查询分类字体列表
     */
    public final void getCateFontListFromServer(IHttpCallBack callback, String category) {
        // The category is appended as-is with no URL encoding, so it must already be a valid query
        // value.
        String urlString = "http://cdn5.fontservice.example/cdndata/sdkapi/categoryFont?app_key="
                + FontCenter.APP_APPKEY + "&&cate_id="
                + category;
        requestFontList(callback, urlString, false);
    }

    /**
     * 查询字体的分类列表
     */
    public final void getCateListByLanguage(IHttpCallBack callback, String country) {
        // The country fills the second %s and the type is fixed to zip; getAllFontListByLanguage
        // formats the same address.
        final String urlString = String.format(
                "http://cdn5.fontservice.example/cdndata/sdkapi/appAllFont?app_key=%s"
                        + "&country=%s" + "&type=%s", FontCenter.APP_APPKEY,
                country, "zip");
        CategoryLoader loader = new CategoryLoader(fontCenter.getApplication(), urlString);
        loader.setHttpCallBack(callback);
        loader.request();
    }

    /**
     * 查询所有的字体的列表。
     */
    public final void getAllFontListByLanguage(IHttpCallBack callback, String country) {
        final String urlString = String.format(
                "http://cdn5.fontservice.example/cdndata/sdkapi/appAllFont?app_key=%s"
                        + "&country=%s" + "&type=%s", FontCenter.APP_APPKEY,
                country, "zip");
        CategoryLoader loader = new CategoryLoader(fontCenter.getApplication(), urlString);
        // Turning on distinct mode is the only difference from getCateListByLanguage.
        loader.enableDistinct(true);
        loader.setHttpCallBack(callback);
        loader.request();
    }

    /**
     * 查询字体的分类列表
     */
    public final void getCateListFromServer(IHttpCallBack callback, String country) {
        // The country is concatenated without encoding.
        String urlString = "http://cdn5.fontservice.example/cdndata/sdkapi/appcategory?app_key="
                + FontCenter.APP_APPKEY + "&country=" + country;
        CategoryLoader loader = new CategoryLoader(fontCenter.getApplication(), urlString);
        loader.setHttpCallBack(callback);
        loader.request();
    }

    /**
     * 服务端获取最新的字体。
     */
    public final void getNewestFontListFromServer(IHttpCallBack callback) {
        // This is the same address as getNewestFontList, but with includeAll set to false.
        String urlString = "http://cdn6.fontservice.example/cdndata/sdkfontlist/sdkfontlist?channel_mark="
                + FontCenter.APP_APPKEY
                + "&type="
                + "new";
        requestFontList(callback, urlString, false);
    }

    /**
     * 使用/sdkfontlist
     */
    public final void getHotFontList(IHttpCallBack callback) {
        String urlString = "http://cdn6.fontservice.example/cdndata/sdkfontlist/sdkfontlist?channel_mark="
                + FontCenter.APP_APPKEY
                + "&type="
                + "hot";
        requestFontList(callback, urlString, true);
    }

    /**
     * 使用/sdkfontlist网络地址
     */
    public final void getNewestFontList(IHttpCallBack callback) {
        String urlString = "http://cdn6.fontservice.example/cdndata/sdkfontlist/sdkfontlist?channel_mark="
                + FontCenter.APP_APPKEY
                + "&type="
                + "new";
        requestFontList(callback, urlString, true);
    }

    /**
     * 下载字体mananger
     */
    public final void downloadFontmanager(final FileDownloadCallBack downloadCallbackFontManager) {
        final String downloadUrl = "https://upaicdn.fontservice.example/newwfs/support/FontManager_sdk.apk";
        // The APK is saved under FontSdkConfig.appDir as FontManager.apk, and the shared
        // DownloadManager reports progress to the given callback.
        final String name = FontSdkConfig.appDir + "FontManager.apk";
        DownloadManager.getInstance(fontCenter.getApplication())
                .download(downloadUrl, name, downloadCallbackFontManager);
    }

    /**
     * 检查Fontmanager
     *
     * @return 0: 已安装且版本号大于104, 1: 已安装但版本号不大于104, 2: 未安装
     */
    public final int checkFontManager() {
        // A version code of 105 yields 0, a version code of 104 yields 1, and a package that is
        // not installed yields 2.
        if (PackageUtils.isPackageInstalled(fontCenter.getApplication(), "com.torberio.font")
                && PackageUtils.getVersionCode(fontCenter.getApplication(), "com.torberio.font") > 104) {
            return 0;
        } else if (PackageUtils.isPackageInstalled(fontCenter.getApplication(), "com.torberio.font")
                && PackageUtils.getVersionCode(fontCenter.getApplication(), "com.torberio.font") <= 104) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * 启动FontManager下载字体，仅在FontManager已经安装且版本号大于104时执行
     */
    public final void startFontManagerDownload(String fontId, Activity activity) {
        // A null argument fails at once with IllegalStateException instead of returning quietly.
        if (activity == null || fontId == null) {
            throw new IllegalStateException(
                    "fontid or activity is null");
        }
        // This uses the same threshold as a result of 0 from checkFontManager. Below it the method
        // does nothing and tells the caller nothing.
        if (PackageUtils.isPackageInstalled(activity,
                "com.torberio.font") && PackageUtils.getVersionCode(activity, "com.torberio.font") > 104) {
            try {
                Intent intent = new Intent();
                // The font manager is reached through this custom action together with a data URI
                // that carries the font id and the app key.
                intent.setAction("android.intent.action.FONT");
                final String uriString = "font://download?id=" + fontId
                        + "&channel_mark=" + FontCenter.APP_APPKEY;
                intent.setData(Uri.parse(uriString));
                // path points the font manager at FontSdkConfig.rootDir, and appname carries the
                // back text from fontCenter.parameter.
                intent.putExtra("path", FontSdkConfig.rootDir);
                intent.putExtra("appname", fontCenter.parameter.getBack_text());
                // Request code 1 identifies this result in the calling activity's
                // onActivityResult.
                activity.startActivityForResult(intent, 1);
            } catch (Exception e) {
                // Any exception while starting the activity, such as no activity matching the
                // intent, is logged here and not rethrown.
                Log.e("fontsdk", "fontmanager not install ");
            }
        }
    }

    /**
     * 启动FontManager下载字体，仅在FontManager已经安装且版本号大于104时执行
     */
    public final void startFontManagerDownloadWithTrace(String fontId,
                                                        Activity activity) {
        // This follows the same flow as startFontManagerDownload, but it also prints the stack
        // trace when the launch fails.
        if (activity == null || fontId == null) {
            throw new IllegalStateException(
                    "fontid or activity is null");
        }
        if (PackageUtils.isPackageInstalled(activity,
                "com.torberio.font") && PackageUtils.getVersionCode(activity, "com.torberio.font") > 104) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.FONT");
                final String uriString = "font://download?id=" + fontId
                        + "&channel_mark=" + FontCenter.APP_APPKEY;
                intent.setData(Uri.parse(uriString));
                intent.putExtra("path", FontSdkConfig.rootDir);
                intent.putExtra("appname", fontCenter.parameter.getBack_text());
                activity.startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("fontsdk", "fontmanager not install ");
            }

        }
    }

    /**
     * Paths are kept in insertion order with no duplicate check, so a path added twice has its
     * fonts listed twice.
     */
    private ArrayList<String> customFontPaths = new ArrayList<>();

    /**
     * 添加自定义字体目录
     */
    public final void addCustomFontPath(String path) {
        // The path is not checked here; a missing directory is skipped later during the scan.
        customFontPaths.add(path);
    }

    /***
     * 获取自定义字体
     */
    public final List<Font> getCustomLocalFonts() {
        // Returns null when no path was ever added, but an empty list when paths exist and none of
        // them holds a font.
        if (customFontPaths.size() == 0) {
            return null;
        }
        final List<Font> fonts = new ArrayList<Font>();
        for (String filePath : customFontPaths) {
            final File file = new File(filePath);
            if (file.exists()) {
                // Only .ttf files directly inside the directory are taken. listFiles gives null
                // for a path that is not a readable directory, and the next check handles that.
                final File[] files = file.listFiles(new TtfFileFilter(this));
                if (files != null) {
                    for (File fileTmp : files) {
                        // A file that FontFileUtils cannot turn into a Font yields null and is
                        // skipped.
                        final Font font = FontFileUtils.buildFontFromFile(fileTmp);
                        if (font != null) {
                            font.setDownloaded(true);
                            // fromType 2 marks fonts from custom directories, apart from the 0 and
                            // 1 that getMetaFontList sets.
                            font.setFromType(2);
                            fonts.add(font);
                        }
                    }
                }
            }
        }
        return fonts;
    }

    /**
     * 获取元数据字体
     */
    public final List<Font> getMetaFontList(String otherPath) {
        // A null or empty path falls back to the root directory.
        if (otherPath == null || "".equals(otherPath)) {
            otherPath = FontSdkConfig.rootDir;
        }
        // 0: 根目录下的字体, 1: 字体目录下的字体
        int fromType = 0;
        // Any path other than rootDir or fontDir keeps fromType 0, the same as the root directory.
        if (FontSdkConfig.rootDir.equals(otherPath)) {
            fromType = 0;
        } else if (FontSdkConfig.fontDir.equals(otherPath)) {
            fromType = 1;
        }
        final List<Font> fonts = new ArrayList<Font>();
        // Without writable external storage the scan is skipped and an empty list is returned.
        if (!FontDownloadTask.isExternalStorageWritable()) {
            return fonts;
        }
        final File metaRootFile = new File(otherPath);
        if (!metaRootFile.exists()) {
            return fonts;
        } else {
            // Only the first line of each .meta file is read as the font description; the rest of
            // the file is ignored.
            final File[] metaFiles = metaRootFile.listFiles(new MetaFileFilter(this));
            if (metaFiles == null) {
                return fonts;
            }
            for (File metaFile : metaFiles) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(metaFile));
                    final String content = reader.readLine();
                    if (content != null) {
                        final Font font = FontDownloadTask.parseFont(content);
                        if (font != null) {
                            // A font is kept only if the file at getZhLocalPath or the file at
                            // getEnLocalPath exists, so meta files whose font files are gone are
                            // dropped.
                            File zhTtfFile = new File(font.getZhLocalPath());
                            File enTtfFile = new File(font.getEnLocalPath());
                            if (zhTtfFile.exists() || enTtfFile.exists()) {
                                font.setDownloaded(true);
                                font.setFromType(fromType);
                                fonts.add(font);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure on one meta file is printed and the loop moves on, and the
                    // reader is closed in finally either way.
                    e.printStackTrace();
                } finally {
                    FontDownloadTask.closeQuietly(reader);
                }
            }
        }
        return fonts;
    }
}
