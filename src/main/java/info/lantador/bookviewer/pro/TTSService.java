/*
 * Bound service that reads text aloud chunk by chunk under Messenger control. A client sends the
 * text with its reply Messenger, optionally a title, then a start offset; speech_text prepares and
 * speaks one chunk, and the engine's onDone advances past it and speaks the next until the text
 * ends or a pause arrives. Chunk bounds go back as M_TTS_SPEAKING and the stopping offsets as
 * M_TTS_STOP. Text, offsets, pause flag and engine are static fields shared by the message handler
 * and the engine callback.
 */
package info.lantador.bookviewer.pro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTSService extends Service implements TextToSpeech.OnInitListener {
	private Messenger _messenger;
	private static final String TAG="TTSService";
	
	/**
	 * Inbound codes: M_SEND_STRING puts the text in obj and the reply Messenger in replyTo,
	 * M_SEND_START the start offset in arg1, M_SEND_SPEECHRATE and M_SEND_PITCH a Float in obj,
	 * M_SEND_TITLE the notification text in obj.
	 */
	public static final int M_SEND_STRING= 0;
	public static final int M_SEND_START = 1;
	public static final int M_SEND_PAUSE = 2;
	public static final int M_SEND_SPEECHRATE = 3;
	public static final int M_SEND_PITCH = 4;
	public static final int M_SEND_TITLE = 5;
	
	/**
	 * Outbound codes; arg1 is the chunk start and arg2 the index where the chunk ended.
	 */
	public static final int M_TTS_SPEAKING = 10;
	public static final int M_TTS_STOP = 11;
	/**
	 * Null until M_SEND_STRING; while null no status is sent.
	 */
	private static Messenger _reply = null;


	private static TextToSpeech mTts;
    /**
     * Must arrive through M_SEND_STRING before M_SEND_START, because speech_text and onDone read
     * it directly.
     */
    private static String mText=null;
    private static String mTitle="";
    /**
     * Start of the current chunk; mspeechLastOffset holds the index findLastSpeechOffset returned
     * for it.
     */
    private static int mspeechOffset=0;
    private static int mspeechLastOffset=0;
    /**
     * onDone starts another chunk only while this is false.
     */
    private static boolean mspeechPause=true;
	
	public static final Pattern pat_CJK=Pattern.compile("[\\u3041-\\u3096\\u30A1-\\u30FA\\u3400-\\u9FFF\\uF900-\\uFAFF]");
	
	@Override
    public void onCreate() {
        super.onCreate();
        _messenger = new Messenger( new TTSHandler(getApplicationContext()));
        // Engine start-up is asynchronous and reports to onInit; the 0.9 rate holds until
        // M_SEND_SPEECHRATE arrives.
        mTts = new TextToSpeech(this, this);
        mTts.setSpeechRate(0.9f);
        mspeechPause=true;
        
        mTts.setOnUtteranceProgressListener( new UtteranceProgressListener() {

			@Override
			public void onDone(String uttId) {
				// Runs on the speech engine's thread: the lock keeps a pause from slipping in
				// between the check and the next chunk, which clears mspeechPause.
				synchronized (TTSService.class) {
				if (!mspeechPause) {
					// The next chunk begins one past the previous chunk's end index.
					mspeechOffset=mspeechLastOffset+1;

					if (mspeechOffset < mText.length() ) {
						speech_text();
					} else {
						mspeechPause=true;
						mTts.stop();
						if (_reply!=null) {
			    			try {
								_reply.send(Message.obtain(null, 
										M_TTS_STOP, 			
										mspeechOffset,	// arg1
										mspeechLastOffset));// arg2
							} catch (RemoteException e) {
								e.printStackTrace();
							}
			    		}
					}
				}
				}
			}

			@Override
			public void onError(String arg0) {
			}

			@Override
			public void onStart(String arg0) {
			}});
        
        create_notificationChannel();
    }
	    

    @Override 
	public IBinder onBind(Intent intent) {
		return _messenger.getBinder();
	}
	/**
	 * Runs on the thread whose Looper created it, the one calling onCreate, so client messages are
	 * handled one at a time there.
	 */
	static class TTSHandler extends Handler{
		private static Context _cont;
		
		public TTSHandler(Context cont) {
			_cont = cont;
		}

		@Override
		public void handleMessage(Message msg){
        	switch(msg.what){
        		case M_SEND_STRING:
        			mText= (String)msg.obj;
        			// Status then goes to the client that sent the latest text.
        			_reply = msg.replyTo;
        			break;
        		case M_SEND_START:
        			show_notification(mTitle);
        			// Clearing the flag first lets onDone continue to later chunks; arg1 must be
        			// an index inside mText.
        			mspeechPause=false;
        			mspeechOffset=msg.arg1;
        			speech_text();
        			break;
        		case M_SEND_PAUSE:
        			synchronized (TTSService.class) {
        			if (mTts.isSpeaking()) {
        				mTts.stop();
        			}
        			mspeechPause=true;
        			}
        			if (_reply!=null) {
            			try {
    						_reply.send(Message.obtain(null,
    								M_TTS_STOP, 			
    								mspeechOffset,	// arg1
    								mspeechLastOffset));// arg2
    					} catch (RemoteException e) {
    						e.printStackTrace();
      					}
            		}
        			break;
        		case M_SEND_PITCH:
        			// obj must be a Float; another type throws ClassCastException and null throws
        			// NullPointerException when unboxed.
        			float f_pitch = (Float)msg.obj;
        			mTts.setPitch(f_pitch);
        			break;
        		case M_SEND_SPEECHRATE:
        			float f_speechrate = (Float)msg.obj;
        			mTts.setSpeechRate(f_speechrate);
        			break;
        		case M_SEND_TITLE:
        			mTitle = (String)msg.obj;
        			break;
        	}
        }
	}

	@Override
    public void onDestroy() 
    { 
        if (mTts != null) { 
            mTts.stop(); 
            mTts.shutdown(); 
        } 
	delete_notification();
        super.onDestroy(); 
    } 
    
    /**
     * Clamps both bounds to 0..mText.length(), returning null only if start still exceeds end: for
     * a 4-character text, (-3, 9) gives all four characters and (3, 1) gives null.
     */
    public static String getRegionText(int start, int end)
    {
        if (start < 0) 
        {
                start = 0;
        }
        if (end < 0) 
        {
                end = 0;
        }
        if (start > mText.length()) 
        {
                start = mText.length();
        }
        if (end > mText.length()) 
        {
                end = mText.length();
        }
        if(start > end) 
        {
                
                return null;
        }
        return mText.substring(start,end);
    }
    
	/**
	 * Called with mspeechOffset inside mText, from M_SEND_START and from onDone.
	 */
	private static void speech_text() {
		if (mTts==null)
			return;
		
		SpeechHelper speechHelper = new SpeechHelper(BookViewerActivity.mAppContext);
		char srcChar = mText.charAt(mspeechOffset);
		
		// Skips leading whitespace, including the ideographic space U+3000, but never past the
		// last character.
		while ( String.valueOf(srcChar).matches("[\r\n\t \u3000]")
				&& mspeechOffset < mText.length()-1) {
			mspeechOffset++;
			srcChar = mText.charAt(mspeechOffset);	
		}
		// Within the first 100 characters of Aozora-format text, a block opened by a line starting
		// with "--" is skipped: the rest of that line, every following line not starting with '-',
		// then the dashes of the closing line.
		if (Settings.getAozoraRuby(BookViewerActivity.mAppContext) == 1 && 
				mspeechOffset < 100 &&
				mspeechOffset < mText.length()-2) {
			if (mText.substring(mspeechOffset,mspeechOffset+2).compareTo("--") == 0) {
				int j=mspeechOffset; srcChar = mText.charAt(j);
				while ( j < mText.length() -1 &&
						!String.valueOf(srcChar).matches("[\r\n]")) {j++; srcChar = mText.charAt(j);}
				while ( j < mText.length() -1 &&    
						String.valueOf(srcChar).matches("[\r\n]")) {j++; srcChar = mText.charAt(j);}
				while ( j < mText.length() -1
					&& srcChar != '-') {
					while ( j < mText.length() -1 &&
							!String.valueOf(srcChar).matches("[\r\n]")) {j++; srcChar = mText.charAt(j);}
					while ( j < mText.length() -1 &&    
							String.valueOf(srcChar).matches("[\r\n]")) {j++; srcChar = mText.charAt(j);}
				}
				while( j < mText.length() -1 &&
						srcChar == '-' ) {j++; srcChar = mText.charAt(j);}
				mspeechOffset = j;
			}
		}

		mspeechLastOffset=speechHelper.findLastSpeechOffset(mspeechOffset, mText);
		// A chunk ends before its break character; the last chunk, which has none, ends with the
		// text's last character.
    	String textToSpeak= getRegionText(mspeechOffset,
    			mspeechLastOffset == mText.length() - 1 ? mText.length() : mspeechLastOffset);
    	
    	if (Settings.getAozoraRuby(BookViewerActivity.mAppContext)==1) {
    		// One annotation becomes 々, every other ［＃…］ annotation is dropped, and ruby becomes
    		// its reading.
    		textToSpeak=textToSpeak.replace("※［＃二の字点、1-2-22］", "々");
    		Pattern pat = Pattern.compile("［＃(.+?)］");
    		Matcher m = pat.matcher(textToSpeak);
    		if (m.find()) textToSpeak=m.replaceAll("");
    	
    		textToSpeak = speechHelper.ruby_replace(textToSpeak);
    	}
		// odoriji_replace runs only when the chunk holds a repetition mark.
		if (textToSpeak.contains("／＼") || textToSpeak.contains("／″＼") ||
				textToSpeak.contains("〳〵") || textToSpeak.contains("〴〵") ||
				textToSpeak.contains("ゝ") || textToSpeak.contains("ゞ") ||
				textToSpeak.contains("ヽ") || textToSpeak.contains("ヾ")) {
			textToSpeak = speechHelper.odoriji_replace(textToSpeak);
		}
		mspeechPause=false;
    	// set locale  
		Locale langLocale = Locale.ENGLISH;
		String localeString = Settings.getTTSLocale(BookViewerActivity.mAppContext);
		// Setting "ja" or "cn" picks Japanese or Chinese; anything else keeps English.
		if(localeString.equals("ja")) {
			langLocale=Locale.JAPANESE;
		} else if(localeString.equals("cn")) {
			langLocale=Locale.CHINESE;
		}
		// A negative result means the language is missing or unsupported, so the engine keeps its
		// current language.
		if(mTts.isLanguageAvailable( langLocale )>=0) {
			mTts.setLanguage(langLocale);	
		} else {
			Log.e(TAG, "Error SetLocale");
		}
    	// _replyに対し、「speek」というメッセージとデータとしてスピーチ位置を送る。  
		try {
			if (_reply!=null) {
		    	_reply.send(Message.obtain(null, 
		    			M_TTS_SPEAKING, 		// speek中
				    	mspeechOffset,			// arg1
				    	mspeechLastOffset));	// arg2
			}
		} catch (RemoteException e) {
		    // クライアントが既にプロセスを抜けていたりする場合はこの例外が発生する  
		    e.printStackTrace();
		}
		
		// QUEUE_FLUSH drops anything still queued; each chunk reuses one utterance ID, and its
		// onDone starts the next chunk.
		mTts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, "messageID");
	}
    
	@Override 
	public void onInit(int status) {
		// TextToSpeech インスタンス生成時に実行する処理  
	    if (status != TextToSpeech.SUCCESS) {  
	    	// TextToSpeech の初期化を失敗した場合  
	        Log.e(TAG, "faile to initialize TextToSpeech");  
	    }
	}
    
	private void create_notificationChannel() {
    	String channelId;
    	// Channels exist only from Android 8.0 (API 26).
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	// 通知のチャンネルの作成
	    	channelId = BookViewerActivity.mAppContext.getString(R.string.channel_id);
	        CharSequence name = getString(R.string.channel_name);
	        String description = getString(R.string.channel_description);
	        int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
	        mChannel.setDescription(description);
	        NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
	        mNotificationManager.createNotificationChannel(mChannel);
    	}
    }
    
	/**
	 * Tapping the notification opens FragmentPagerSupport with the fromNotification extra;
	 * FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top.
	 */
	private static void show_notification(String text){
        NotificationManagerCompat notificationManager = 
           NotificationManagerCompat.from(BookViewerActivity.mAppContext);
        String channelId =BookViewerActivity.mAppContext.getString(R.string.channel_id);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	builder = new NotificationCompat.Builder(BookViewerActivity.mAppContext, channelId)
                .setSmallIcon(R.drawable.bookicon)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }else{
	        // 通知を作る
	        builder = new NotificationCompat.Builder(BookViewerActivity.mAppContext)
                .setSmallIcon(R.drawable.bookicon)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // 通知をタッチした時のintentを作る
        Intent new_intent = new Intent(
        		BookViewerActivity.mAppContext,
                FragmentPagerSupport.class);

        new_intent.putExtra("fromNotification", true);
        new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent=null;

        // Above API 30 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
	        contentIntent = PendingIntent.getActivity(BookViewerActivity.mAppContext, 0, new_intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
	        contentIntent = PendingIntent.getActivity(BookViewerActivity.mAppContext, 0, new_intent , PendingIntent.FLAG_CANCEL_CURRENT);
        }

        builder.setContentIntent(contentIntent);

		// The fixed ID 0 makes each start replace the previous notification.
		notificationManager.notify(0, builder.build());
 	}
    
    private void delete_notification() {
        // 通知を削除する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
               getSystemService(NotificationManager.class);
            // Removes every notification this app has posted, not only ID 0.
            notificationManager.cancelAll();
         }

    }
}
