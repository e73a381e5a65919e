package info.lantador.bookviewer.pro;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;

/**
 * JIS X 0213 plane-row-cell codes ("1-85-23" in Aozora Bunko's gaiji notes) to Unicode, through
 * the Shift_JIS-2004 encoding of the cell and the JDK's x-SJIS_0213 charset.
 */
public class JISX0213Helper {
	private static final Charset SJIS_0213 = Charset.forName("x-SJIS_0213");

	/**
	 * The code point of the cell, or 0 when the cell holds no character. A cell that stands for a
	 * base character and a combining mark gives the composed character if there is one, else the
	 * base character.
	 */
	public static int toUnicode(int men, int ku, int ten) {
		if (ku < 1 || ku > 94 || ten < 1 || ten > 94) {
			return 0;
		}
		int s1;
		if (men == 1) {
			s1 = ku <= 62 ? (ku + 0x101) >> 1 : (ku + 0x181) >> 1;
		} else if (men == 2) {
			boolean inSjis = ku == 1 || (ku >= 3 && ku <= 5) || ku == 8 || (ku >= 12 && ku <= 15) || ku >= 78;
			if (!inSjis) {
				return 0;
			}
			s1 = ku >= 78 ? (ku + 0x19b) >> 1 : ((ku + 0x1df) >> 1) - (ku >> 3) * 3;
		} else {
			return 0;
		}
		int s2 = (ku % 2 == 1) ? ten + 0x3f + (ten >= 64 ? 1 : 0) : ten + 0x9e;
		try {
			CharBuffer chars = SJIS_0213.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(new byte[] { (byte) s1, (byte) s2 }));
			String s = Normalizer.normalize(chars, Normalizer.Form.NFC);
			return s.isEmpty() ? 0 : s.codePointAt(0);
		} catch (CharacterCodingException e) {
			return 0;
		}
	}
}
