/*
 * Stores and reads the reader's user settings in the default SharedPreferences of a given Context,
 * and shows part of them as an editable preference screen. The activity picks one of two XML
 * screens from an intent extra. It then wires each list preference it finds, so that its summary
 * shows the label of the chosen value both when the screen opens and after each change. The static
 * getters and setters can be called with any Context and share no state except the preference file
 * itself, so a getter and its setter must agree on the stored type of their key. List-backed
 * settings are kept as strings and parsed on read, while positions and UI state are kept as ints
 * or booleans.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Extends the framework PreferenceActivity, which persists each preference in the default
 * SharedPreferences under its key. That is the same store the static accessors below read, so a
 * change made on this screen is seen by the next getter call.
 */
public class Settings extends PreferenceActivity {
	/**
	 * Each string is the key a value is saved under. For a preference shown on screen,
	 * findPreference only returns an object if the XML declares the same key. onCreate and most
	 * accessors spell these keys as string literals instead of using the constants, so changing a
	 * constant's text does not change those lookups, and the two must be edited together. Changing
	 * the text of a key on an installed app leaves the old value behind under the old name, and
	 * the getter then returns its default.
	 */
	public static final String PAGE_DIRECTION = "PageDirection";
	public static final String PDF_DIRECTION = "PDFDirection";
	public static final String FORCE_VERTICAL_JP = "forceVerticalJp";
	public static final String LINE_SPACING = "LineSpacing";
	public static final String SCREEN_BRIGHTNESS = "screenBrightness";
	public static final String CUSTOM_FONT = "CustomFont";
	public static final String CUSTOM_FONT2 = "CustomFont2";
	public static final String DATA_PATH = "DataPath";
	public static final String DOCUMENT_ROOT = "DocumentRoot";
	public static final String LAST_FILEPATH = "LastFilePath";
	public static final String LAST_URI = "LastUri";
	public static final String LAST_TITLE = "LastTitle";
	public static final String LAST_OFFSET = "LastOffset";
	public static final String LAST_PAGE_DIRECTION = "LastPageDirection";
	public static final String LAST_DOCNUM = "DocNum";
	public static final String LAST_PROGRESS = "LastProgress";
	public static final String OVERSCROLL = "OverScroll";
	public static final String PUBLISHER_FIRST_POS = "publisher_first_position";
	public static final String LAST_FOLDER = "LastFolder";
	public static final String CURRENT_TAB = "CurrentTab";
	public static final String BOOKSHELF_STYLE = "bookshelfStyle";
	public static final String CUR_BOOKSHELF = "curBookShelf";
	public static final String CUR_MENU_ID = "curMenuId";
	public static final String FONTSIZE = "FontSize";
	public static final String LRFONTSIZE = "LRFontSize";
	public static final String PAGE_ANIMATION = "PageAnimation";
	public static final String FONTNAME = "FontName";
	public static final String BACKGROUND = "Background";
	public static final String SCREEN_ORIENTATION = "ScreenOrientation";
	public static final String HIDE_TITLE = "HideTitle";
	public static final String CHAR_OUTLINE = "CharOutline";
	public static final String BOLD_FONT = "BoldFont";
	public static final String AOZORA_RUBY = "AozoraRuby";
	public static final String REPL_LONG_VOWEL = "ReplLongVowel";
	public static final String VOLUME_KEY = "VolumeKey";
	public static final String IMMERSIVE = "Immersive";
	public static final String KEEP_SCREEN_ON = "KeepScreenOn";
	/**
	 * The two color keys hold raw ints and the two _ENABLED keys hold booleans, unlike the list
	 * keys, which hold strings. Reading any of them with the wrong typed getter throws
	 * ClassCastException.
	 */
	public static final String BG_COLOR = "key_bg_color";
	public static final String BG_COLOR_ENABLED = "key_bg_color_enabled";
	public static final String TEXT_COLOR = "key_text_color";
	public static final String TEXT_COLOR_ENABLED = "key_text_color_enabled";
	public static final String LOCALE = "Locale";
	public static final String STATUS_BAR = "StatusBar";
	public static final String PDF_PASSWORD = "PDFPassword";
	public static final String MAX_RANKING = "MaxRanking";
	public static final String UNKNOWN_CHAR = "UnknownChar";
	public static final String MARGIN_SIZE = "MarginSize";
	public static final String CLEAR_EPUB_CACHE = "clearEPUBCache2";
	public static final String TITLE_GOTHIC = "TitleGothic";
	public static final String BOOKLIST_INLINE = "BookListInline";
	public static final String COMBINE_BM_INDEX = "CombineBMIndex";
	public static final String WHATSNEW_IN_REALTIME = "WhatsNewInRealTime";
	public static final String NIGHT_MODE = "nightMode";
	public static final String PARSE_CHARREF = "ParseCharRef";
	public static final String SORT_KIND = "SortKind";
	public static final String SORT_ORDER = "SortOrder";
	public static final String EXT_DICTIONARY = "ExtDictionary";
	public static final String SPEECH_SPEED = "speechSpeed";
	public static final String SPEECH_PITCH = "speechPitch";
	public static final String KANA_HALF_CONV = "KanaHalfConv";
	public static final String THUMBNAILS = "Thumbnails";
	public static final String PARSER = "Parser";
	public static final String TTS_SEPARATOR = "TTSSeparator";
	public static final String EPUB_VIEWER = "EPubView";
	public static final String SHOW_TIME = "ShowTime";
	public static final String DESCRIPTION_LEVEL = "descriptionLevel";
	public static final String MULTI_COLUMN = "multiColumn";
	public static final String COVER_PAGE = "coverPage";
	public static final String OLD_NEW_CHAR_CONV = "OldNewCharConv";
	public static final String OPEN_LAST_READING_FILE = "OpenLastReadingFile";
	public static final String NFILES_IN_DIR = "NFilesInDir";
	public static final String TTS_LOCALE = "TTSLocale";
	public static final String DB_SOURCE = "DBSource";
	/**
	 * Name of the int extra that onCreate reads from the launching Intent to pick the screen
	 * variant.
	 */
	public static final String INTENT_SMALL_SET = "small_set";
	/**
	 * A value of 1 loads settings_small. Any other value loads the full settings XML, and only 0
	 * also wires the extra block of list preferences at the end of onCreate.
	 */
	private int small_set = 0;

