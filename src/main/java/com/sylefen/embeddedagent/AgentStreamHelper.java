/*
 * Non-instantiable helpers that close streams without throwing and read a whole stream into a
 * String.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

final class AgentStreamHelper {
	
	private AgentStreamHelper() {}
	
	/**
	 * Returns true for null or a successful close, and false only when close throws.
	 */
	public static boolean close(InputStream is) {
		if (is != null) {
			try {
				is.close();
				return true;
			}
			catch (IOException e) {
				System.err.println("Could not close InputStream");
			}
			return false;
		}
		return true;
	}
	
	public static boolean close(OutputStream os) {
		if (os != null) {
			try {
				os.close();
				return true;
			}
			catch (IOException e) {
				System.err.println("Could not close OutputStream");
			}
			return false;
		}
		return true;
	}
	
		public static String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
			StringBuilder sb = new StringBuilder();
			
			try {
				// readLine strips line terminators, and a newline is added back only between
				// lines, so "a\r\nb\n" becomes "a\nb" with no trailing newline.
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
					if (line != null) {
						sb.append("\n");
					}
				}
			}
			catch (Exception e) { 
				// A read error ends the loop early, and the text read so far is returned.
				Log.w("EA", "Normal behavior: Exception caught trying convertStreamToString", e);
			}
			finally {
			    // The stream is closed in every case, so callers must not reuse it.
			    try {
			        is.close();
			    }  
	            catch (Exception e) { 
	                Log.w("EA", "Normal behavior: Exception caught trying convertStreamToString", e);
	            }
			}

			return sb.toString();

		}
}
