/*
 * Guesses one of five charset names for text from its first bytes. It checks, in order, for a
 * UTF-16 byte order mark and a fixed XHTML root tag. Next it reads an XML encoding declaration,
 * then an HTML charset or non-Japanese lang attribute. After that comes a structural UTF-8 check,
 * then a byte scan for JIS escapes and Shift_JIS or EUC-JP patterns, ending on Shift_JIS. Empty or
 * unreadable input gives UTF-8.
 */
package info.lantador.bookviewer.pro;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodingDetector {
	private static final String CODE_UTF8  = "UTF-8";
	private static final String CODE_UCS2  = "UTF-16";
	private static final String CODE_SJIS  = "Shift_JIS";
	private static final String CODE_EUC   = "EUC-JP";
	private static final String CODE_JIS   = "ISO-2022-JP";
	/**
	 * Each pattern captures only the value: up to the next quote for encoding and lang, and
	 * letters, digits, '-' and '_' for charset.
	 */
	public static final Pattern pat_encoding = Pattern.compile("encoding=\"(.+?)\"");
	public static final Pattern pat_charset  = Pattern.compile("charset=([\\-a-zA-Z0-9_]+)");
	public static final Pattern pat_lang     = Pattern.compile("lang=\"(.+?)\"");

	public static String getEncoding(byte[] buf, int len){
		String encoding;
		if( len > 0 )
			encoding = WhichEncode( buf, len );
		else{
			encoding = CODE_UTF8;
		}
		return encoding;
	}
	public static String getEncoding(String filename){
		String encoding;
		// The file stream is closed by try-with-resources; a read failure logs and falls back to
		// UTF-8.
		try (InputStream in = new FileInputStream(filename)) {
			encoding = getEncoding( in );
		} catch(IOException e) {
			e.printStackTrace();
			encoding = CODE_UTF8;
		}
		return encoding;
	}

	/**
	 * Samples at most 1024 bytes from a single read, which may return fewer. The caller's stream
	 * is not closed here, and a read of -1 at end of stream gives UTF-8.
	 */
	public static String getEncoding(InputStream in){
		String encoding;
		byte[] buf = new byte[1024];
		try{
			BufferedInputStream bin = new BufferedInputStream(in, 1024);
			int len = bin.read(buf);
			if( len > 0 )
				encoding = WhichEncode( buf, len );
			else{
				encoding = CODE_UTF8;
			}
		}
		catch(IOException e){
			Log.e("error", e.getMessage(), e);
			encoding = CODE_UTF8;
		}
		return encoding;
	}
	//------------------------------------------------------
	// Decide whether it is UTF-8
	private static boolean isUtf8(byte[] bytes, int length) {
		// Needs three bytes. The loop stops two bytes early so continuation reads stay inside the
		// array, which leaves the last two bytes unchecked as lead bytes. Example: E3 81 82 has
		// lead E3 & F0 = E0 and two continuations with top bits 10, so it passes. Pure ASCII
		// returns false.
		if (length < 3) return false;

		int i = 0;

		boolean seenHighByte = false;
		boolean okSequence = true;
		while (i < length - 2) {
			final byte b = bytes[i++];
			if ((b & 0x80) != 0) {
				seenHighByte = true;
				if ((b & 0xE0) == 0xC0) {
					// Two-byte code
					if ((bytes[i++] & 0xC0) != 0x80) {
						okSequence = false;
						break;
					}
				} else if ((b & 0xF0) == 0xE0) {
					// 3-byte code
					if ((bytes[i++] & 0xC0) != 0x80) {
						okSequence = false;
						break;
					} else if ((bytes[i++] & 0xC0) != 0x80) {
						okSequence = false;
						break;
					}
				} else {
					// Invalid lead byte or 4-byte code
					okSequence = false;
					break;
				}
			}
		}
		// Judged as UTF-8 if there is a sequence judged as UTF-8
		if (seenHighByte) {
			return okSequence;
		}
		return false;
	}

	private static String WhichEncode(byte[] buf, int length) {
		String encoding;

		int esc = 0x1b;
		// toggled on each high byte; set while a byte pair is open
		boolean isSJIS = false;
		boolean isEUC = false;

		// UTF-16 byte order mark (FF FE or FE FF) at the beginning
		if( length >= 2){
			if( (buf[0] == (byte) 0xff && buf[1] == (byte) 0xfe) || (buf[0] == (byte) 0xfe && buf[1] == (byte) 0xff) ){
				encoding = CODE_UCS2;
				return encoding;
			}
		}
		encoding = CODE_EUC;
		if( length > 7){
			// The sample is decoded with the platform charset only to search for the ASCII markers
			// below.
			int maxlen = Math.min(length,1024);
			// insert the first part of the array into a String
			byte[] first = new byte[maxlen];
			System.arraycopy(buf, 0, first, 0, maxlen);
			String first_s = new String(first);
			if( first_s.startsWith("<html xmlns=\"http://www.w3.org/1999/xhtml\">" )){
				return CODE_UTF8;
			}
			// Check if it is XML
			if (first_s.indexOf("<?xml") != -1){
				// Get the information of the encoding attribute of xml tag and judge the character code
				Matcher m = pat_encoding.matcher(first_s);
				if( m.find() ) {
					String enc_str = m.group(1);
					// Recognised names map to the five constants; any other declared encoding is
					// treated as UTF-8.
					if( enc_str.compareToIgnoreCase("UTF-8") == 0 ){
						encoding = CODE_UTF8;
					}
					else if( enc_str.compareToIgnoreCase("Shift_JIS") == 0
							|| enc_str.compareToIgnoreCase("Shift-JIS") == 0
							|| enc_str.compareToIgnoreCase("Windows-31J") == 0)
					{
						encoding = CODE_SJIS;
					}
					else if( enc_str.compareToIgnoreCase("ISO-2022-JP") == 0 ){
						encoding = CODE_JIS;
					}
					else if( enc_str.compareToIgnoreCase("EUC-JP") == 0 ){
						encoding = CODE_EUC;
					}
					else{
						encoding = CODE_UTF8;
					}
				}
				else{//There is no specification, assumed UTF-8
					encoding = CODE_UTF8;
				}
				return encoding;
			}
			else if(first_s.indexOf("<HTML") != -1 || first_s.indexOf("<html") != -1 ) {
				Matcher m = pat_charset.matcher(first_s);
				if( m.find() ) {
					String enc_str = m.group(1);
					if( enc_str.compareToIgnoreCase("UTF-8") == 0 ){
						encoding = CODE_UTF8;
					}
					else if( enc_str.compareToIgnoreCase("Shift_JIS") == 0
							|| enc_str.compareToIgnoreCase("Shift-JIS") == 0
							|| enc_str.compareToIgnoreCase("x-sjis") == 0
							|| enc_str.compareToIgnoreCase("Windows-31J") == 0)
					{
						encoding = CODE_SJIS;
					}
					else if( enc_str.compareToIgnoreCase("ISO-2022-JP") == 0 ){
						encoding = CODE_JIS;
					}
					else if( enc_str.compareToIgnoreCase("EUC-JP") == 0 ){
						encoding = CODE_EUC;
					}
					else{
						encoding = CODE_UTF8;
					}
					return encoding;
				}
				else{//No charset: a non-Japanese lang attribute means UTF-8
					// With no charset, lang="ja" or no lang at all falls through to the byte
					// checks below.
					m = pat_lang.matcher(first_s);
					if( m.find() ){
						String lang = m.group(1);
						if( !(lang.compareToIgnoreCase("ja") == 0) ){
							encoding = CODE_UTF8;
							return encoding;
						}
					}
				}
			}
		}

		//------------------------------------------------------
		// Decide whether it is UTF-8

		if( isUtf8( buf, length) ){
			encoding = CODE_UTF8;
			return encoding;
		}

		// ESC followed by $@, $B, (J or (B marks ISO-2022-JP.
		for (int i = 0; i < length; i++) {
			int b = buf[i] & 0xff;
			if( b == esc ){
				if( (i+2)<length ){
					// JIS escape sequences
					if( buf[i+1] == 0x24 && (buf[i+2] == 0x40 || buf[i+2] == 0x42) ){
						encoding = CODE_JIS;
						return encoding;
					}
					if( buf[i+1] == 0x28 && (buf[i+2] == 0x4a || buf[i+2] == 0x42) ){
						encoding = CODE_JIS;
						return encoding;
					}
				}
			}
			else if( b > 0x7f ){
				// 0x80-0xA0 only occurs in Shift_JIS
				if( b < 0xa1 ){
					encoding = CODE_SJIS;
					return encoding;
				}
				isSJIS = !isSJIS;
				// Example: F0 sets isEUC and skips to the next byte; F1 then finds isEUC set and a
				// byte above EF, so the result is EUC-JP.
				if( b > 0xfc || (b > 0xef && isEUC) ){
					encoding = CODE_EUC;
					return encoding;
				}
				if( b >= 0xe0 ){
					isEUC = !isEUC;
					continue;
				}
				isEUC = false;
			}
			else{
				// an ASCII byte after an odd number of high bytes
				if( isSJIS ){
					encoding = CODE_SJIS;
					return encoding;
				}
				if( isEUC ){
					// An open EUC pair followed by a byte below 0x40 decides EUC-JP; any other
					// ASCII byte closes the pair.
					if( b < 0x40 ){
						encoding = CODE_EUC;
						return encoding;
					}
					isEUC = false;
				}
			}
		}

		// The scan found nothing decisive, so Shift_JIS is the default.
		encoding = CODE_SJIS;

		return encoding;
	}
}
