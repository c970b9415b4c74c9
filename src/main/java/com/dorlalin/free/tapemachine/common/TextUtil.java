/*
 * Text helpers for date, timecode and size formatting, SHA-1 hex keys and short letter codes,
 * stream reading, no-cache URI parameters and query string parsing. Some formatting is native, so
 * the static initializer loads the library before any method runs.
 */
package com.dorlalin.free.tapemachine.common;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TextUtil
{
	static
	{
		NativeLibraryLoader.loadNative();
	}

	public static String formatDateTime(Context context, long time)
    {
    	// Date and time use the locale formats from the context, joined by a space.
    	Date date = new Date(time);
    	return DateFormat.getDateFormat(context).format(date)
    		+ " " + DateFormat.getTimeFormat(context).format(date);
    }

	public static void appendPadded(StringBuilder sb, int value, int digits)
	{
		// Writes value with at least digits digits, padding with leading zeros; the first loop
		// raises mask to 10 to the final digit count, and the second writes digits from the top.
		// Example: 7 with 2 gives "07", and 123 with 2 gives "123".
		int mask = 10;
		while (value >= mask || digits > 1)
		{
			mask = mask * 10;
			digits--;
		}
		while (mask > 10)
		{
			mask = mask / 10;
			sb.append((char)('0' + value / mask % 10));
		}
		sb.append((char)('0' + value % mask));
	}

	public static void appendTimecode(StringBuilder sb, float value, boolean ms)
	{
		// A negative value means no time and prints a dashed placeholder.
		if (value < 0)
		{
			sb.append("--:--:--");
			if (ms)
			{
				sb.append(".-");
			}
		}
		else
		{
			// Example: 3725.5 seconds gives 1 hour, leaving 125.5, then 2 minutes, leaving 5.5,
			// written as 01:02:05.5.
			float h = value / 3600;
			value = value - ((int)h) * 3600;
			float m = value / 60;
			value = value - ((int)m) * 60;
			float s = value;
			appendPadded(sb, (int)h, 2);
			sb.append(':');
			appendPadded(sb, (int)m, 2);
			sb.append(':');
			appendPadded(sb, (int)s, 2);
			if (ms)
			{
				sb.append('.');
				s = s - (int)s;
				// Tenths are truncated, not rounded.
				appendPadded(sb, (int)(s * 10.0), 1);
			}
		}
	}

	public static String formatSize(long size)
	{
		// Integer division truncates: 1536 bytes give 1Ko, and 1048575 give 1023Ko.
		if (size >= 1024 * 1024)
		{
			return size/(1024 * 1024) + "Mo";
		}
		else if (size >= 1024)
		{
			return size/(1024) + "Ko";
		}
		else
		{
			return size + "B"; 
		}
	}

	/**
	 * Shared mutable separator; setSeparator changes every later label.
	 */
	private static String separator = ":";

	public static String formatLabel(String codec, String postfix)
	{
		// Lowercases the first letter of postfix and prefixes a space, so "mp3" and "Stereo" give
		// "mp3: stereo". An empty postfix throws StringIndexOutOfBoundsException, and null leaves
		// only codec plus separator.
		if (postfix != null)
		{
			String lc = postfix.substring(0, 1).toLowerCase();
			postfix = " " + lc + postfix.substring(1);
		}
		else
		{
			postfix = "";
		}
		return codec + separator + postfix;
	}

	public static void setSeparator(String separator)
	{
		TextUtil.separator = separator;
	}

	public static String sha1Hex(String string)
	{
		MessageDigest messageDigest = null;
		try
		{
			messageDigest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
		}

		// getBytes uses the platform default charset, so non-ASCII input can hash differently
		// between charsets.
		messageDigest.update(string.getBytes());
		byte messageDigestMD5[] = messageDigest.digest();

		return toHex(messageDigestMD5);
	}

	public static String toHex(byte[] bytes)
	{
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i)
		{
			// Each byte yields two lowercase hex digits, high nibble first. Example: byte 0xA5 is
			// -91 as an int; >>> 4 and the mask give 10, written 'a', then the low nibble gives
			// '5'.
			int b = bytes[i];
			b = (b >>> 4) & 0xf;
			for (int j = 0; j < 2; j++)
			{
				if (b >= 0 && b <= 9)
				{
					hexString.append((char)('0' + b));
				}
				else
				{
					hexString.append((char)('a' + (b - 10)));
				}
				b = bytes[i] & 0xf;
			}
		}
		return hexString.toString();
	}

	/**
	 * Produces an 8-letter code from the first 10 hex digits of a sha1 hex string.
	 */
	public static String toShortCode(String string)
	{
		// Ten hex digits are 40 bits and fit a long, so parsing cannot overflow; input shorter
		// than 10 characters throws.
		String s = string.substring(0, 10).toUpperCase();
		long value = Long.parseLong(s, 16);
		// Base-26 digits 0-9 map to a-j and a-p map to k-z. Only the 8 leading digits are kept,
		// since 40 bits can need 9, and short results are padded with the zero letter 'a'.
		// Example: hex 0000000001 gives "1", then "b", then AAAAAAAB.
		String s2 = Long.toString(value, 26);
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<s2.length() && i < 8; i++)
		{
			char c = s2.charAt(i);
			if (c < 'a')
			{
				c = (char)('a' + (c - '0'));
			}
			else
			{
				c = (char)(c + 10);
			}
			sb.append(c);
		}
		while (sb.length() < 8)
		{
			sb.insert(0, 'a');
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Decodes UTF-8 until end of stream; the stream is not closed here, so the caller keeps
	 * ownership.
	 */
	private static void readInto(InputStream input, StringBuilder sb) throws IOException
	{
		char[] buffer = new char[1024];
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				input, "UTF-8"));
		int len = 0;
		do 
		{
			len = reader.read(buffer);
			if (len > 0)
			{
				sb.append(buffer, 0, len);
			}
		}
		while (len > 0);
	}

	public static String readAll(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		readInto(in, sb);
		return sb.toString();
	}

	public static native int formatFloat(char[] buffer, String format, float value);
	
	public static void appendNoCacheParam(Uri.Builder builder)
	{
		// A random UUID makes every built URI distinct, so caches along the way cannot return a
		// stored response.
		builder.appendQueryParameter("_nocache", UUID.randomUUID().toString());
	}

	public static native String formatTime(String format, long timeMs);
	
	/**
	 * Formats a duration template through the native formatter, without a time value.
	 */
	public static String formatDuration(String duration)
	{
		return formatTime(duration, -1);
	}
	
	private static Map<String, List<String>> parseQuery(String url)
	{
		Map<String, List<String>> params = new HashMap<String, List<String>>();
        // Only the text after the first '?' is parsed, with keys and values URL-decoded as UTF-8.
        // Pairs without a value, such as "b" or "a=", are skipped, and repeated keys keep every
        // value in order. Example: x?a=1&a=2&b maps a to [1, 2].
        String urlParts[] = url.split("\\?");
        if (urlParts.length > 1)
        {
           String query = urlParts[1];
           for (String param : query.split("&"))
           {
               String pair[] = param.split("=");
               //check for malformed pairs
               if (pair.length < 2)
               {
                   continue;
               }
               try
               {
                   String key = URLDecoder.decode(pair[0], "UTF-8");
                   String value = URLDecoder.decode(pair[1], "UTF-8");
                   List<String> values = params.get(key);
                   if (values == null)
                   {
                       values = new ArrayList<String>();
                       params.put(key, values);
                   }
                   values.add(value);
                   }
                   catch (UnsupportedEncodingException e)
                   {
                    // should not happen here
                   }
            }
        }
		return params;
	}
	
	public static String getQueryParam(String url, String param)
	{
		// Returns the first value for the key, or null when the key is absent.
		Map<String, List<String>> params = parseQuery(url);
		if (params.containsKey(param))
		{
			try
			{
				return params.get(param).get(0);
			}
			catch (IndexOutOfBoundsException e)
			{}
		}
		return null;
	}
}
