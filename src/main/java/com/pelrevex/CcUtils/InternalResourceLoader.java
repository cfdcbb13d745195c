package com.pelrevex.CcUtils;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Singleton; streams one asset at a time to the engine in chunks.
 */
final class InternalResourceLoader
{
	static final InternalResourceLoader Instance = new InternalResourceLoader();
	
	InputStream stream = null;
	
	/**
	 * Opens the asset; false where there is none.
	 */
	boolean open(String name)
	{
		close();
		
		try {
			stream = CcUtils.context.getAssets().open(name);
		} catch (Exception e) {
			stream = null;
		}
		
		return stream != null;
	}
	
	/**
	 * The next chunk of the open asset, null at its end.
	 */
	byte[] read()
	{
		if (stream == null)
			return null;
		
		byte[] buf = new byte[4096];
		int len = -1;
		
		try {
			len = stream.read(buf);
		} catch (Exception e) {}
		
		if (len <= 0) {
			close();
			return null;
		}
		
		return len == buf.length ? buf : Arrays.copyOf(buf, len);
	}
	
	void close()
	{
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {}
		
		stream = null;
	}
}
