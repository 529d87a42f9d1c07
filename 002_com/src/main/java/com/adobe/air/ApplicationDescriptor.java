/*
 * Holds a descriptor file's path and reads nothing from it: both constructors only store the File.
 * ValidationParams bundles the namespace range, profile list and feature switches that validate
 * takes together with the source map. Every reading method throws UnsupportedOperationException
 * with the shared HIDDEN message, so callers get results only from construction and
 * ValidationParams.
 */
package com.adobe.air;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * An application descriptor file. Its element names and namespaces are hidden text, so nothing is
 * read from it.
 */
public class ApplicationDescriptor
{
	private static final String HIDDEN = "The application descriptor's element names are hidden text";

	private final File m_file;

	/** The checks that validation applies. */
	public static class ValidationParams
	{
		/**
		 * Both bounds are kept as text; no order between them is checked.
		 */
		public final String minimumNamespace;
		public final String maximumNamespace;
		public final String[] profiles;
		public final boolean allowNative;
		public final boolean allowExtensions;

		/**
		 * Stores the five arguments as given; the profiles array is kept by reference, so later
		 * changes to it show through.
		 */
		public ValidationParams(String minimumNamespace, String maximumNamespace, String[] profiles,
				boolean allowNative, boolean allowExtensions)
		{
			this.minimumNamespace = minimumNamespace;
			this.maximumNamespace = maximumNamespace;
			this.profiles = profiles;
			this.allowNative = allowNative;
			this.allowExtensions = allowExtensions;
		}
	}

	public ApplicationDescriptor(File file)
	{
		m_file = file;
	}

	/**
	 * Behaves like the one-argument constructor: validate, debug and strict change nothing, and
	 * the declared DescriptorValidationException is never thrown from this body.
	 */
	public ApplicationDescriptor(File file, boolean validate, boolean debug, boolean strict)
			throws com.adobe.air.validator.DescriptorValidationException
	{
		m_file = file;
	}

	public void validate(ValidationParams params, SortedMap<String, File> sources)
			throws com.adobe.air.validator.DescriptorValidationException
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String id()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public Set<String> getRequiredExtensions()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public int getApplicationRootSWFVersion(SortedMap<String, File> sources)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public static int GetAPIVersionForNSURI(String namespace)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String getNamespaceURI()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String getNamespaceVersion()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public static Collection allSupportedLanguegesByAIRMobile(String namespaceVersion)
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public List supportedLanguages()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String macosInfoAdditions()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String versionNumber()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}

	public String macosEntitlements()
	{
		throw new UnsupportedOperationException(HIDDEN);
	}
}
