/*
 * Models a property list as a tree of PlistNode values under one root DictionaryNode, which each
 * Plist creates empty. Nodes compare by exact class and value, so equality and hashing recurse
 * through array lists and dictionary maps. Dictionaries keep keys in insertion order. File
 * reading, XML output and fragment parsing throw UnsupportedOperationException with the BLOCKED
 * message.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A property list held in memory: dictionaries, arrays, strings and booleans. Reading and writing its XML form
 * is blocked with the macOS bundle job.
 */
public class Plist
{
	private static final String BLOCKED = "Property list files are read and written only by the blocked macOS bundle job";

	/** A value of the list. */
	public abstract static class PlistNode
	{
		public abstract Object getValue();

		/**
		 * Requiring the same class means StringNode("true") never equals BooleanNode(true); for
		 * arrays and dictionaries getValue returns the collections, whose equals calls this method
		 * on each child.
		 */
		public boolean equals(Object other)
		{
			return other != null && other.getClass() == getClass() && Objects.equals(getValue(), ((PlistNode) other).getValue());
		}

		/**
		 * Hashes the same value that equals compares, so equal nodes share a hash; a container's
		 * hash changes whenever its children change.
		 */
		public int hashCode()
		{
			return Objects.hashCode(getValue());
		}
	}

	public static class StringNode extends PlistNode
	{
		private final String m_value;

		public StringNode(String value)
		{
			m_value = value;
		}

		public Object getValue()
		{
			return m_value;
		}
	}

	public static class BooleanNode extends PlistNode
	{
		private final boolean m_value;

		public BooleanNode(boolean value)
		{
			m_value = value;
		}

		public Object getValue()
		{
			return m_value;
		}
	}

	public static class ArrayNode extends PlistNode
	{
		private final List<PlistNode> m_nodes = new ArrayList<PlistNode>();

		/**
		 * Returns the live list, so changes made through it change this node.
		 */
		public Object getValue()
		{
			return m_nodes;
		}

		public int nodeCount()
		{
			return m_nodes.size();
		}

		public PlistNode getNode(int index)
		{
			return m_nodes.get(index);
		}

		public void removeNode(int index)
		{
			// Later nodes shift down by one, so index 2 becomes index 1 after removing index 1.
			m_nodes.remove(index);
		}

		public void addString(String value)
		{
			m_nodes.add(new StringNode(value));
		}
	}

	public static class DictionaryNode extends PlistNode
	{
		/**
		 * Putting a key again replaces its node but keeps the key's first position in the key
		 * order.
		 */
		private final Map<String, PlistNode> m_nodes = new LinkedHashMap<String, PlistNode>();

		public Object getValue()
		{
			return m_nodes;
		}

		public PlistNode getNode(String key)
		{
			return m_nodes.get(key);
		}

		public void removeNode(String key)
		{
			m_nodes.remove(key);
		}

		/**
		 * Replaces any node already at the key and returns the new empty array for the caller to
		 * fill.
		 */
		public ArrayNode putArray(String key)
		{
			ArrayNode array = new ArrayNode();
			m_nodes.put(key, array);
			return array;
		}

		public void putString(String key, String value)
		{
			m_nodes.put(key, new StringNode(value));
		}

		public void putBoolean(String key, boolean value)
		{
			m_nodes.put(key, new BooleanNode(value));
		}

		public void addDictionaryFragment(String xml) throws IOException
		{
			throw new UnsupportedOperationException(BLOCKED);
		}

		public Set<String> keySet()
		{
			return m_nodes.keySet();
		}
	}

	private final DictionaryNode m_root = new DictionaryNode();

	public static Plist newFromFile(File file) throws IOException
	{
		throw new UnsupportedOperationException(BLOCKED);
	}

	public DictionaryNode getRootDictionary()
	{
		return m_root;
	}

	public String getXMLString()
	{
		throw new UnsupportedOperationException(BLOCKED);
	}
}
