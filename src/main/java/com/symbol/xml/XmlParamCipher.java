/*
 * Encrypts and decrypts the value attributes of selected parm and parm-error elements by plain
 * text search and replace. parseParams finds the matching tags for each requested name and
 * extracts their values. encrypt turns a value into a marker-prefixed Base64 string, either with
 * RSA directly (mode "0") or with a random AES key wrapped by RSA (mode "1"), and decrypt reverses
 * either form. decryptParams and encryptParams apply these to every found value and splice the
 * results back in.
 */
package com.symbol.xml;

import android.util.Base64;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class XmlParamCipher {
	/**
	 * Prefix of an encrypted value: decryptParams only touches values starting with it, and
	 * encryptParams uses it to recognise values that are already encrypted.
	 */
	String markerPrefix = "&amp;#127";
	int markerLength = markerPrefix.length();
	public XmlParamCipher() {
	}

	/**
	 * Returns {name, value} rows grouped by the order of args, then by match order in the text.
	 * The name goes into the pattern unquoted and is followed by .*?, so a tag whose name merely
	 * starts with it also matches. Each value is cut before any desc=" and then read from after
	 * value=" (seven characters) up to the last remaining quote: <parm name="A" value="x"> gives
	 * x.
	 */
	private static String[][] parseParams(String cryptedXml, List args) {
		List<String> params = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < args.size(); i++) {
			String regExPattern = "(\\<parm name=\"" + (String) args.get(i) + ".*?\\>)|(\\<parm-error name=\"" + (String) args.get(i) + ".*?\\>)";
			Matcher mcr = Pattern.compile(regExPattern).matcher(cryptedXml);

			while (mcr.find()) {
				params.add(mcr.group());
				keys.add((String) args.get(i));
			}                
		}

		String[][] sargs = new String[params.size()][2];
		int cnt = 0;
		for (int i = 0; i < params.size() ; i++ ) {
			String value = params.get(i);
			if(value.contains("desc=\""))
				value = value.substring(0, value.indexOf("desc=\""));
			value = value.substring(value.indexOf("value=\"") + 7, value.lastIndexOf("\""));
			sargs[cnt][0] = keys.get(cnt);
			sargs[cnt][1] = value;
			cnt++;
		}
		return sargs;
	}

	/**
	 * Mode "0" decrypts encData with RSA alone; mode "1" first uses RSA to recover the AES key
	 * bytes from encKey, then decrypts encData with that key. Any other mode returns "", and any
	 * failure returns null.
	 */
	public String decrypt(String mode, String encKey, String encData, PrivateKey key) {
		try {
			String decrypt = "";
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			if (mode.equals("0")){
				byte[] result = cipher.doFinal(Base64.decode(encData, Base64.DEFAULT));
				decrypt = new String(result, "UTF-8");
			}else if (mode.equals("1")){
				byte[] aesByte = cipher.doFinal(Base64.decode(encKey, Base64.DEFAULT));
				SecretKey skey = new SecretKeySpec(aesByte, "AES");
				Cipher aes = Cipher.getInstance("AES");
				aes.init(Cipher.DECRYPT_MODE, skey);
				byte[] result = aes.doFinal(Base64.decode(encData, Base64.DEFAULT));
				decrypt = new String(result, "UTF-8");
			}
			return decrypt;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Layout is marker, " 0 ", marker, Base64 ciphertext for mode "0", or marker, " 1 ", Base64
	 * wrapped key, marker, Base64 data for mode "1".
	 */
	public String encrypt(String mode, String data, PublicKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] dataByte = data.getBytes("UTF-8");
			String encrypt = "";
			if (mode.equals("0")){
				byte[] result = cipher.doFinal(dataByte);
				encrypt = markerPrefix + " 0 " + markerPrefix +  Base64.encodeToString(result, Base64.DEFAULT); }
			else if (mode.equals("1")){
				KeyGenerator kgen;
				SecretKey skey;
				kgen = KeyGenerator.getInstance("AES"); 
				kgen.init(256);
				skey = kgen.generateKey();
				Cipher aes = Cipher.getInstance("AES");	
				aes.init(Cipher.ENCRYPT_MODE, skey);
				byte[] encryptedData = aes.doFinal(dataByte);
				byte[] encryptedKey = cipher.doFinal(skey.getEncoded());				
				encrypt = markerPrefix + " 1 " + Base64.encodeToString(encryptedKey, Base64.DEFAULT) + markerPrefix + Base64.encodeToString(encryptedData, Base64.DEFAULT);
			}
			// Base64.DEFAULT inserts line breaks into long output, so they are removed to keep the
			// value on a single line.
			String encryptFinal = encrypt.replaceAll("[\r\n]+","");
			return encryptFinal.replaceAll("[\n]+","");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The passed mode is replaced by the mode character read from each marked value, and unmarked
	 * values are left as they are; a single failed decryption makes the whole result null.
	 */
	public String decryptParams(String mode, String cryptedXml, List args, PrivateKey key) {
		try{
			String[][] cryptedParams = parseParams(cryptedXml, args);
			String decryptedXml = cryptedXml;

			for (int i = 0; i < cryptedParams.length ; i++ ){
				// Whitespace is removed so " 0 " collapses, leaving marker, mode character, key,
				// marker, data; for mode "0" the key part between the mode character and the last
				// marker is therefore empty.
				String encData = cryptedParams[i][1].replaceAll("\\s+", "");
				String markerText = "";
				if(encData.length() >= markerLength) 
					markerText = encData.substring(0, markerLength);
				if(markerText.equals(markerPrefix) ){
					mode = encData.substring(markerLength, markerLength + 1);
					int indexKey = encData.lastIndexOf(markerPrefix);
					String encKey = encData.substring(markerLength + 1, indexKey);
					encData = encData.substring(indexKey + markerLength, encData.length());
					String decryptedData = decrypt(mode, encKey, encData, key);
					if (decryptedData == null)
						return null;
					// The search text is rebuilt from the unstripped value so it matches the XML
					// exactly; the parm-error form stops at the closing quote of value, so any
					// later attributes stay untouched.
					String paramInfoString = XmlDocument.paramElement(cryptedParams[i][0], cryptedParams[i][1]);
					String paramInfoStringError = "<parm-error name=\"" + cryptedParams[i][0] + "\" value=\"" + cryptedParams[i][1] + "\"";
					if (decryptedXml.contains(paramInfoString))
						decryptedXml = decryptedXml.replace(paramInfoString, XmlDocument.paramElement(cryptedParams[i][0], decryptedData));
					else if (decryptedXml.contains(paramInfoStringError))
						decryptedXml = decryptedXml.replace(paramInfoStringError, "<parm-error name=\"" + cryptedParams[i][0] + "\" value=\"" + decryptedData + "\"");					
				}
			}
			return decryptedXml;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * When originalXml has no characteristic-query element, each value whose counterpart in
	 * originalXml already starts with the marker is put back to that marked text; otherwise every
	 * found value is encrypted.
	 */
	public String encryptParams(String mode, String cryptedXml, List args, PublicKey key, String originalXml) {
		XmlDocument xmlDoc = new XmlDocument(originalXml);
		try{
			String[][] cryptedParams = parseParams(cryptedXml, args);
			String[] characteristics = XmlFacade.getCharacteristicQueries(xmlDoc);
			String encryptedXml = cryptedXml;
			if (characteristics == null) {
				// Restore the already marked values of the original XML
				String[][] originalParams = parseParams(originalXml, args);
				int originalCnt = 0;
				for (int i = 0; i < cryptedParams.length ; i++ ){
					String originalParam = cryptedParams[i][1];
					String targetParam = cryptedParams[i][0];
					// Steps through originalParams until the names match; if no matching row
					// remains, the index runs past the array and the catch returns null.
					while (!targetParam.equals(originalParams[originalCnt][0])){
						originalCnt += 1;
					}
					if (originalParam != null){
						if (originalParams[originalCnt][1].length() > markerLength){
							if (originalParams[originalCnt][1].substring(0, markerLength).equals(markerPrefix)){
								String originalParamInfoString = XmlDocument.paramElement(cryptedParams[i][0], cryptedParams[i][1]);
								String originalParamInfoStringError = "<parm-error name=\"" + cryptedParams[i][0] + "\" value=\"" + cryptedParams[i][1] + "\"";
								if (encryptedXml.contains(originalParamInfoString))
									encryptedXml = encryptedXml.replace(originalParamInfoString, XmlDocument.paramElement(cryptedParams[i][0], originalParams[originalCnt][1]));
								else if (encryptedXml.contains(originalParamInfoStringError))
									encryptedXml = encryptedXml.replace(originalParamInfoStringError, "<parm-error name=\"" + cryptedParams[i][0] + "\" value=\"" + originalParams[originalCnt][1] + "\"");							
							}
						}
					}
					originalCnt += 1;
				} 
			}else {
				for (int i = 0; i < cryptedParams.length ; i++ ){
					String targetParam = cryptedParams[i][1];
					if (targetParam != null){
						String encData = "";
						// Values shorter than 245 bytes in the platform default charset use mode
						// "0"; longer ones use the AES form of mode "1".
						if (targetParam.getBytes().length < 245) 
							encData = encrypt("0", cryptedParams[i][1], key);
						else 
							encData = encrypt("1", cryptedParams[i][1], key);
						if (encData == null)
							return null;
						String cryptedParamInfoString = XmlDocument.paramElement(cryptedParams[i][0], cryptedParams[i][1]);
						String cryptedParamInfoStringError = "<parm-error name=\"" + cryptedParams[i][0] + "\" value=\"" + cryptedParams[i][1] + "\"";
						if (encryptedXml.contains(cryptedParamInfoString))
							encryptedXml = encryptedXml.replace(cryptedParamInfoString, XmlDocument.paramElement(cryptedParams[i][0], encData));
						else if (encryptedXml.contains(cryptedParamInfoStringError))
							encryptedXml = encryptedXml.replace(cryptedParamInfoStringError, "<parm-error name=\"" + cryptedParams[i][0] + "\" value=\"" + encData + "\"");					
					}
				}
			}
			return encryptedXml;
		} catch (Exception e) {
			return null;
		}		
	}
}
