/*
 * Prepares book text for speech: it expands Japanese repetition marks into the kana they stand
 * for, replaces ruby markup with its reading, and finds where each spoken chunk ends. The
 * constructor sorts the two kana tables that odoriji_replace binary-searches. It also stores the
 * context in a static field that findLastSpeechOffset reads for settings.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechHelper {

	private static Context mAppContext;
	/**
	 * Unvoiced kana; each one's voiced form in chars_dakuon is the next code point, e.g. か U+304B
	 * and が U+304C, so voicing is c++ and unvoicing is c--.
	 */
	char chars_seion[] = { 'か', 'き', 'く', 'け', 'こ',
			'さ', 'し', 'す', 'せ', 'そ',
			'た', 'ち', 'つ', 'て', 'と',
			'は', 'ひ', 'ふ', 'へ', 'ほ',
			'カ', 'キ', 'ク', 'ケ', 'コ',
			'サ', 'シ', 'ス', 'セ', 'ソ', 
			'タ', 'チ', 'ツ', 'テ', 'ト', 
			'ハ', 'ヒ', 'フ', 'ヘ', 'ホ' };
	char chars_dakuon[] = {	'が', 'ぎ', 'ぐ', 'げ', 'ご',
			'ざ', 'じ', 'ず', 'ぜ', 'ぞ',
			'だ', 'ぢ', 'づ', 'で', 'ど', 
			'ば', 'び', 'ぶ', 'べ', 'ぼ',
			'ガ', 'ギ', 'グ', 'ゲ', 'ゴ', 
			'ザ', 'ジ', 'ズ', 'ゼ', 'ゾ', 
			'ダ', 'ヂ', 'ヅ', 'デ', 'ド', 
			'バ', 'ビ', 'ブ', 'ベ', 'ボ'
		};
	
	/**
	 * Sorting is required because Arrays.binarySearch needs sorted input; each new helper replaces
	 * the shared static context.
	 */
	public SpeechHelper(Context cont) {
		mAppContext = cont;
		Arrays.sort(chars_seion);
		Arrays.sort(chars_dakuon);
	}
	/**
	 * Copies the text one character at a time, replacing each repetition mark with what it
	 * repeats: for "いろ／＼", "いろ" is copied, then at i = 2 "いろ" is appended again and the closing ＼
	 * skipped, giving "いろいろ".
	 */
	public String odoriji_replace(String txt) {

    	char chars[] =txt.toCharArray();
    	String buff="";
    	
    	String tmptxt="";
    	for (int i = 0; i < txt.length(); i++) 
    	{
    		if ((i>1 && i+1 <txt.length()) &&
    			( (chars[i] ==  '／' && chars[i+1] == '＼') ||
    			  (chars[i] ==  '〳' && chars[i+1] == '〵')) ) {
        		// A mark right after another mark reuses the text repeated last time (tmptxt)
        		// instead of scanning again.
        		if (!is_kunojiten(chars,i-2)) {
       				// Walks back over kana (U+3040–U+30FF) from two characters before the mark,
       				// stopping after a particle or a non-kana character, so the repeated span is
       				// at most five characters (j reaches i - 5).
       				int j = i-2;
       				while (j > 0 && i-j <= 4) {
       					if (chars[j] >= 0x3040 && chars[j] <= 0x30ff) {
       						if (chars[j-1] >= 0x3040 && chars[j-1] <= 0x30ff) {
       							if (is_kakujosi(chars,j-1)) break;
       						} else {
       							break;
       						}
       					} else {
       						break;
       					}
       					j--;
       				}	
       				tmptxt="";
       				while (j < i) {
       					tmptxt = tmptxt + String.valueOf(chars[j]);
       					j++;
       				}
       				buff = buff + tmptxt;

       			} else {
       				buff = buff + tmptxt;
       			}
    			i=i+1;
				
			} else if ( (i>1 && i+2 <txt.length() && 
    			  (chars[i] ==  '／' && chars[i+1] == '″'&& chars[i+2] == '＼')) ||
    			 (i>1 && i+1 <txt.length() &&
    			   (chars[i] ==  '〴' && chars[i+1] == '〵')) ){
        		if (!is_kunojiten(chars,i-2)) {
       				int j = i-2;
       				while (j > 0 && i-j <= 4) {
       					if (chars[j] >= 0x3040 && chars[j] <= 0x30ff) {
       						if (chars[j-1] >= 0x3040 && chars[j-1] <= 0x30ff) {
       							if (is_kakujosi(chars,j-1)) break;
       						} else {
       							break;
       						}
       					} else {
       						break;
       					}
       					j--;
       				}	
       				tmptxt="";
       				// 繰り返しの先頭文字だけを濁音にする
       				int start = j;
       				while (j < i) {
       					char c = chars[j];
       					
       					// With "とき〴〵" the span starts at と, which becomes ど, giving "ときどき".
       					if ((j == start) && 
       						Arrays.binarySearch( chars_seion, c ) >= 0 ) {
       						c++;
       					}
       					tmptxt = tmptxt + String.valueOf(c);
       					j++;
       				}
       				buff = buff + tmptxt;

       			} else {
       				buff = buff + tmptxt;
       			}
       			// The ／″＼ form is three characters, so two more are skipped; 〴〵 needs one.
       			if (chars[i] == '／')
       				i=i+2;
       			else
       				i=i+1;
				
			} else {
    			// Repeats the nearest earlier character that is not ヽ, unvoiced, so "ばゝ" reads
    			// "ばは".
    			if (i>0 && (chars[i] == 'ヽ' || chars[i] == 'ゝ')) {
    				int j = i-1;
    				char c = chars[j];
    				while (c == 'ヽ' && j > 0) { j--; c=chars[j]; }
    				if ( Arrays.binarySearch( chars_dakuon, c ) >= 0 )
    					 c--;
    				
    				buff = buff + String.valueOf(c);
    			} else if (i>0 && (chars[i] == 'ヾ' || chars[i] == 'ゞ')) {
    				int j = i-1;
    				char c = chars[j];
    				
    				if ( Arrays.binarySearch( chars_seion, c ) >= 0 )
    					 c++;
       				
       				buff = buff + String.valueOf(c);
    				
    			} else {
    				buff = buff + String.valueOf(chars[i]);
    			}
			}
    	}
    	
    	return buff;
	}

	/**
	 * True when index starts a two-character mark or holds the ″ of ／″＼; it reads index+1, so
	 * index must be before the last character.
	 */
	public static boolean is_kunojiten(char chars[], int index) {
		if ( ( chars[index] == '／' && chars[index+1] == '＼') ||
			 ( chars[index] == '〳' && chars[index+1] == '〵') ||
			 ( chars[index] == '〴' && chars[index+1] == '〵') ||
			 ( index>0 && chars[index-1] == '／'
			 			&& chars[index] == '″' 
			 			&& chars[index+1] == '＼') )
			return true;
		else
			return false;
	}
	
	/**
	 * Checks one-character particles, then にて, から and より ending at index; index 0 always gives
	 * false.
	 */
	public static boolean is_kakujosi(char chars[], int index) {
		boolean ret=false;
		
		if (index > 0) {
			if ( chars[index] == 'が' ||
				 chars[index] == 'の' ||
				 chars[index] == 'を' ||
				 chars[index] == 'に' ||
				 chars[index] == 'へ' ||
				 chars[index] == 'と' ||
				 chars[index] == 'は' ||
				 chars[index] == 'も' ) {
									
				ret=true;
			} else {
				if ((chars[index-1] == 'に' && chars[index] == 'て') ||
					(chars[index-1] == 'か' && chars[index] == 'ら') ||
					(chars[index-1] == 'よ' && chars[index] == 'り'))
					ret=true;
			}
		}
		return ret;
	}

	/**
	 * Explicit ruby ｜base《reading》; the reading may include kana and the ／″＼ mark characters.
	 */
	public static final Pattern pat_ruby = Pattern.compile("｜(.*?)《([\\u3041-\\u30FF\\uFF0F\\u2033\\uFF3C]*?)》");
	/**
	 * Implicit ruby: a run of kanji (also 々, 〇, 〻, ※) directly before 《reading》.
	 */
	public static final Pattern pat_ruby2 = Pattern.compile("([※々〇〻㐀-\u9FFF\uF900-\uFAFF]*?)《([\\u3041-\\u30FF\\uFF0F\\u2033\\uFF3C]*?)》");
	/**
	 * Replaces ruby with its reading and a space, explicit form first: "｜東京《とうきょう》へ" becomes
	 * "とうきょう へ".
	 */
	public String ruby_replace(String txt) {
		Matcher m = pat_ruby.matcher(txt);
		boolean res = m.find();
		if (res) {
			txt = m.replaceAll("$2 ");
		}
		m = pat_ruby2.matcher(txt);
		res = m.find();
		if (res) {
			txt = m.replaceAll("$2 ");
		}

		return txt;
	}
	/**
	 * The second set omits both commas, giving longer chunks when the separator setting is not 1.
	 */
	public static final Pattern pat_breakSpeech = Pattern.compile("[。、,;()（）\r\n\t]");
	public static final Pattern pat_breakSpeech2 = Pattern.compile("[。;()（）\r\n\t]");
	/**
	 * Returns the index of the first break character (or of a period before whitespace) after
	 * mspeechOffset, or text.length() - 1 if none; a '。' before 」, 』, ） or ― returns the next
	 * index, so "はい。」" from 0 gives 3.
	 */
	public int findLastSpeechOffset(int mspeechOffset, String text) {
		int lastoffset=mspeechOffset+1;

		while(lastoffset < text.length()-1) {
			char srcChar = text.charAt(lastoffset);

			if (Settings.getAozoraRuby(mAppContext) == 1 && srcChar == '［' && lastoffset<text.length()-2
					&& text.charAt(lastoffset+1) == '＃') {
				// ［＃…］の注記をスキップ
				while (lastoffset<text.length()-1 && srcChar != '］') {
					lastoffset++;
					srcChar = text.charAt(lastoffset);
				}
				continue;
			}
			// A period only ends a chunk before whitespace, so "3.5" is not split.
			if ( srcChar == '.' && lastoffset < text.length()-1 ) {
				char srcNextChar = text.charAt(lastoffset+1);
				if (srcNextChar == ' ' || srcNextChar=='\r' || srcNextChar=='\n' || srcNextChar=='\t') {
					break;
				}
			}
			Matcher m;
			if ( Settings.getTTSSeparator(mAppContext) == 1) {
				m= pat_breakSpeech.matcher(String.valueOf(srcChar));
			} else {
				m= pat_breakSpeech2.matcher(String.valueOf(srcChar));
			}
			boolean res = m.find();
			if ( res == true){
				if (srcChar == '。' && lastoffset < text.length()-1 ) {
					char srcNextChar = text.charAt(lastoffset+1);
					if (srcNextChar == '」' || srcNextChar=='』' || srcNextChar=='）' || srcNextChar=='―') {
						lastoffset++;
					}
				} 
				break;
			}
			lastoffset++;
		}
		return lastoffset;
	}
}
