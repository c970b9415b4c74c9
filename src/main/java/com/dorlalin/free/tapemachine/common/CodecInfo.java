/*
 * Reads a codec package's metadata from a CodecInfo.json entry and stores it in public fields. The
 * entry can be inside a zip archive or directly inside an unpacked directory. Both paths open a
 * stream and pass it to parseInfo, and they close the zip or stream even when parsing throws. A
 * missing archive, entry or file raises CodecPackageException. Bad JSON or a missing required
 * field raises CodecInfoFormatException, and a package version above 1 raises
 * UnsupportedCodecVersionException.
 */
package com.dorlalin.free.tapemachine.common;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the metadata of a codec package.
 */
public final class CodecInfo {

	public String id;
	public String revision;
	public String name;
	public Uri uri;
	public String[] components;

	public CodecInfo(File path) throws UnsupportedCodecVersionException, CodecInfoFormatException, CodecPackageException, IOException {
		// Only a regular file is treated as a zip. Anything else, including a path that does not
		// exist, takes the directory branch; there listFiles returns null and the missing-info
		// exception follows.
		if (path.isFile()) {
			ZipFile zip;
			try {
				zip = new ZipFile(path);
			} catch (ZipException e) {
				throw new CodecPackageException("Codec package file is not a zip archive");
			}
			ZipEntry entry = zip.getEntry("CodecInfo.json");
			if (entry == null) {
				zip.close();
				throw new CodecPackageException("Codec package file doesn't contain CodecInfo");
			}
			try {
				InputStream input = zip.getInputStream(entry);
				parseInfo(input);
			} finally {
				zip.close();
			}
		} else {
			File[] children = path.listFiles();
			InputStream input = null;
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					// Only a direct child named exactly CodecInfo.json counts; subfolders are not
					// searched.
					if (children[i].getName().equals("CodecInfo.json")) {
						input = new FileInputStream(children[i]);
						break;
					}
				}
			}
			if (input == null) {
				throw new CodecPackageException("Codec package directory doesn't contain CodecInfo");
			}
			try {
				parseInfo(input);
			} finally {
				input.close();
			}
		}
	}

	private void parseInfo(InputStream input) throws UnsupportedCodecVersionException, CodecInfoFormatException, IOException {
		JSONObject data;
		String json = TextUtil.readAll(input);
		try {
			data = new JSONObject(json);
		} catch (JSONException e) {
			Log.debugWithThrowable(CodecInstaller.logTag, "Failed to parse JSON", e);
			throw new CodecInfoFormatException("Codec info is not valid JSON data");
		}
		// Check version
		if (getIntField(data, "codecPackageVersion") > 1) {
			throw new UnsupportedCodecVersionException("Codec package version not supported");
		}
		id = getStringField(data, "id");
		revision = getStringField(data, "revision");
		name = getStringField(data, "name");
		uri = Uri.parse(getStringField(data, "uri"));
		if (uri == null) {
			throw new CodecInfoFormatException("Failed to parse codec info URI");
		}
		// Components are optional. A missing about object, a missing components array or an empty
		// array all leave components null.
		try {
			// Get components
			JSONObject about = data.getJSONObject("about");
			JSONArray componentArray = about.getJSONArray("components");
			int cLen = componentArray.length();
			if (cLen > 0) {
				components = new String[cLen];
				for (int i = 0; i < cLen; i++) {
					components[i] = componentArray.getString(i);
				}
			}
		} catch (JSONException e) {}
	}

	private static int getIntField(JSONObject data, String field) throws CodecInfoFormatException {
		try {
			return data.getInt(field);
		} catch (JSONException e) {
			throw new CodecInfoFormatException("Failed to retrieve data field from CodecInfo: " + field);
		}
	}

	private static String getStringField(JSONObject data, String field) throws CodecInfoFormatException {
		try {
			return data.getString(field);
		} catch (JSONException e) {
			throw new CodecInfoFormatException("Failed to retrieve data field from CodecInfo: " + field);
		}
	}

}
