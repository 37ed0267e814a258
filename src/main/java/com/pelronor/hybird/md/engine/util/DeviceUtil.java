/*
 * Reads identity details of the installed app and the device: the signing certificate's SHA-1 and
 * MD5 fingerprints, an app key from manifest meta-data, and ANDROID_ID. Both fingerprint methods
 * go through getPackageSignature, which keeps only the first signature from PackageManager. They
 * then format the bytes differently: SHA-1 as uppercase colon-separated pairs over the
 * certificate's X.509 encoding, and MD5 as plain lowercase hex over the raw signature bytes.
 * Failures are printed and turned into null or a placeholder key rather than thrown.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class DeviceUtil {
	private static final String APP_KEY_META_NAME = "MD_APPKEY";
	
	/**
	 * 获取应用的包名称
	 * 
	 * @param pContext
	 * @return 包名
	 */
	public static String getPackageName(Context pContext) {
		return pContext.getPackageName();
	}
	
	private static Signature getPackageSignature(Context pContext) throws PackageManager.NameNotFoundException {
	      String pkgName = getPackageName(pContext);
	      PackageInfo pkgInfo = pContext.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
	      Signature[] signatures = pkgInfo.signatures;
	      // Only the first signer is used, so an app signed with several certificates is
	      // fingerprinted by signatures[0] alone.
	      return signatures[0];
	}
	
	/**
	 * 获取应用的签名, SHA1指纹
	 * 
	 * @param pContext
	 * @return SHA1指纹
	 */
	public static String getSignatureSha1(Context pContext) {
	   String sha1 = null;
	      try {
	         Signature signature = getPackageSignature(pContext);
	         sha1 = toSha1Fingerprint(signature.toByteArray());
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }
	   return sha1;
	}
	
	private static String toSha1Fingerprint(byte[] pBytes) {
	      String fingerprint = null;
	      try {
	         //-- get an cert from its encoding
	         CertificateFactory cf = CertificateFactory.getInstance("X.509");
	         InputStream is = new ByteArrayInputStream(pBytes);
	         // The signature bytes are parsed as an X.509 certificate and the digest covers its
	         // DER encoding. Bytes that do not parse throw here, and the method returns null.
	         X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
	         byte[] der = cert.getEncoded();
	     //獲取常見的SHA指紋
	      MessageDigest md = MessageDigest.getInstance("SHA1");

	         byte[] digest = md.digest(der);
	         fingerprint = toColonHex(digest);
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }
	      return fingerprint;
	   }
	
	   private static String toColonHex(byte[] pBytes) {
	      StringBuilder sb = new StringBuilder(pBytes.length * 2);
	      for (int i = 0; i < pBytes.length; i++) {
	         // toHexString sign-extends negative bytes, e.g. (byte)0xAB gives "ffffffab", so
	         // longer strings keep their last two characters. A value such as 0x05 gives "5" and
	         // is padded to "05". Pairs are uppercased and joined by colons, so a 20-byte SHA-1
	         // gives 59 characters.
	         String hex = Integer.toHexString(pBytes[i]);
	         int len = hex.length();
	         if (len == 1) {
	            hex = '0' + hex;
	         }

	         if (len > 2) {
	            hex = hex.substring(len - 2, len);
	         }
	         sb.append(hex.toUpperCase(Locale.getDefault()));

	         if (i < pBytes.length - 1) {
	            sb.append(':');
	         }
	      }
	      return sb.toString();
	   }
	   
	   /**
	    * 获取应用的签名, MD5指纹
	    * 
	    * @param pContext
	    * @return MD5指纹
	    */
	   public static String getSignatureMd5(Context pContext) {
		      String fingerprint = null;
				try {
					Signature signature = getPackageSignature(pContext);
					fingerprint = md5Hex(signature.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
				}
		     return fingerprint;
		   }
	   public static String md5Hex(byte[] dataBytes) {			
			StringBuffer md5StrBuff = new StringBuffer();
	    	try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.reset();
				md5.update(dataBytes);
				byte[] byteDigest = md5.digest();
				for (int i = 0; i < byteDigest.length; i++) {
					// Masking with 0xFF keeps each value within 0–255, and one-digit values get a
					// leading zero, so every byte adds exactly two lowercase digits; 16 MD5 bytes
					// give 32 characters. If MD5 is unavailable the result is an empty string, not
					// null.
					if (Integer.toHexString(0xFF & byteDigest[i]).length() == 1)
						md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteDigest[i]));
					else
						md5StrBuff.append(Integer.toHexString(0xFF & byteDigest[i]));
				}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5StrBuff.toString();
	}
	   
	    public static String getAppKey(Context pContext) {
	    	String defaultKey = "YOUR_MD_APPKEY";
	    	String appKey;
	    	try {
	    		ApplicationInfo appInfo = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
	    		// A manifest with no meta-data leaves metaData null, and the catch returns the
	    		// placeholder key. Meta-data that lacks MD_APPKEY returns null instead.
	    		appKey = appInfo.metaData.getString(APP_KEY_META_NAME);
			} catch (Exception e) {
				appKey = defaultKey;
			}
			return appKey;
		}

	    /**
	     * The device identifier: the system's ANDROID_ID (null when the system has none).
	     */
	    public static String getDeviceId(Context pContext) {
	    	return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
	
	
}
