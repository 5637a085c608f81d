/*
 * Builds a key-store provider only when client authentication is enabled in configuration. It
 * decrypts a bundled asset into a jar in a private directory, loads a named class from it through
 * a dex class loader and constructs it with the client. The extracted jar is then deleted. Every
 * failure ends in a null provider.
 */
package com.nokia.odnp.security;

import android.content.Context;

import com.nokia.odnp.config.ConfigStore;
import com.nokia.odnp.config.OdnpClient;
import com.nokia.odnp.service.location.LocationServiceComponents;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class SecurityLoader {

	public static KeyStoreProvider loadSecurity(LocationServiceComponents svcComponents, OdnpClient client) {
		boolean useClientAuthentication = (Boolean) svcComponents.getConfig().getValue(ConfigStore.ConfigKey.NPS_USE_CLIENT_AUTHENTICATION);
		return useClientAuthentication ? loadProductionSecurity(svcComponents.getContext(), client) : null;
	}

	private static KeyStoreProvider loadProductionSecurity(Context ctx, OdnpClient client) {
		KeyStoreProvider security = null;
		try {
			// A null jar from extractJar makes instantiateSecurity throw, which ends in the same
			// catch. The finally clears the extraction directory whether loading succeeded or not.
			Cipher cipher = CryptoUtil.createCipher(client, Cipher.DECRYPT_MODE);
			File clientJar = extractJar(ctx, cipher);
			security = instantiateSecurity(ctx, client, clientJar);
		} catch (Exception e) {
		} finally {
			cleanOutputDir(ctx);
		}
		return security;
	}

	private static KeyStoreProvider instantiateSecurity(Context ctx, OdnpClient client, File jar) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		KeyStoreProvider security;
		File dexOutputDir = ctx.getDir("dopt", Context.MODE_PRIVATE);
		// With the app's class loader as parent, the loaded class resolves KeyStoreProvider and
		// OdnpClient to the app's own types, so the cast below can hold.
		DexClassLoader classloader = new DexClassLoader(jar.getAbsolutePath(), dexOutputDir.getAbsolutePath(), null,
				ctx.getClassLoader());
		Class<?> providerClass = classloader.loadClass("com.nokia.odnp.security.impl.ProductionSecurity");
		// The class needs a public constructor taking exactly an OdnpClient. A class that does not
		// implement KeyStoreProvider fails the cast with a runtime exception, which the caller
		// catches.
		Constructor<?> ctor = providerClass.getConstructor(OdnpClient.class);
		security = (KeyStoreProvider) ctor.newInstance(client);
		return security;
	}

	// Decrypts the bundled asset into a jar file; returns null if anything fails, including closing the streams.
	private static File extractJar(Context ctx, Cipher cipher) {
		// The jar always goes to the same fixed name, so each extraction overwrites the previous
		// jar.
		File dest = new File(ctx.getDir("dout", Context.MODE_PRIVATE), "client.jar");
		try {
			InputStream is = new CipherInputStream(new BufferedInputStream(ctx.getAssets().open("client.dat")), cipher);
			try {
				OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
				try {
					byte[] buf = new byte[1024 * 4];
					int len = is.read(buf);
					while (len != -1) {
						if (len > 0) {
							os.write(buf, 0, len);
						}
						len = is.read(buf);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
		return dest;
	}

	private static final void cleanOutputDir(Context ctx) {
		deleteRecursively(ctx.getDir("dout", Context.MODE_PRIVATE));
	}

	private static final void deleteRecursively(File dir) {
		// Removes only the direct entries and then the directory itself; the next getDir call
		// recreates it.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}
}