	/**
	 * Fallback that getFontName returns when no font name has been saved.
	 */
	public static final String DEFAULT_FONTNAME ="IPA Mincho";
	/**
	 * One listener instance is shared by every list preference wired in onCreate. It forwards to
	 * the private method below, so all of them update their summary the same way.
	 */
	private Preference.OnPreferenceChangeListener listPreference_OnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return listPreference_OnPreferenceChange(preference, newValue);
		}
	};
	
	/**
	 * Sets the summary to the human-readable label of the value about to be saved. newValue is the
	 * stored value string, so findIndexOfValue maps it to its position, and that position indexes
	 * the parallel entries array. For example, with values {"14","18"} and entries
	 * {"Small","Large"}, choosing "18" gives index 1 and the summary "Large". Returning true lets
	 * the preference persist the new value; returning false would discard the change.
	 */
	private boolean listPreference_OnPreferenceChange(Preference preference, Object newValue) {
		// The cast holds only because this listener is attached to ListPreference objects alone;
		// attaching it to another preference type would throw ClassCastException here.
		ListPreference listPref = (ListPreference)preference;
		int idx = listPref.findIndexOfValue((String)newValue);
		CharSequence entryValue = listPref.getEntries()[idx];
		Preference p = preference;
		p.setSummary(entryValue);
		return true;
	}
	
	/**
	 * The same forwarding pattern for text-entry preferences, whose summary is the raw text rather
	 * than a label mapped from a value.
	 */
	private Preference.OnPreferenceChangeListener editTextPreference_OnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return editTextPreference_OnPreferenceChange(preference, newValue);
		}
	};
	
	/**
	 * Shows the string form of newValue as the summary and accepts the change by returning true.
	 * toString needs a non-null newValue.
	 */
	private boolean editTextPreference_OnPreferenceChange(Preference preference, Object newValue) {
		Preference p = preference;
		p.setSummary(newValue.toString());
		return true;
	}

	/**
	 * Inflates the chosen screen, then, for each list preference present, attaches the shared
	 * listener and sets the starting summary. The explicit setSummary(getEntry()) is needed
	 * because the listener only fires on later changes. Without it, the summary would show
	 * whatever the XML declares until the user picks a value. getEntry returns the label for the
	 * value currently stored, matched through the same values/entries pairing the listener uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset before reading the extra, so that a missing bundle leaves the full screen
		// selected. Bundle.getInt also returns 0 when the key is absent, which gives the same
		// result.
		small_set = 0;
		Intent i = this.getIntent();
		Bundle args = i.getExtras();
		if (args != null) {
			small_set = args.getInt(INTENT_SMALL_SET);
		}
		// addPreferencesFromResource must run before any findPreference call, because
		// findPreference only searches preferences that have already been inflated.
		if (small_set == 1) {
			addPreferencesFromResource(R.xml.settings_small);
		} else {
			addPreferencesFromResource(R.xml.settings);
		}
		
		// Every block follows the same pattern. The null check lets the same code serve both XML
		// variants, which need not contain every key. To add a new list setting, copy a block with
		// its null check and use the key the XML declares.
		ListPreference fontSizePreference = (ListPreference)findPreference("FontSize");
		if (fontSizePreference != null) {
			fontSizePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			fontSizePreference.setSummary(fontSizePreference.getEntry());
		}

		// LRFontSize is a separate list from FontSize; getLRFontSize reads it with its own default
		// of 16.
		ListPreference LRfontSizePreference = (ListPreference)findPreference("LRFontSize");
		if (LRfontSizePreference != null) {
			LRfontSizePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			LRfontSizePreference.setSummary(LRfontSizePreference.getEntry());
		}
		
		ListPreference screenOrientationPreference = (ListPreference)findPreference("ScreenOrientation");
		if (screenOrientationPreference != null) {
			screenOrientationPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			screenOrientationPreference.setSummary(screenOrientationPreference.getEntry());
		}
		
		ListPreference backgroundPreference = (ListPreference)findPreference("Background");
		if (backgroundPreference != null) {
			backgroundPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			backgroundPreference.setSummary(backgroundPreference.getEntry());
		}
		
		// The value chosen here is what getPageDirection parses, and setPageDirection writes to
		// the same key in the same string form, so this summary follows changes from either path.
		ListPreference pageDirectionPreference = (ListPreference)findPreference("PageDirection");
		if (pageDirectionPreference != null) {
			pageDirectionPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			pageDirectionPreference.setSummary(pageDirectionPreference.getEntry());
		}
		
		ListPreference pageAnimationPreference = (ListPreference)findPreference("PageAnimation");
		if (pageAnimationPreference != null) {
			pageAnimationPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			pageAnimationPreference.setSummary(pageAnimationPreference.getEntry());
		}
		
		ListPreference lineSpacingPreference = (ListPreference)findPreference("LineSpacing");
		if (lineSpacingPreference != null) {
			lineSpacingPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			lineSpacingPreference.setSummary(lineSpacingPreference.getEntry());
		}

		ListPreference boldFontPreference = (ListPreference)findPreference("BoldFont");
		if (boldFontPreference != null) {
			boldFontPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			boldFontPreference.setSummary(boldFontPreference.getEntry());
		}

		ListPreference aozoraRubyPreference = (ListPreference)findPreference("AozoraRuby");
		if (aozoraRubyPreference != null) {
			aozoraRubyPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			aozoraRubyPreference.setSummary(aozoraRubyPreference.getEntry());
		}
		
		ListPreference replLongVowelPreference = (ListPreference)findPreference("ReplLongVowel");
		if (replLongVowelPreference != null) {
			replLongVowelPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			replLongVowelPreference.setSummary(replLongVowelPreference.getEntry());
		}

		ListPreference volumeKeyPreference = (ListPreference)findPreference("VolumeKey");
		if (volumeKeyPreference != null) {
			volumeKeyPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			volumeKeyPreference.setSummary(volumeKeyPreference.getEntry());
		}
		
		ListPreference hideTitlePreference = (ListPreference)findPreference("HideTitle");
		if (hideTitlePreference != null) {
			hideTitlePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			hideTitlePreference.setSummary(hideTitlePreference.getEntry());
		}
		
		ListPreference charOutlinePreference = (ListPreference)findPreference("CharOutline");
		if (charOutlinePreference != null) {
			charOutlinePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			charOutlinePreference.setSummary(charOutlinePreference.getEntry());
		}			

		ListPreference unknownCharPreference = (ListPreference)findPreference("UnknownChar");
		if (unknownCharPreference != null) {
			unknownCharPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			unknownCharPreference.setSummary(unknownCharPreference.getEntry());
		}			
		
		ListPreference marginSizePreference = (ListPreference)findPreference("MarginSize");
		if (marginSizePreference != null) {
			marginSizePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			marginSizePreference.setSummary(marginSizePreference.getEntry());
		}	
		
		// The on-screen key is "clearEPUBCache2", the same literal that getClearEPUBCache and the
		// CLEAR_EPUB_CACHE constant use.
		ListPreference clearEPUBCachePreference = (ListPreference)findPreference("clearEPUBCache2");
		if (clearEPUBCachePreference != null) {
			clearEPUBCachePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			clearEPUBCachePreference.setSummary(clearEPUBCachePreference.getEntry());
		}	
		
		ListPreference titleGothicPreference = (ListPreference)findPreference("TitleGothic");
		if (titleGothicPreference != null) {
			titleGothicPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			titleGothicPreference.setSummary(titleGothicPreference.getEntry());
		}	
		
		ListPreference forceVerticalJpPreference = (ListPreference)findPreference("forceVerticalJp");
		if (forceVerticalJpPreference != null) {
			forceVerticalJpPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			forceVerticalJpPreference.setSummary(forceVerticalJpPreference.getEntry());
		}	
		
		ListPreference extDictionaryPreference = (ListPreference)findPreference("ExtDictionary");
		if (extDictionaryPreference != null) {
			extDictionaryPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			extDictionaryPreference.setSummary(extDictionaryPreference.getEntry());
		}				

		ListPreference ttsSeparatorPreference = (ListPreference)findPreference("TTSSeparator");
		if (ttsSeparatorPreference != null) {
			ttsSeparatorPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			ttsSeparatorPreference.setSummary(ttsSeparatorPreference.getEntry());
		}		
		
		ListPreference EPubViewPreference = (ListPreference)findPreference("EPubView");
		if (EPubViewPreference != null) {
			EPubViewPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			EPubViewPreference.setSummary(EPubViewPreference.getEntry());
		}		

		ListPreference showTimePreference = (ListPreference)findPreference("ShowTime");
		if (showTimePreference != null) {
			showTimePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			showTimePreference.setSummary(showTimePreference.getEntry());
		}		
		
		ListPreference descriptionLevelPreference = (ListPreference)findPreference("descriptionLevel");
		if (descriptionLevelPreference != null) {
			descriptionLevelPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			descriptionLevelPreference.setSummary(descriptionLevelPreference.getEntry());
		}		

		ListPreference multiColumnPreference = (ListPreference)findPreference("multiColumn");
		if (multiColumnPreference != null) {
			multiColumnPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			multiColumnPreference.setSummary(multiColumnPreference.getEntry());
		}
		
		ListPreference coverPagePreference = (ListPreference)findPreference("coverPage");
		if (coverPagePreference != null) {
			coverPagePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			coverPagePreference.setSummary(coverPagePreference.getEntry());
		}
		
		ListPreference oldNewCharPreference = (ListPreference)findPreference("OldNewCharConv");
		if (oldNewCharPreference != null) {
			oldNewCharPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			oldNewCharPreference.setSummary(oldNewCharPreference.getEntry());
		}	
		
		ListPreference kanaHalfPreference = (ListPreference)findPreference("KanaHalfConv");
		if (kanaHalfPreference != null) {
			kanaHalfPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			kanaHalfPreference.setSummary(kanaHalfPreference.getEntry());
		}	
		
		ListPreference thumbnailsPreference = (ListPreference)findPreference("Thumbnails");
		if (thumbnailsPreference != null) {
			thumbnailsPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			thumbnailsPreference.setSummary(thumbnailsPreference.getEntry());
		}		

		ListPreference nFilesInDirPreference = (ListPreference)findPreference("NFilesInDir");
		if (nFilesInDirPreference != null) {
			nFilesInDirPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			nFilesInDirPreference.setSummary(nFilesInDirPreference.getEntry());
		}

		// Unlike the blocks around it, the result is used without a null check. The TTSLocale key
		// therefore has to be present in both settings and settings_small.
		ListPreference ttsLocalePreference = (ListPreference)findPreference("TTSLocale");
		ttsLocalePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		ttsLocalePreference.setSummary(ttsLocalePreference.getEntry());

		// This block runs only for the full screen with small_set 0. With 1 it is skipped, and
		// with any other extra value the full XML still loads but these summaries keep their XML
		// text and get no listener.
		if (small_set == 0) {
			ListPreference localePreference = (ListPreference) findPreference("Locale");
			if (localePreference != null) {
				localePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				localePreference.setSummary(localePreference.getEntry());
			}
			
			ListPreference openLastReadingFilePreference = (ListPreference) findPreference("OpenLastReadingFile");
			if (openLastReadingFilePreference != null) {
				openLastReadingFilePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				openLastReadingFilePreference.setSummary(openLastReadingFilePreference.getEntry());
			}
			
			ListPreference immersivePreference = (ListPreference) findPreference("Immersive");
			if (immersivePreference != null) {
				immersivePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				immersivePreference.setSummary(immersivePreference.getEntry());
			}

			ListPreference KeepScreenOnPreference = (ListPreference) findPreference("KeepScreenOn");
			if (KeepScreenOnPreference != null) {
				KeepScreenOnPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				KeepScreenOnPreference.setSummary(KeepScreenOnPreference.getEntry());
			}
			
			ListPreference statusBarPreference = (ListPreference) findPreference("StatusBar");
			if (statusBarPreference != null) {
				statusBarPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				statusBarPreference.setSummary(statusBarPreference.getEntry());
			}

			ListPreference maxRankingPreference = (ListPreference) findPreference("MaxRanking");
			if (maxRankingPreference != null) {
				maxRankingPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				maxRankingPreference.setSummary(maxRankingPreference.getEntry());
			}
			
			ListPreference pdfDirectionPreference = (ListPreference) findPreference("PDFDirection");
			if (pdfDirectionPreference != null) {
				pdfDirectionPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				pdfDirectionPreference.setSummary(pdfDirectionPreference.getEntry());
			}

			ListPreference whatsNewInRealTimePreference = (ListPreference) findPreference("WhatsNewInRealTime");
			if (whatsNewInRealTimePreference != null) {
				whatsNewInRealTimePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				whatsNewInRealTimePreference.setSummary(whatsNewInRealTimePreference.getEntry());
			}

			ListPreference nightModePreference = (ListPreference) findPreference("nightMode");
			if (nightModePreference != null) {
				nightModePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				nightModePreference.setSummary(nightModePreference.getEntry());
			}		

			ListPreference parseCharRefPreference = (ListPreference) findPreference("ParseCharRef");
			if (parseCharRefPreference != null) {
				parseCharRefPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				parseCharRefPreference.setSummary(parseCharRefPreference.getEntry());
			}		
			
			ListPreference combineBMIndexPreference = (ListPreference) findPreference("CombineBMIndex");
			if (combineBMIndexPreference != null) {
				combineBMIndexPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				combineBMIndexPreference.setSummary(combineBMIndexPreference.getEntry());
			}
			
			ListPreference ParserPreference = (ListPreference) findPreference("Parser");
			if (ParserPreference != null) {
				ParserPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				ParserPreference.setSummary(ParserPreference.getEntry());
			}		
			
			ListPreference booklistInlinePreference = (ListPreference) findPreference("BookListInline");
			if (booklistInlinePreference != null) {
				booklistInlinePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				booklistInlinePreference.setSummary(booklistInlinePreference.getEntry());
			}			
			
			ListPreference dbSourcePreference = (ListPreference) findPreference("DBSource");
			if (dbSourcePreference != null) {
				dbSourcePreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
				dbSourcePreference.setSummary(dbSourcePreference.getEntry());
			}		
		}
	}

	/**
	 * Returns an empty string when no custom font has been saved.
	 */
	public static String getCustomFont(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("CustomFont", "");	
	}

	/**
	 * Setters in this class use commit, which writes to disk on the calling thread before
	 * returning. The value is therefore stored once the call returns, at the cost of blocking that
	 * thread.
	 */
	public static void setCustomFont(Context context, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("CustomFont", value);
		editor.commit();
	}
	
	/**
	 * Second custom-font slot, kept under its own key with the same empty-string default as the
	 * first.
	 */
	public static String getCustomFont2(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("CustomFont2", "");	
	}

	public static void setCustomFont2(Context context, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("CustomFont2", value);
		editor.commit();
	}
	
	/**
	 * The default is computed on every call from the app-specific external files directory. A
	 * saved DataPath string replaces it entirely and is returned without any check.
	 */
	public static String getDataPath(Context context) {
		String defDataPath = context.getExternalFilesDir(null).getAbsolutePath();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("DataPath", defDataPath);	
	}
	
	/**
	 * Falls back to the root path of shared external storage when no DocumentRoot has been saved.
	 */
	public static String getDocumentRoot(Context context) {
		String defDocumentRoot = Environment.getExternalStorageDirectory().getPath();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("DocumentRoot", defDocumentRoot);	
	}

	/**
	 * The last-opened file path, URI, title and folder are plain strings that read back as "" when
	 * nothing has been saved.
	 */
	public static String getLastFilePath(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("LastFilePath", "");	
	}

	public static void setLastFilePath(Context context, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LastFilePath", value);
		editor.commit();
	}

	public static String getLastUri(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("LastUri", "");	
	}

	public static void setLastUri(Context context, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LastUri", value);
		editor.commit();
	}
	
	public static String getLastTitle(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("LastTitle", "");	
	}
	
	public static void setLastTitle(Context context, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LastTitle", value);
		editor.commit();
	}
	
	/**
	 * Int-typed keys such as this one are written with putInt and must be read with getInt, unlike
	 * the string-backed list settings. The default is 0 when nothing is saved.
	 */
	public static int getLastOffset(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("LastOffset", 0);	
	}

	public static void setLastOffset(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("LastOffset", value);
		editor.commit();
	}

	/**
	 * The key text is "DocNum", not a name built from the method name, and the default is 0.
	 */
	public static int getLastDocNum(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("DocNum", 0);	
	}

	public static void setLastDocNum(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("DocNum", value);
		editor.commit();
	}

	/**
	 * Stored as an int, unlike PageDirection, which is stored as a string, so the two keys cannot
	 * share one accessor style.
	 */
	public static int getLastPageDirection(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("LastPageDirection", 0);	
	}

	public static void setLastPageDirection(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("LastPageDirection", value);
		editor.commit();
	}

	public static int getLastProgress(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("LastProgress", 0);	
	}

	public static void setLastProgress(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("LastProgress", value);
		editor.commit();
	}
	
	/**
	 * Reads the stored int into a local before returning it; the default is 0.
	 */
	public static int getPublisherFirstPos(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pos = sharedPref.getInt("publisher_first_position", 0);
		return pos;	
	}

	public static void setPublisherFirstPos(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("publisher_first_position", value);
		editor.commit();
	}
	
	public static String getLastFolder(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("LastFolder", "");	
	}

	public static void setLastFolder(Context context, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LastFolder", value);
		editor.commit();
	}

	/**
	 * PageDirection is stored as a string because the list preference on the settings screen
	 * writes strings. The default "0" parses to 0. A saved value that is not a decimal integer
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getPageDirection(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pageDirection = Integer.parseInt(sharedPref.getString("PageDirection", "0"));
		return pageDirection;
	}

	/**
	 * Writes the direction as a decimal string, for example 1 becomes "1". The list preference can
	 * then match it against its values, and getPageDirection can parse it back. Writing it with
	 * putInt instead would make the getString calls on this key throw ClassCastException.
	 */
	public static void setPageDirection(Context context, int direction) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("PageDirection", String.valueOf(direction));
		editor.commit();
	}
	
	/**
	 * Same string-backed form as PageDirection, under its own key; the default is 0.
	 */
	public static int getPDFDirection(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int pdfDirection = Integer.parseInt(sharedPref.getString("PDFDirection", "0"));
		return pdfDirection;
	}
	
	public static void setPDFDirection(Context context, int direction) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("PDFDirection", String.valueOf(direction));
		editor.commit();
	}
	
	/**
	 * Parsed from a string list value; the default is 0.
	 */
	public static int getForceVerticalJp(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int forceVerticalJp = Integer.parseInt(sharedPref.getString("forceVerticalJp", "0"));
		return forceVerticalJp;
	}
	
	/**
	 * Stored as a float in string form. The default "1.8" parses to 1.8f, and a value that is not
	 * a float makes parseFloat throw NumberFormatException.
	 */
	public static float getLineSpacingPercent(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		float lineSpacingPercent = Float.parseFloat(sharedPref.getString("LineSpacing", "1.8"));
		return lineSpacingPercent;
	}
	
	/**
	 * String.valueOf(float) produces the text that parseFloat reads back unchanged, so a round
	 * trip keeps the value; for example, 1.5f is stored as "1.5" and read back as 1.5f.
	 */
	public static void setLineSpacingPercent(Context context, float lineSpacingPercent) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LineSpacing", String.valueOf(lineSpacingPercent));
		editor.commit();
	}
	
	/**
	 * Stored as a string and parsed as a float. When nothing is saved, the default "-1" gives
	 * -1.0f.
	 */
	public static float getScreenBrightness(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		float screenBrightness = Float.parseFloat(sharedPref.getString("screenBrightness", "-1"));
		return screenBrightness;
	}
	
	/**
	 * Writes the float's decimal text so that getScreenBrightness can parse it back.
	 */
	public static void setScreenBrightness(Context context, float screenBrightness) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("screenBrightness", String.valueOf(screenBrightness));
		editor.commit();
	}
	
	/**
	 * Tab index stored as an int; the default is 0.
	 */
	public static int getCurrentTab(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("CurrentTab", 0);
	}

	public static void setCurrentTab(Context context, int currentTab) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("CurrentTab", currentTab);
		editor.commit();
	}

	/**
	 * Stored as a plain string, with "" when nothing has been saved.
	 */
	public static String getCurMenuId(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("curMenuId", "");	
	}

	public static void setCurMenuId(Context context, String id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("curMenuId", id);
		editor.commit();
	}

	/**
	 * Bookshelf index and style are stored as ints, each with a default of 0.
	 */
	public static int getCurBookShelf(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("curBookShelf", 0);	
	}

	public static void setCurBookShelf(Context context, int curBookShelf) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("curBookShelf", curBookShelf);
		editor.commit();
	}

	public static int getBookShelfStyle(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("bookshelfStyle", 0);	
	}

	public static void setBookShelfStyle(Context context, int bookshelfStyle) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("bookshelfStyle", bookshelfStyle);
		editor.commit();
	}

	/**
	 * Parsed from the string the FontSize list stores; the default is 18 when nothing is saved.
	 */
	public static int getFontSize(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("FontSize", "18"));		
	}

	public static int getLRFontSize(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("LRFontSize", "16"));		
	}

	/**
	 * The default is 1, not 0, when nothing has been saved.
	 */
	public static int getPageAnimation(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("PageAnimation", "1"));		
	}

	/**
	 * Reads through the FONTNAME constant rather than a literal. The name is returned as a string
	 * without parsing and falls back to DEFAULT_FONTNAME.
	 */
	public static String getFontName(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(Settings.FONTNAME, DEFAULT_FONTNAME);		
	}

	/**
	 * ScreenOrientation and Background are both string list values parsed to int, each defaulting
	 * to 0.
	 */
	public static int getScreenOrientation(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("ScreenOrientation", "0"));		
	}
	
	public static int getBackground(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("Background", "0"));		
	}
	
	/**
	 * Parsed from the list value; the default is 0.
	 */
	public static int getOpenLastReadingFile(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("OpenLastReadingFile", "0"));		
	}

	/**
	 * One of the list settings whose default is 1 rather than 0.
	 */
	public static int getAozoraRuby(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("AozoraRuby", "1"));
	}
	
	public static int getBoldFont(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("BoldFont", "0"));
	}
	
	public static int getVolumeKey(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("VolumeKey", "0"));
	}

	/**
	 * The default is 1 when no value has been saved.
	 */
	public static int getImmersive(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("Immersive", "1"));
	}

	/**
	 * KeepScreenOn, StatusBar, HideTitle and CharOutline each parse a string list value and
	 * default to 0.
	 */
	public static int getKeepScreenOn(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("KeepScreenOn", "0"));
	}

	public static int getStatusBar(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("StatusBar", "0"));
	}
	
	public static int getHideTitle(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("HideTitle", "0"));
	}
	
	public static int getCharOutline(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("CharOutline", "0"));
	}
	
	/**
	 * The default here is 2, the only list default of that value in this class.
	 */
	public static int getUnknownChar(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("UnknownChar", "2"));
	}
	
	public static int getMarginSize(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("MarginSize", "0"));
	}
	
	/**
	 * Parsed from the list string; the default is 100 when nothing is saved.
	 */
	public static int getMaxRanking(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("MaxRanking", "100"));
	}

	/**
	 * Returned as the raw string without parsing; "system" is returned when nothing is saved.
	 */
	public static String getLocale(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("Locale", "system");
	}

	/**
	 * Both color-enabled flags are booleans that default to true.
	 */
	public static boolean getBgColorEnabled(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(BG_COLOR_ENABLED, true);
	}

	public static boolean getTextColorEnabled(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(TEXT_COLOR_ENABLED, true);
	}

	/**
	 * Colors are stored directly as ints, not as strings. The defaults are 0xFFFFFFFF for the
	 * background and 0xFF000000 for the text.
	 */
	public static int getBgColor(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(BG_COLOR, 0xFFFFFFFF);
	}

	public static int getTextColor(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(TEXT_COLOR, 0xFF000000);
	}
	
	/**
	 * Uses the key "clearEPUBCache2" and parses its list value; the default is 0.
	 */
	public static int getClearEPUBCache(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("clearEPUBCache2", "0"));
	}
	
	public static int getTitleGothic(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("TitleGothic", "0"));
	}

	/**
	 * Sort kind and sort order are ints written by their setters. The kind defaults to 0 and the
	 * order defaults to 1.
	 */
	public static int getSortKind(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("SortKind", 0);	
	}
	
	public static void setSortKind(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("SortKind", value);
		editor.commit();
	}
	
	public static int getSortOrder(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("SortOrder", 1);
	}
	
	public static void setSortOrder(Context context, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("SortOrder", value);
		editor.commit();
	}
	
	/**
	 * Parsed from the list string; the default is 3.
	 */
	public static int getExtDictionary(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("ExtDictionary", "3"));
	}

	/**
	 * Reads an int and replaces any value below 10, including 0 and negatives, with 50. For
	 * example, a stored 5 returns 50, a stored 10 returns 10, and an absent key returns 50 from
	 * the default.
	 */
	public static int getSpeechSpeed(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int i = sharedPref.getInt("speechSpeed", 50);
		if (i < 10) {
			i = 50;
		}
		return i;
	}

	/**
	 * Returned as stored with no clamping; the default is 5.
	 */
	public static int getSpeechPitch(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("speechPitch", 5);
	}

	/**
	 * The default string "-1" parses to -1 when nothing is saved.
	 */
	public static int getNightMode(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("nightMode", "-1"));
	}

	/**
	 * ParseCharRef and CombineBMIndex are string list values parsed to int, each defaulting to 0.
	 */
	public static int getParseCharRef(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("ParseCharRef", "0"));
	}

	public static int getCombineBMIndex(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("CombineBMIndex", "0"));
	}

	/**
	 * Returns the stored string as it is, or "" when nothing has been saved.
	 */
	public static String getPDFPassword(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("PDFPassword", "");
	}

	/**
	 * The default is 1.
	 */
	public static int getWhatsNewInRealTime(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("WhatsNewInRealTime", "1"));
	}
	
	/**
	 * KanaHalfConv defaults to 0, while Thumbnails below defaults to 1.
	 */
	public static int getKanaHalfConv(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("KanaHalfConv", "0"));
	}
	
	public static int getThumbnails(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("Thumbnails", "1"));
	}
	
	/**
	 * Parser and TTSSeparator are parsed from list strings, each defaulting to 0.
	 */
	public static int getParser(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("Parser", "0"));
	}
	
	public static int getTTSSeparator(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("TTSSeparator", "0"));
	}

	/**
	 * The key text is "EPubView"; the default is 1.
	 */
	public static int getEPubViewer(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("EPubView", "1"));
	}
	
	/**
	 * A boolean, not a string, under "OverScroll"; the default is true.
	 */
	public static boolean getOverScroll(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("OverScroll", true);
	}

	/**
	 * ReplLongVowel, descriptionLevel and coverPage each default to 1, while ShowTime,
	 * multiColumn, OldNewCharConv and BookListInline default to 0.
	 */
	public static int getReplLongVowel(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("ReplLongVowel", "1"));
	}

	public static int getShowTime(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("ShowTime", "0"));
	}

	public static int getDescriptionLevel(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("descriptionLevel", "1"));
	}

	public static int getmultiColumn(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("multiColumn", "0"));
	}

	public static int getCoverPage(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("coverPage", "1"));
	}

	public static int getOldNewCharConv(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("OldNewCharConv", "0"));
	}

	public static int getBooklistInline(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("BookListInline", "0"));
	}

	/**
	 * The int default is turned into its string form before lookup: defVal 0 becomes "0", which
	 * parses back to 0 when nothing has been saved.
	 */
	public static int getNFilesInDir(Context context) {
		int defVal = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("NFilesInDir", String.valueOf(defVal)));
	}

	/**
	 * Returned as the raw string; "ja" is returned when nothing has been saved.
	 */
	public static String getTTSLocale(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString("TTSLocale", "ja");
	}

	/**
	 * Parsed from the list string; the default is 0.
	 */
	public static int getDBSource(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPref.getString("DBSource", "0"));
	}
}
