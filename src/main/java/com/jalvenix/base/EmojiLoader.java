/*
 * Reads the "emoji" asset as UTF-8 text and returns one list entry per line, in file order.
 */
package com.jalvenix.base;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmojiLoader {
	public static List<String> loadEmojis(Context context)
	{
		List<String> emojis = null;
		InputStream is = null;
		try {
			emojis = new ArrayList<String>();
			is = context.getResources().getAssets().open("emoji");
			BufferedReader br =
                    new BufferedReader(new InputStreamReader(is,"UTF-8"));
			// 开始读取这个文件内容
	        String line = br.readLine();
	        while (line != null) {
	        	emojis.add(line);
	            line = br.readLine();
	        }
		} catch (IOException e) {
			e.printStackTrace();
			emojis = null;
		} finally {
			// Closing the asset stream in finally releases it on both the success and the failure
			// path.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return emojis;
	}
}
