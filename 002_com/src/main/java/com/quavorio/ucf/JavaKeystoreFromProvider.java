package com.quavorio.ucf;

import com.adobe.air.DebugFile;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class JavaKeystoreFromProvider {
	protected static KeyStore getKeystoreFromProvider(String strProviderClassname, 
			String strProviderFilename,
			String keystoreType)
	{
		KeyStore objKeystore = null;


		try
		{
			// Extract the class name from the full path+classname.
			String[] arrClassName = strProviderClassname.split("\\.");
			String strClassName   = arrClassName[arrClassName.length-1];

			// The provider is configured from this file.
			File fProviderConfig = new File(strProviderFilename);

			DebugFile.log("Configuring keystore from provider "+strClassName+" using config file "+fProviderConfig.getAbsolutePath()+"\n");

			// Now create a new provider object from the information held in the
			// configuration file.
			Provider providerPKCS11 = Security.getProvider(strClassName);
			if( providerPKCS11 != null )
			  providerPKCS11 = providerPKCS11.configure(fProviderConfig.getAbsolutePath());
			
			if( providerPKCS11 != null )
			{
				Security.addProvider(providerPKCS11);
				objKeystore = KeyStore.getInstance(keystoreType, providerPKCS11);
			}


			if (objKeystore == null) {
				DebugFile.log("Failed to manually load PKCS11 keystore using JDK11 approach\n");
			}
			else {
				DebugFile.log("Got a KeyStore object: "+objKeystore.getType()+", class = "+objKeystore.getClass().getName()+"\n");
			}

		}
		catch (Exception e)
		{
			// Something went wrong whilst trying out the JDK11 approach to keystore loading.
			DebugFile.log("Error whilst trying to manually create keystore: "+e.getMessage()+"\n");
		}


		return objKeystore;
	}


	protected static KeyStore getKeystoreFromName(String strProviderName, String keystoreType)
	{
		KeyStore objKeystore = null;


		try {
			DebugFile.log("Configuring keystore type " + keystoreType + " using configuration " + strProviderName + "\n");

			objKeystore = KeyStore.getInstance(keystoreType, strProviderName);

			if (objKeystore == null) {
				DebugFile.log("Failed to manually load keystore using traditional approach\n");
			}
			else {
				DebugFile.log("Got a KeyStore object: "+objKeystore.getType()+", class = "+objKeystore.getClass().getName()+"\n");
			}

		}
		catch (Exception e)
		{
			// Something went wrong whilst trying to use the provider name approach to keystore loading.
			// Don't give up yet; there's one last chance below.
			DebugFile.log("Error whilst trying to manually create keystore: "+e.getMessage()+"\n");
		}

		if (objKeystore == null) {
			// One last chance, using the different JDK approach
			try {
				Provider providerDynamic = Security.getProvider(strProviderName);

				if( providerDynamic != null) {
					DebugFile.log("Got a provider = "+providerDynamic.toString()+"\n");

					Security.addProvider(providerDynamic);

					objKeystore = KeyStore.getInstance(keystoreType, providerDynamic);
				}

				if (objKeystore == null) {
					DebugFile.log("Failed to manually load keystore using JDK11 approach\n");
				}
				else {
					DebugFile.log("Got a KeyStore object: "+objKeystore.getType()+", class = "+objKeystore.getClass().getName()+"\n");
				}
			}
			catch (Exception e)
			{
				// Something went wrong whilst trying to use the provider object approach to keystore loading.
				DebugFile.log("Error whilst trying to manually create keystore: "+e.getMessage()+"\n");
			}
		}

		return objKeystore;
	}

	// Support routine to load the keystore based on an optional provider class +
	// provider specific configuration file, or else on an optional provider name.
	public static KeyStore getKeystore(String strProviderClassname, 
			String strProviderFilename,
			String strProviderName,
			String keystoreType)
	{
		KeyStore objKeystore = null;

		if ((strProviderClassname != null) && (strProviderFilename != null))
		{
			objKeystore = getKeystoreFromProvider(strProviderClassname, strProviderFilename, keystoreType);
		}
		else
		{
			if (strProviderName != null)
			{
			    objKeystore = getKeystoreFromName(strProviderName, keystoreType);
			}

		}

	    return objKeystore;
	}
}
