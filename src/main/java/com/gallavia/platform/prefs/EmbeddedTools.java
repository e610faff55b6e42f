/*
 * Loads a named text resource from the app's raw resource folder and returns its whole content as
 * one string. Each enum constant carries a raw resource name. readEmbeddedResource passes that
 * name on, and readEmbeddedFile resolves it to a resource id at run time and reads the resource
 * line by line.
 */
package com.gallavia.platform.prefs;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EmbeddedTools
{
	public enum EmbeddedResource
	{
		COLORS("embedded_colors"),
		COUNTRIES("embedded_countries");
		
		private String mResourceName;
		private EmbeddedResource(String resName)
		{
			mResourceName = resName;
		}
		public String getResName(){return mResourceName;}
	}
	
	/**
	 * Read local resource file (stored in raw folder), and return it as a string
	 */
	public static String readEmbeddedResource(Context context, EmbeddedResource embeddedRes)
	{
		String resName = embeddedRes.getResName();
		return readEmbeddedFile(context, resName);
	}
	
	private static String readEmbeddedFile(Context context, String resourceName)
	{
		String content = null;
		
		Resources res = context.getResources();
		// getIdentifier returns 0 when no raw resource has this name; nothing is then opened and
		// the method returns null.
		int resId = res.getIdentifier(resourceName, "raw", context.getPackageName());
		if (resId != 0)
		{
			InputStream inputStream = res.openRawResource(resId);

			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;

			StringBuilder text = new StringBuilder();

			try {
				while (( line = buffreader.readLine()) != null) {
				    text.append(line);
				    // A newline follows every line, including the last one, so a resource holding
				    // "a\nb" comes back as "a\nb\n".
				    text.append('\n');
				}
				// content is assigned only after the whole stream has been read, so an IOException
				// during reading makes the method return null instead of partial text.
				content = text.toString();
			} catch (IOException e) {
			} finally {
				try {
					buffreader.close();
				} catch (IOException e) {
				}
			}

		}
		return content;
	}
}
