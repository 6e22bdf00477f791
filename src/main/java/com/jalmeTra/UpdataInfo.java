/*
 * Reads the update description from an XML stream with a pull parser. It copies the text of
 * version, url and description into a new UpdataInfo and closes the stream at the end.
 */
package com.jalmeTra;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 服务器version.xml中的版本信息：
 * &lt;update&gt;&lt;version/&gt;&lt;url/&gt;&lt;description/&gt;&lt;/update&gt;
 */
public class UpdataInfo {
	private String version;
	private String url;
	private String description;

	public static UpdataInfo parseXml(InputStream is) throws Exception {
		UpdataInfo info = new UpdataInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			// Other tags are skipped. A repeated tag overwrites the earlier value, and a missing
			// tag leaves its field null.
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("version".equals(name)) {
					// nextText reads the element's text; trim drops the whitespace and line breaks
					// around it.
					info.setVersion(parser.nextText().trim());
				} else if ("url".equals(name)) {
					info.setUrl(parser.nextText().trim());
				} else if ("description".equals(name)) {
					info.setDescription(parser.nextText().trim());
				}
			}
			type = parser.next();
		}
		is.close();
		return info;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
