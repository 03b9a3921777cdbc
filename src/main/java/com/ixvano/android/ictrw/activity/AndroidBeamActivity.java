/*
 * Pushes one tag item to a nearby device over Android Beam and closes itself on completion,
 * timeout or pause. The item arrives as the "tag_item" extra, and onNewIntent may swap it for a
 * text item built from a URL in its content. It then registers this activity as both the NDEF
 * message source and the push-complete listener. A background thread polls every 100 ms until the
 * push completes or the timeout passes, and the shared volatile isCompleted flag stops it.
 * onNdefPushComplete reports success or, when passed null, a timeout, then sets the result and
 * finishes.
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.NfcUtil;
import com.ixvano.android.ictrw.util.Util;

import java.nio.charset.Charset;

/**
 * AndroidBeam時のActivity.
 *
 */
public class AndroidBeamActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
	private static final String TAG = AndroidBeamActivity.class.getSimpleName();

	private NfcAdapter nfcAdapter;
	private TagItem item;

	private long startTime = 0;
	private Thread timeoutThread = null;
	/**
	 * Written by the NFC callback and onPause and read by the timeout thread, so it is volatile;
	 * once true, the thread exits without reporting a timeout.
	 */
	private volatile boolean isCompleted = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the NFC callback or
	 * the timeout thread run where Toasts can be shown.
	 */
	private Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	if(Util.isDebug()) Log.v(TAG, "## onCreate.");
        super.onCreate(savedInstanceState);

        // Routes the launch intent through the same handling as intents delivered later.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
    	if(Util.isDebug()) Log.v(TAG, "## onNewIntent.");
    	setIntent(intent);

    	if(this.nfcAdapter == null){
    		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    	}

        if(this.nfcAdapter != null){
        	// メイン処理.
            if(intent.getExtras() != null){
            	this.item = intent.getParcelableExtra("tag_item");
            	// Seconds, default 20 when the extra is absent; it is widened to long so
            	// timeout*1000 is done in long arithmetic, e.g. 20 gives 20000 ms.
            	final long timeout = intent.getIntExtra("Timeout", 20);

            	// 例外チェック.
            	if(this.item == null) return;

            	// URLを認識させる為の処理.
            	if(this.item.getType() == IcTagUtil.ABBREVIATION_TYPE_NONE && "".equals(this.item.getTypeStr())){
            		// Only untyped items with an empty type string get here; when the flattened
            		// text has "://" after its first character, one URL from it replaces the item
            		// with a text tag item so the receiver sees a link, and the original title is
            		// carried over.
            		String text = IcTagUtil.createLayout1DataToString(this.item);
            		if(text.indexOf("://") > 0 && !"text/x-barcode".equals(this.item.getTypeStr())){
	        			String[] urls = Util.extractUrl(text);
	        			if(urls.length > 0){
	        				String title = this.item.getTitle();	// タグアイテムのタイトルを保持.
	        				this.item = MakeTextActivity.makeTextTagItem(Util.selectUrl(urls));
	        				this.item.setTitle(title);				// タグアイテムのタイトルを再設定.
	        			}
            		}
            	}

            	Toast.makeText(this,getString(R.string.msg_push_remain_nfc, timeout), Toast.LENGTH_LONG).show();

            	this.isCompleted = false;
            	this.startTime = System.currentTimeMillis();
            	this.timeoutThread = new Thread(){
            		@Override
            		public void run() {
            			for(;;){
            				if(AndroidBeamActivity.this.isCompleted) break;
            				// Polling stops once elapsed time reaches the deadline; with a 20
            				// second timeout the loop ends after about 200 sleeps of 100 ms.
            				if((System.currentTimeMillis() - AndroidBeamActivity.this.startTime) >= (timeout*1000)) break;
            				try{
            					sleep(100);
            				}catch(Exception e){
            				}
            			}
            			if(!AndroidBeamActivity.this.isCompleted){
            				// A null event is how onNdefPushComplete tells a timeout from a real
            				// push.
            				onNdefPushComplete(null);
            			}
            		}
            	};
            	this.timeoutThread.start();
            }

            // Activity起動時にメッセージの生成準備.
	        this.nfcAdapter.setNdefPushMessageCallback(this, this);
	        this.nfcAdapter.setOnNdefPushCompleteCallback(this, this);

        }else{
        	Toast.makeText(this,"NFC is not available",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if(event.getAction() == MotionEvent.ACTION_UP){
    		// キャンセル操作はできない旨をユーザーに知らせる（操作をさせなくする）.
    		Toast.makeText(this, R.string.msg_disable_touch_on_androidbeam, Toast.LENGTH_SHORT).show();
    	}
        // Returning true consumes every touch so the screen cannot be operated while waiting; only
        // the release shows the notice.
        return true;
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// タイムアウト監視スレッドを停止させる.
    	this.isCompleted = true;
       
    	// Leaving the screen ends the transfer: the flag stops the timeout thread without a
    	// timeout message, and the activity closes.
    	finish();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	Intent intent= this.getIntent();
    	// When this activity is opened by an incoming NDEF message rather than to send one, the
    	// same intent is handed to ExternalActivity and this screen closes.
    	if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
    		// NDEF受信時は外部連携画面へ引き渡す.
    		startActivity(intent.setClass(this, ExternalActivity.class));
    		finish();
    	}
    }
    
    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        // The message holds exactly one MIME record, built by NfcUtil from the current item.
        NdefMessage msg = new NdefMessage(new NdefRecord[] {
            createMimeRecord(this.item)
        });

        return msg;
    }

    private NdefRecord createMimeRecord(String mimeType, byte[] payload)
    {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        NdefRecord mimeRecord = new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
        return mimeRecord;
    }
    
    private NdefRecord createMimeRecord(TagItem item){
    	return NfcUtil.createMimeRecord(getApplicationContext(), item);
    }

    @Override
    public void onNdefPushComplete(NfcEvent nfcevent)
    {
    	// コールバック受信、メッセージ送信完了のフラグON
    	this.isCompleted = true;
    	
    	// ユーザーへのフィードバック
    	if(nfcevent != null){
    		// 成功
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(AndroidBeamActivity.this, AndroidBeamActivity.this.getString(R.string.msg_push_sent), Toast.LENGTH_SHORT).show();
    				Util.playVibrator(getApplicationContext());
    			}
    		});
    		// Success returns the current intent to the caller with RESULT_OK; a timeout returns
    		// RESULT_CANCELED with no data.
    		setResult(RESULT_OK, getIntent());
    	}else{
    		// タイムアウトエラー
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(AndroidBeamActivity.this, getString(R.string.msg_push_timeout_nfc), Toast.LENGTH_SHORT).show();
    			}
    		});
    		setResult(RESULT_CANCELED);
    	}
    	finish();
    }
}
