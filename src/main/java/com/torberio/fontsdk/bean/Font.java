/*
 * Plain bean for one font, whose fields mirror the JSON keys that FontDownloadTask.parseFont
 * reads. copyFont overwrites every field from another instance. Identity for equals and hashCode
 * is the font key alone, so collections treat two instances with the same key as one font.
 */
package com.torberio.fontsdk.bean;

import org.json.JSONArray;

/**
 * 一款字体：服务端列表、.meta 文件、字体管家和换字体广播共用的 JSON 字段。
 */
public class Font {

	private String fontId;
	/**
	 * Read from fontIdNo; equals and hashCode look at this field alone.
	 */
	private String fontKey;
	private String fontName;
	/**
	 * Read from zipSize, 0 when absent.
	 */
	private long fontSize;
	private String userName;
	/**
	 * Read from zipUrl; backUpUrl holds backupUrl.
	 */
	private String downloadUr;
	private String backUpUrl;
	/**
	 * Read from preview; parseFont names the default thumbnail file by the MD5 of this url.
	 */
	private String thumbnailUrl;
	private boolean hot;
	/**
	 * Backs isNew and setNew, since new itself is a Java keyword.
	 */
	private boolean newFont;
	private String lauguage;
	private long downloadDate;
	/**
	 * Read from origPath.
	 */
	private String fontLocalPath;
	private String zhLocalPath;
	private String enLocalPath;
	private String thumbnailLocalPath;
	private String pkgName;
	private int jumpType;
	/**
	 * Read from ft_sdk_support; fetchFonts without includeAll keeps a font only when this is 1.
	 */
	private int fontSdkSupport;
	/**
	 * Held as parsed; null when the JSON has no aliases array.
	 */
	private JSONArray aliases;
	private String previewTextTTFUrl;
	/**
	 * parseFont never sets this, so a freshly parsed font reads false until setDownloaded runs.
	 */
	private boolean downloaded;
	/**
	 * Has a setter but no getter; copyFont is its only reader.
	 */
	private int fromType;
	private String flag;

	public String getFontId() {
		return fontId;
	}

	public void setFontId(String fontId) {
		this.fontId = fontId;
	}

	public String getFontKey() {
		return fontKey;
	}

	public void setFontKey(String fontKey) {
		this.fontKey = fontKey;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public long getFontSize() {
		return fontSize;
	}

	public void setFontSize(long fontSize) {
		this.fontSize = fontSize;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDownloadUr() {
		return downloadUr;
	}

	public void setDownloadUr(String downloadUr) {
		this.downloadUr = downloadUr;
	}

	public String getBackUpUrl() {
		return backUpUrl;
	}

	public void setBackUpUrl(String backUpUrl) {
		this.backUpUrl = backUpUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public boolean isHot() {
		return hot;
	}

	public void setHot(boolean hot) {
		this.hot = hot;
	}

	public boolean isNew() {
		return newFont;
	}

	public void setNew(boolean newFont) {
		this.newFont = newFont;
	}

	public String getLauguage() {
		return lauguage;
	}

	public void setLauguage(String lauguage) {
		this.lauguage = lauguage;
	}

	public long getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}

	public String getFontLocalPath() {
		return fontLocalPath;
	}

	public void setFontLocalPath(String fontLocalPath) {
		this.fontLocalPath = fontLocalPath;
	}

	public String getZhLocalPath() {
		return zhLocalPath;
	}

	public void setZhLocalPath(String zhLocalPath) {
		this.zhLocalPath = zhLocalPath;
	}

	public String getEnLocalPath() {
		return enLocalPath;
	}

	public void setEnLocalPath(String enLocalPath) {
		this.enLocalPath = enLocalPath;
	}

	public String getThumbnailLocalPath() {
		return thumbnailLocalPath;
	}

	public void setThumbnailLocalPath(String thumbnailLocalPath) {
		this.thumbnailLocalPath = thumbnailLocalPath;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public int getJumpType() {
		return jumpType;
	}

	public void setJumpType(int jumpType) {
		this.jumpType = jumpType;
	}

	public int getFontSdkSupport() {
		return fontSdkSupport;
	}

	public void setFontSdkSupport(int fontSdkSupport) {
		this.fontSdkSupport = fontSdkSupport;
	}

	public JSONArray getAliases() {
		return aliases;
	}

	public void setAliases(JSONArray aliases) {
		this.aliases = aliases;
	}

	public String getPreviewTextTTFUrl() {
		return previewTextTTFUrl;
	}

	public void setPreviewTextTTFUrl(String previewTextTTFUrl) {
		this.previewTextTTFUrl = previewTextTTFUrl;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * 用另一款字体的全部字段覆盖本字体。
	 */
	public void copyFont(Font font) {
		// A null argument throws NullPointerException here. Afterwards aliases is shared rather
		// than copied, so both fonts hold the same JSONArray.
		fontId = font.fontId;
		fontKey = font.fontKey;
		fontName = font.fontName;
		fontSize = font.fontSize;
		userName = font.userName;
		downloadUr = font.downloadUr;
		backUpUrl = font.backUpUrl;
		thumbnailUrl = font.thumbnailUrl;
		hot = font.hot;
		newFont = font.newFont;
		lauguage = font.lauguage;
		downloadDate = font.downloadDate;
		fontLocalPath = font.fontLocalPath;
		zhLocalPath = font.zhLocalPath;
		enLocalPath = font.enLocalPath;
		thumbnailLocalPath = font.thumbnailLocalPath;
		pkgName = font.pkgName;
		jumpType = font.jumpType;
		fontSdkSupport = font.fontSdkSupport;
		aliases = font.aliases;
		previewTextTTFUrl = font.previewTextTTFUrl;
		downloaded = font.downloaded;
		fromType = font.fromType;
		flag = font.flag;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf maps a null key to "null", so two keyless fonts are equal, and a keyless
		// font equals one whose key is the text null.
		return o instanceof Font && String.valueOf(fontKey).equals(String.valueOf(((Font) o).fontKey));
	}

	@Override
	public int hashCode() {
		// Uses the same mapping as equals, so equal fonts hash alike, as hash-based collections
		// need.
		return String.valueOf(fontKey).hashCode();
	}
}
