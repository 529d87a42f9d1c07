package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Reads the Unix permissions of a zip's entries from its central directory (the upper half of each entry's
 * external attributes).
 */
public class CentralDirectoryReader
{
	private final Map<String, Integer> m_permissions = new HashMap<String, Integer>();
	private int m_current;

	public CentralDirectoryReader(ZipFile zip) throws IOException
	{
		try (RandomAccessFile file = new RandomAccessFile(new File(zip.getName()), "r")) {
			long end = file.length() - 22;
			while (end >= 0) {
				file.seek(end);
				if (Integer.reverseBytes(file.readInt()) == 0x06054b50)
					break;
				end--;
			}
			if (end < 0)
				throw new InvalidInputException("No zip central directory in " + zip.getName());
			file.seek(end + 10);
			int count = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
			file.seek(end + 16);
			long pos = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
			for (int i = 0; i < count; i++) {
				file.seek(pos + 28);
				int nameLength = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
				int extraLength = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
				int commentLength = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
				file.seek(pos + 38);
				int attributes = Integer.reverseBytes(file.readInt());
				file.seek(pos + 46);
				byte[] name = new byte[nameLength];
				file.readFully(name);
				m_permissions.put(new String(name, StandardCharsets.UTF_8), attributes >>> 16);
				pos += 46 + nameLength + extraLength + commentLength;
			}
		}
	}

	/** Whether the entry is in the central directory; it becomes the current entry. */
	public boolean searchHeader(String name)
	{
		Integer p = m_permissions.get(name);
		m_current = p == null ? 0 : p;
		return p != null;
	}

	/** The Unix permissions of the current entry. */
	public int getPermissions()
	{
		return m_current;
	}

	public void close()
	{
		m_permissions.clear();
	}
}
