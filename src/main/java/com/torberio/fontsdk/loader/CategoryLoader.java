/*
 * Loads a category list from a URL and turns the JSON reply into either the list of categories or,
 * in distinct mode, one flat list of their fonts with duplicates removed. parseResponse fills obj
 * on success and errorMsg through recordError otherwise, logging result "1" or "2" with
 * FontSdkLogger. enableDistinct must be called before the response is parsed to have any effect.
 */
package com.torberio.fontsdk.loader;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkLogger;
import com.torberio.fontsdk.bean.Category;
import com.torberio.fontsdk.bean.Font;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class CategoryLoader extends BaseLoader {

    private boolean distinctFonts; // 是否要以字体为单位去重

    public CategoryLoader(final Context context, final String url) {
        this.context = context;
        this.url = url;
        // The cache file name joins the URL's getMD5Pass value with "category.dat", which keeps it
        // apart from the font list cache that uses "fontlist".
        this.fileName = FontDownloadTask.getMD5Pass(this.url) + "category" + ".dat"; // 缓存头文件名，由URL推出
    }

    @Override
    public final void parseResponse(byte[] in) {

        try {
            String response = new String(in, "UTF-8");
            JSONObject rootObj = new JSONObject(response);
            String msg = rootObj.getString("error_msg");

            // Any error_msg other than "success" is recorded as the error and leaves obj as it
            // was, while malformed JSON or a missing key throws and is recorded as the exception
            // text.
            if (msg.equals("success")) {
                List<Category> categories = FontDownloadTask.parseCategoryList(rootObj.getString("data"));

                FontSdkLogger.logGetCategoryList(this.context, "1");

                // In distinct mode obj holds a List<Font>, not a List<Category>, so the listener's
                // cast must follow this flag; duplicates collapse as Font's equals and hashCode
                // decide, and the result's order follows the HashSet.
                if (distinctFonts) {
                    Set<Font> fonts = new HashSet<Font>();

                    for (int i = 0; i < categories.size(); i++) {
                        Category c = categories.get(i);

                        if (c != null) {
                            ArrayList<Font> categoryFonts = c.getFonts();

                            if (categoryFonts != null && categoryFonts.size() > 0) {
                                fonts.addAll(categoryFonts);
                            }
                        }

                    }

                    this.obj = new ArrayList<Font>(fonts);
                } else {
                    this.obj = categories;
                }

            } else {
                recordError(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            recordError(e.toString());
        }
    }

    @Override
	public final void recordError(String msg) {
		FontSdkLogger.logGetCategoryList(context, "2");
		this.errorMsg = msg;
	}

    public final void enableDistinct(boolean b) {
        this.distinctFonts = b;
    }
}
