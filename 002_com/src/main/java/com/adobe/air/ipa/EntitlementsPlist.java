package com.adobe.air.ipa;

import com.adobe.air.Plist;

/**
 * The entitlements of a signed bundle. Its template and keys are hidden text.
 */
public class EntitlementsPlist extends Plist
{
	public static EntitlementsPlist newTemplate(String template, String applicationId)
	{
		throw new UnsupportedOperationException("The entitlement templates are hidden text");
	}
}
