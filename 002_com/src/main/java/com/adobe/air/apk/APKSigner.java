package com.adobe.air.apk;

import com.adobe.argv.UsageError;
import com.adobe.ucf.UCF;

/**
 * Signs an APK with the Android SDK's signer. The Android SDK cannot be had here.
 */
public class APKSigner
{
	public APKSigner()
	{
	}

	public String apkSign(String apk, UCF.SigningOptions options) throws UsageError
	{
		throw new UnsupportedOperationException("Signing an APK needs the Android SDK, which cannot be had here");
	}
}
