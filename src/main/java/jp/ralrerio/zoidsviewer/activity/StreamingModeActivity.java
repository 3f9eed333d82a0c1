/*
 * Runs one game-streaming client session. onCreate inflates a gamepad overlay into a FrameLayout
 * root and reads host, port, token and start time from the launching intent. It then starts a
 * local-socket receiver thread and a native client thread. The receiver reads tagged messages: 'c'
 * marks the server connected and arms a render watchdog, and 'r' cancels the watchdog and requests
 * a frame. Touches pass through StreamingUiControl into a static Handler that clamps analog values
 * and forwards them with GCGamePad.sendInput. Session state sits in static fields shared by both
 * threads, timers and lifecycle callbacks, and errors are either shown at once or deferred to
 * onResume through mErrorFlag.
 */
package jp.ralrerio.zoidsviewer.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.util.Log;
import jp.ralrerio.zoidsviewer.R;
import jp.ralrerio.zoidsviewer.app.MyFragmentActivity;
import jp.ralrerio.zoidsviewer.context.ErrorCodeManager;
import jp.ralrerio.zoidsviewer.gcdongle.GCClientBufferView;
import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;

/**
 * Implements View.OnClickListener so gamepad button clicks reach onClick, which hands every click
 * to StreamingUiControl and handles the settings button itself.
 */
public class StreamingModeActivity extends MyFragmentActivity implements View.OnClickListener{

	static StreamingModeActivity mStreamingModeActivity = null;
	/**
	 * Assigned inside setClientRunningNotification on API 11 and up, which onResume calls;
	 * stopSession and onDestroy use it to clear notifications.
	 */
	static NotificationManager mNotificationManager = null;
	
	private static final String TAG = "streaming";

	/**
	 * Set when the preference screen is opened; the next focus change, content change or touch
	 * consumes it and recomputes the gamepad position through FocusChange.
	 */
	private boolean changeContext = false;

	public static final String STOP_SESSION_BROADCAST_NAME = "jp.ralrerio.zoidsviewer.stopStreamingSession";
	public static final String RESUME_SESSION_BROADCAST_NAME = "jp.ralrerio.zoidsviewer.resumeStreamingSession";
	private boolean gamepad_mode = true;
	public  static final String INTENT_KEY_RESTART_GAME = "restart_game";
	/**
	 * Static so the worker threads, timers, broadcast receivers and any new instance see the same
	 * session state; stopSession and onDestroy reset these.
	 */
	private static boolean gameServerConnected = false;
	private static GCClientNativeThread clientNativeThread = null;
	private static LocalSocketReceiverThread localSocketReceiverThread = null;	
	private static GCClientBufferView gcclientBuffuerView = null;
		
	private int showGamepadPage = 0;
	
	/**
	 * Bundle key under which every Handler message carries its int[] payload.
	 */
	static final String MESSAGE_KEY = "sendValue";
	/**
	 * One name for both ends: the receiver thread binds a LocalServerSocket to it and
	 * GCGamePad.setLocalSocketName passes the same name to the native client.
	 */
	private static final String LOCAL_SOCKET_NAME     = "jp.ralrerio.zoidsviewer.comittee";
	private static final String INPUT_DEVICE_HEADER   = "SingleGameApp ";
	private static final String INPUT_DEVICE_FOOTER   = ";Android";
	/**
	 * Given to GCGamePad.setTouchInputName by a helper thread 500 ms after the native client is
	 * created.
	 */
	private static final String INPUT_DEVICE_VALUE    = "SingleGameApp Android";
	
		
	/**
	 * Values for Message.what in mHandler; a code with no case there, such as
	 * MESSAGE_TYPE_GAME_CONFIG, reaches default and sends nothing.
	 */
	static final int MESSAGE_TYPE_DPAD            = 1;
	static final int MESSAGE_TYPE_KEY             = 2;
	private static final int MESSAGE_TYPE_MOUSE_BUTTONL   = 3;
	private static final int MESSAGE_TYPE_MOUSE_POS       = 4;
	private static final int MESSAGE_TYPE_ANALOGL         = 5;
	private static final int MESSAGE_TYPE_ANALOGR         = 6;
	private static final int MESSAGE_TYPE_MODECHG         = 7;
	private static final int MESSAGE_TYPE_GAME_CONFIG     = 10;
	// Constants for Key Value Message Analog Min Max
	static final int ANALOG_MAX_DATA = 65535;
	private static final int ANALOG_MIN_DATA = -65535;
	
	private static final int GC_AXIS_MOUSE_X             = 256;
	private static final int GC_AXIS_MOUSE_Y             = 257;
	private static final int GC_AXIS_MOUSE_BUTTON_LEFT   = 258;
	private static final int GC_AXIS_MOUSE_BUTTON_RIGHT  = 259;
	
	
	/**
	 * Axis ids that carry the clamped X and Y values of the left and right sticks.
	 */
	static final int GC_AXIS_ANALOGL_X = 128;
	static final int GC_AXIS_ANALOGL_Y = 129;
	static final int GC_AXIS_ANALOGR_X = 130;
	static final int GC_AXIS_ANALOGR_Y = 131;

	protected static final int GC_AXIS_BUTTON_9 = 9;
	protected static final int GC_AXIS_PAUSE_BUTTON = 19;
	
	private static final int GAMEPAD_RES_NONE = 0;
	/**
	 * 15 minutes: how long the activity may stay paused before the idle timer ends the session.
	 */
	private static final int BACKGROUND_IDLE_TIMEOUT = 15*60*1000;
	/**
	 * 10 seconds: if no 'r' message arrives this long after connecting, the render watchdog raises
	 * the common error.
	 */
	private static final int RENDER_TIMEOUT = 10*1000;
	
	static String gamepad_name = null;
	private static int m_game_title = GAMEPAD_RES_NONE;
	/**
	 * Set to 1 when an error comes while the activity is in the background; onResume shows the
	 * stored dialog when it is non-zero.
	 */
	private static int mErrorFlag = 0;
	/**
	 * Progress-dialog state: onCreate sets 1, clientConnectedCallback sets 2 when the connection
	 * finishes in the background so onResume dismisses the dialog later, and 0 means already
	 * dismissed.
	 */
	private static int mProgressDlg = 0;
	/**
	 * False from the end of onPause until onResume; code on other threads checks it to choose
	 * between showing a dialog now and deferring through mErrorFlag or mProgressDlg.
	 */
	private static boolean isForeground = true;
	/**
	 * Set by the receiver thread once the server socket exists; startClient polls it before it
	 * starts the native thread.
	 */
	private static boolean isReadyLocalSocket = false;

	// 入力イベントをネイティブ側へ送信する
	private static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each case reads the int[] under MESSAGE_KEY: index 0 is a code or X value, index 1 a
			// press state or Y value.
			int[] sendvalue;
			switch (msg.what) {
			case MESSAGE_TYPE_DPAD:
				sendvalue = msg.getData().getIntArray(MESSAGE_KEY);
				// 離した時は -1 を送る
				if (sendvalue[1] == 0) {
					sendvalue[0] = -1;
				}
				// The D-pad always goes out on input 10000 with the direction as its value, so any
				// release (index 1 equal to 0) is sent as 10000 with -1, whatever direction was
				// held.
				GCGamePad.sendInput(10000, sendvalue[0]);
				break;
			case MESSAGE_TYPE_KEY:
				sendvalue = msg.getData().getIntArray(MESSAGE_KEY);
				// Key messages pass unchanged: index 0 is the input code and index 1 its value.
				GCGamePad.sendInput(sendvalue[0], sendvalue[1]);
				break;
			case MESSAGE_TYPE_MOUSE_POS:
				sendvalue = msg.getData().getIntArray(MESSAGE_KEY);
				if (sendvalue[0] >= 0 && sendvalue[1] >= 0) {
				}
				break;
			case MESSAGE_TYPE_ANALOGL:
				sendvalue = msg.getData().getIntArray(MESSAGE_KEY);
				// Both components are clamped to ANALOG_MIN_DATA..ANALOG_MAX_DATA in place; an X
				// of 70000 and a Y of -80000 go out as 65535 and -65535.
				if (sendvalue[0] > ANALOG_MAX_DATA) {
					sendvalue[0] = ANALOG_MAX_DATA;
				}
				if (sendvalue[0] < ANALOG_MIN_DATA) {
					sendvalue[0] = ANALOG_MIN_DATA;
				}
				if (sendvalue[1] > ANALOG_MAX_DATA) {
					sendvalue[1] = ANALOG_MAX_DATA;
				}
				if (sendvalue[1] < ANALOG_MIN_DATA) {
					sendvalue[1] = ANALOG_MIN_DATA;
				}
				// X and Y are sent as two separate sendInput calls, X first.
				GCGamePad.sendInput(GC_AXIS_ANALOGL_X, sendvalue[0]);
				GCGamePad.sendInput(GC_AXIS_ANALOGL_Y, sendvalue[1]);
				break;
			case MESSAGE_TYPE_ANALOGR:
				sendvalue = msg.getData().getIntArray(MESSAGE_KEY);
				// Same clamping as the left stick, then sent on the right-stick axes.
				if (sendvalue[0] > ANALOG_MAX_DATA) {
					sendvalue[0] = ANALOG_MAX_DATA;
				}
				if (sendvalue[0] < ANALOG_MIN_DATA) {
					sendvalue[0] = ANALOG_MIN_DATA;
				}
				if (sendvalue[1] > ANALOG_MAX_DATA) {
					sendvalue[1] = ANALOG_MAX_DATA;
				}
				if (sendvalue[1] < ANALOG_MIN_DATA) {
					sendvalue[1] = ANALOG_MIN_DATA;
				}
				GCGamePad.sendInput(GC_AXIS_ANALOGR_X, sendvalue[0]);
				GCGamePad.sendInput(GC_AXIS_ANALOGR_Y, sendvalue[1]);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Taken from the intent's "userinfo" extra and passed on to the preference screen.
	 */
	public String mUserId;
	/**
	 * Set after a settings click so the following onPause skips the sleep signal and the
	 * notification; onPause clears it again.
	 */
	private boolean transitToPreference = false;
	/**
	 * Private app file that the idle timers append "timeout" to when a connected session is ended
	 * for idling.
	 */
	public static final String LOCAL_FILE = "zoidsmhview";

	/**
	 * Armed in onPause and cancelled in onResume; clientConnectedCallback reads it to tell whether
	 * the connection finished while paused.
	 */
	private Timer mBackgroundedIdleTimer = null;
	/**
	 * Render watchdog armed on connect and cancelled by the first renderCallback.
	 */
	private Timer mRenderTimer = null;
	private boolean vibrationEnabled = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private StopSessionBroadcastReceiver bloadcastReceiver = new StopSessionBroadcastReceiver();
	private ResumeSessionBroadcastReceiver rebloadcastReceiver = new ResumeSessionBroadcastReceiver();
	/**
	 * Root FrameLayout; children draw in the order they are added, so a later child covers an
	 * earlier one.
	 */
	private static ViewGroup customLayout;
	static View gamepadView;
	static View gamepadViewSub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mStreamingModeActivity = this;
		
		Log.d(TAG, "onCreate");

		changeContext = false;
        
        customLayout = new GamepadViewGroup(this);
        // Cleared so the next 'r' message carrying PUTCONFIG sets it again.
        gamepad_name = null;
        
        Resources res = getResources();
        // Looks the layout up by name; getIdentifier returns 0 for an unknown name, and then the
        // compiled R.layout.streaming_gamepad is used.
        int gamepad_resourceId = res.getIdentifier( "streaming_gamepad", "layout", getPackageName());
        if (gamepad_resourceId != GAMEPAD_RES_NONE) {
        	gamepadView = getLayoutInflater().inflate(gamepad_resourceId, null);
        }
        else {
        	gamepadView = getLayoutInflater().inflate(R.layout.streaming_gamepad, null);
        }
		
		gamepadView.setVisibility(View.INVISIBLE);
		customLayout.addView(gamepadView);
        
		setContentView(customLayout);

		// The progress dialog stays up until clientConnectedCallback, displayErrorDialog or
		// stopSession takes it down.
		showProgressDialog();
	    mProgressDlg = 1;

	    // ViewInit fills up to 50 pairs of resource name and type and returns the count it filled,
	    // which must not exceed 50; each pair is resolved to an id, and an unknown name resolves
	    // to 0.
	    String[][] id_list = new String[50][2];
	    int max_id_list = StreamingUiControl.ViewInit(this, mStreamingModeActivity, customLayout, gamepadView, id_list);
	    
	    int []viewlist_id = new int[max_id_list];
	    
	    for(int i=0; i<max_id_list; i++){
	    	viewlist_id[i] = getResources().getIdentifier( id_list[i][0], id_list[i][1], getPackageName());
	    }
	    // Ids go to GamePadInit in the order ViewInit listed them.
	    StreamingUiControl.GamePadInit(viewlist_id);

	    // Screen stays on for the whole session, set both on the window and on the root view.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    customLayout.setKeepScreenOn(true);
        
		// Starts the session from the intent extras before the stop and resume receivers are
		// registered.
		commonInit();
		
        IntentFilter filter = new IntentFilter(STOP_SESSION_BROADCAST_NAME);
        registerReceiver(bloadcastReceiver, filter);
        IntentFilter refilter = new IntentFilter(RESUME_SESSION_BROADCAST_NAME);
        registerReceiver(rebloadcastReceiver, refilter);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged");
		// A non-null gamepad_name stays set, so once a config arrives every later focus change
		// recomputes the layout too.
		if (changeContext || gamepad_name != null) {
			changeContext = false;
			FocusChange();
		}
	}

	// コンテントが更新された際に呼び出される
	public void onContentChanged () {
		super.onContentChanged();
		// Unlike onWindowFocusChanged this leaves changeContext set, so a later focus change or
		// touch recomputes again.
		if (changeContext) {
			FocusChange();
		}
	}
		
	private void FocusChange(){

        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Space left above the overlay: display height minus the overlay's measured height, e.g.
		// 1920 - 600 = 1320. Before the overlay is measured its height is 0 and the full display
		// height is passed.
		int AppBarHeight = dm.heightPixels - gamepadView.getMeasuredHeight();
		
		ImageView dpad_background = (ImageView)findViewById(R.id.gamepad_dpad_bg);

		StreamingUiControl.WindowFocusChanged(dpad_background, AppBarHeight);
	}	

	@Override
	protected void onUserLeaveHint() {
		Log.d(TAG, "onUserLeaveHint");
		super.onUserLeaveHint();
		// ユーザの意思でのアプリケーションからの離脱 
		if (transitToPreference) {
			// 設定画面へ移行する時はなにもしない。
		}
		else {
			// ほかのアプリ起動や、ホームキーによるアプリ終了の場合、
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// UI and render view are paused first; what follows depends on whether the activity is
		// finishing.
		StreamingUiControl.Pause();
		if (gcclientBuffuerView != null) {
		    gcclientBuffuerView.onPause();
		}
        // Not finishing means the activity is only going to the background.
        if (!isFinishing()) 
        {
            Log.d(TAG, "isFinishing");
        	// Pause caused by opening the preference screen: only the idle timer is armed, and the
        	// flag is cleared so the next ordinary pause takes the other branch.
        	if (transitToPreference) {
                // サーバに接続済み かつ 15分間放置処理
        		Log.d(TAG, "not transitToPreference!");
            	transitToPreference = false;
                // Daemon timer: after 15 minutes it appends "timeout" to LOCAL_FILE if connected,
                // then stops the session and finishes; onResume cancels it before that.
                mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
                mBackgroundedIdleTimer.schedule( new TimerTask() {
                     @Override
                     public void run() {
                    	 // File errors are ignored; the session is stopped either way.
                    	 if (gameServerConnected) {
                    		 try {
                    			OutputStream out = openFileOutput(LOCAL_FILE,  MODE_APPEND);
                    	        String write_error = "timeout";
                    	        out.write(write_error.getBytes());
                    	        out.close();
                    	    } catch (FileNotFoundException e) {
                    	     } catch (IOException e) {
                    	     }
                    	}
                    	stopSession();
                    	finish();
                    }
                 }, BACKGROUND_IDLE_TIMEOUT);
                
        	}
        	else {
				// Backgrounded by the user: show the ongoing notification, send the sleep input
				// and pause audio, then arm the same idle timer.
				setClientRunningNotification(true);
				sendSleepToGame(1);
				GCGamePad.AudioPause(1);
				
				// サーバに接続済み かつ 15分間放置処理
	            mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
	            mBackgroundedIdleTimer.schedule( new TimerTask() {
	                 @Override
	                 public void run() {
	                	 if (gameServerConnected) {
		                	 try {
				   				OutputStream out = openFileOutput(LOCAL_FILE,  MODE_APPEND);
				   		        String write_error = "timeout";
				   		        out.write(write_error.getBytes());
				   		        out.close();
				   		    } catch (FileNotFoundException e) {
				   		     } catch (IOException e) {
				   		     }
	                	 }
			           	stopSession();
		               	finish();
	                     
	                 }
	            }, BACKGROUND_IDLE_TIMEOUT);
        	}
        }
        else {
            // Finishing: no notification or sleep input, only the idle timer.
            Log.d(TAG, "not isFinishing");
    		mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
            mBackgroundedIdleTimer.schedule( new TimerTask() {
                 @Override
                 public void run() {
                	 Log.d(TAG, "check condition");
                	
                	 if (gameServerConnected) {
                		 
                		 Log.d(TAG, "Server already connected");
                    	 if (gameServerConnected) {
                        	 try {
        		   				OutputStream out = openFileOutput(LOCAL_FILE,  MODE_APPEND);
        		   		        String write_error = "timeout";
        		   		        out.write(write_error.getBytes());
        		   		        out.close();
        		   		    } catch (FileNotFoundException e) {
        		   		     } catch (IOException e) {
        		   		     }
                    	 }                   		 	                    		 
	                 }
               	 stopSession();
               	 finish();
                }
           }, BACKGROUND_IDLE_TIMEOUT);
    		Log.d(TAG, "onPause finish");
        }
        
    	// Cleared after the timers are armed; from here on, errors from other threads are deferred
    	// through mErrorFlag.
    	isForeground = false;
	}

	/**
	 * Presses input 116 when the flag is non-zero or 117 when it is 0, releases it 150 ms later,
	 * then pauses or resumes audio to match the flag.
	 */
	private void sendSleepToGame(int w_flag) {
		// final so the release task can read it.
		final int w_gcaxis;
		int w_value = 1;
		if (w_flag != 0) {
			w_gcaxis = 116;
		}
		else {
			w_gcaxis = 117;
		}
		boolean w_timer_flag = GCGamePad.sendInput(w_gcaxis, w_value);
		// The release is only scheduled when sendInput reports the press as sent; the timer is a
		// daemon and fires once.
		if (w_timer_flag) {
	        final Timer releaseTimer = new Timer(
	                "PauseButtonReleaseTimer", true);
	        releaseTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                GCGamePad.sendInput(w_gcaxis, 0);
	            }
	        }, 150);
		}
        if (w_flag != 0) {
          	GCGamePad.AudioPause(1);
        }
        else {
          	GCGamePad.AudioPause(0);
        }
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// Stored so getIntent returns the new intent; the session is not restarted from it.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
		
		// 15分タイマーがあればクリア
		if (mBackgroundedIdleTimer != null) {
			// Cancel ends the timer thread and purge drops the task; the null also tells
			// clientConnectedCallback the activity is in the foreground.
			mBackgroundedIdleTimer.cancel();
			mBackgroundedIdleTimer.purge();
			mBackgroundedIdleTimer = null;
		}

		// Removes the background notification.
		setClientRunningNotification(false);
		
		// Vibration defaults to off when the preference was never set.
		vibrationEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(StreamingModePreferenceActivity.KEY_VIBRATION, false);
		
		// The render view is moved to the end of the child list, so it draws above the gamepad
		// overlay in the FrameLayout.
		customLayout.removeView(gcclientBuffuerView);
		setContentView(customLayout);

		if (gcclientBuffuerView != null) {
			customLayout.addView(gcclientBuffuerView);
		}
		
        RelativeLayout gamepadLayout      = (RelativeLayout)findViewById(R.id.gamepad_layout);
        if (gamepadLayout != null) {
			gamepadLayout.setVisibility(View.INVISIBLE);
        }
			   
		StreamingUiControl.Resume(false, vibrationEnabled);

		// Sends the wake input (117) and resumes audio.
		sendSleepToGame(0);
		GCGamePad.AudioPause(0);

        isForeground = true;
        // Shows an error that arrived while in the background.
        if (mErrorFlag != 0) {
           displayErrorDialog();
        }
        // The connection finished while in the background, so the progress dialog is dismissed
        // now.
        if (mProgressDlg == 2) {
           dismissProgressDialog();
           mProgressDlg = 0;
	    }
	}
	
	// 通知バーの設定
	private void setClientRunningNotification(boolean enable)
	{
    	// Below Honeycomb nothing is done and mNotificationManager keeps its old value.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	       mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	       if(enable){
	           // クライアント起動時
	           Intent notificationIntent;
	           notificationIntent = new Intent(getApplicationContext(), StreamingModeActivity.class);

	           notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);

	           // Tapping the notification brings this activity back; with SINGLE_TOP an instance
	           // already on top gets onNewIntent instead of a new one.
	           PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
	        		   notificationIntent, 0);

	           NotificationCompat.Builder mBuilder =
	               new NotificationCompat.Builder(this)
	               .setSmallIcon(R.drawable.notification_icon)
	               .setContentTitle(getResources().getString(R.string.app_title))
	               .setContentText(getResources().getString(R.string.notification_message))
	               .setOngoing(true)
	               .setTicker(getResources().getString(R.string.notification_ticker))
	               .setContentIntent(contentIntent);
	           	           
	           // The string resource id is also the notification id, so repeated calls replace a
	           // single notification.
	           mNotificationManager.notify(R.string.notification_message, mBuilder.build());
	       } else { // クライアント終了時
	           // cancelAll removes every notification of this app, not just this one.
	           mNotificationManager.cancelAll();
	       }
    	}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		// The progress dialog is only dismissed in the foreground; in the background the state is
		// just reset.
		if (isForeground) {
			dismissProgressDialog();
		}
        mProgressDlg = 0;
		
		setClientRunningNotification(false);
 
	    unregisterReceiver(bloadcastReceiver);
		unregisterReceiver(rebloadcastReceiver);
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
 	    // Static session state is reset because these fields outlive the instance.
 	    gameServerConnected = false;
		clientNativeThread = null;
		if (localSocketReceiverThread != null) {
			try {
				// Closes the server socket the receiver thread listens on; a close failure is only
				// printed.
				if (localSocketReceiverThread.localSocket_server !=null){
					localSocketReceiverThread.localSocket_server.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			localSocketReceiverThread = null;
		}
		// アプリケーション終了
		gcclientBuffuerView = null;
	        // Ends the process; all threads, timers and static fields go with it.
	        android.os.Process.killProcess(android.os.Process.myPid());
	    
	    super.onDestroy();
	}

	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Generic motion events such as joystick input go to GamepadHandler first when it exists;
		// only unhandled ones reach the normal dispatch.
		if (mGamepadDeviceHandler != null && mGamepadDeviceHandler.dispatchGenericMotionEvent(ev)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}
	public boolean dispatchKeyEvent(KeyEvent e) {
		return super.dispatchKeyEvent(e);
	}
	
	private void commonInit(){

		Log.d(TAG, "commonInit");

		// Clicks other than the UI-control call are ignored from here until the native thread
		// creates the client or the session stops.
		sessionStartTaskProcessing = true;

		Intent intent = getIntent();
		
		String hostname       = null;
		int port              = 0;
		String securitytoken  = null;
		long starttime        = 0;
		// Without extras every value stays null or 0, which startSession treats as an error.
		Bundle bundle = intent.getExtras();

		if(bundle != null){
			hostname            = bundle.getString("hostname");
			port                = bundle.getInt("port");
			securitytoken       = bundle.getString("securitytoken");
			starttime           = bundle.getLong("starttime");
			mUserId             = bundle.getString("userinfo");
		}

		startSession(hostname, port, securitytoken, starttime);
		
	}
	
	private boolean sessionStartTaskProcessing = false;
	private void startSession(String hostname, int port, String token, long start_time){
	
		// The start time may be at most 5 seconds old: with now at 100000, time_line is 95000, so
		// a start_time of 94000 is rejected and 96000 accepted.
		long time_line = System.currentTimeMillis() - 5000;
		int w_timeover = 0;

		Log.d( TAG, "startSession hostname:" + hostname + " port:" + String.valueOf(port) + " start_time" + String.valueOf(start_time) + " time_line" + String.valueOf(time_line));
		
		if (time_line > start_time) {
			w_timeover = 1;
		}
		
		// A missing host, a port of 0, a missing token or a stale start all show the common error
		// instead of connecting.
		if (hostname == null || port == 0 || token == null || w_timeover != 0) {
			String errorMessage = ErrorCodeManager.getCommonErrorMessage();
			String errorTitle = ErrorCodeManager.getCommonErrorTitle();
			setErrorDialog(errorTitle, errorMessage);
			if (isForeground) {
			   displayErrorDialog();
			}
			else {
			   mErrorFlag = 1;
			}
		}
		else {
			// startClient launches both threads before the views are rebuilt below.
			startClient(hostname, port, token);
			// The root is rebuilt with the render view first and the hidden overlay after it, so
			// the overlay draws on top.
			customLayout.removeAllViews();
			setContentView(customLayout);

			// The render view is static and reused while it exists; it is built on the application
			// context.
			if (gcclientBuffuerView == null) {
				gcclientBuffuerView = new GCClientBufferView(SharedApplication.getInstance().getApplicationContext());
			}
			
			gcclientBuffuerView.startRenderer();
				
			customLayout.addView(gcclientBuffuerView);

			gamepadView.setVisibility(View.INVISIBLE);
			customLayout.addView(gamepadView);

			// Hides the navigation and status bars for full-screen play.
			customLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	// 指定したミリ秒数待つ.
	private void Sleep(int i) {
	    try {
	        // An interrupt only ends the wait early.
	        Thread.sleep(i);
	    } catch (InterruptedException e) {
	    }
	}

	public void startClient(String hostname, int port, String securitytoken) {
		Log.d(TAG, "startClient");
		
		// LocalSocket設定
		localSocketReceiverThread = new LocalSocketReceiverThread(LOCAL_SOCKET_NAME);
	    // The receiver thread has to bind the server socket before the native client connects to
	    // it; the wait loop below gives it time.
	    localSocketReceiverThread.start();

		clientNativeThread = new GCClientNativeThread();

		// IPアドレス、Port、セキュリティトークン設定
		GCGamePad.setLocalSocketName(LOCAL_SOCKET_NAME);
		GCGamePad.setServerAddress(hostname, port);
		GCGamePad.setSecurityToken(securitytoken);
		// Defaults of 44100 Hz and 1024 frames apply below API 17 or when the device reports
		// nothing.
		int sampling_rate = 44100;
		int frames_per_buffer = 1024;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
        {
          String SampleRateString = null;
          String FramesString = null;

          AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
          SampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
          FramesString = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
          if (SampleRateString != null) {
             // A non-numeric property makes parseInt throw NumberFormatException, which ends
             // startClient before the native thread starts.
             sampling_rate = Integer.parseInt(SampleRateString);
          }
          if(FramesString != null){
             frames_per_buffer = Integer.parseInt(FramesString);
    	  }
       }
		GCGamePad.setOpenslesAudio(sampling_rate,frames_per_buffer);
		
		// Polls every 10 ms and gives up after 21 tries (about 210 ms); the native thread then
		// starts whether the socket is ready or not.
		int w_delay = 0;
		while (isReadyLocalSocket != true) {
            Sleep(10); 	
        	w_delay++;     
        	if (w_delay > 20) {     
        		break;
        	}
        	Log.w(TAG, "waiting isReadyLocalSocket==TRUE");
		}
		clientNativeThread.start();
		// The gamepad device handler only exists on API 12 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mGamepadDeviceHandler  = new GamepadHandler(this);
		}
	}

	/**
	 * クライアント終了処理.
	 */
	protected void onStopNativeThread() {
		Log.d(TAG, "onStopNativeThread");
		// Idle timeout and game crash close reasons end in the error dialog; every other reason
		// stops the session and finishes at once.
		int w_endcode = GCGamePad.getServerSideCloseReason();
		int w_closekey = GCGamePad.getServerSideCloseKey();
		Log.d("endcode = " + Integer.toString(w_endcode) + 
        		"closekey =" + Integer.toString(w_closekey));	
		if ((w_endcode != GCGamePad.CR_IDLE_TIMEOUT) &&
        	(w_endcode != GCGamePad.CR_GAME_CRASHED)) {
			stopSession();
            finish();
		}
        else {
        	String errorMessage = ErrorCodeManager.getCommonErrorMessage();
			String errorTitle = ErrorCodeManager.getCommonErrorTitle();
			setErrorDialog(errorTitle, errorMessage);
			if (isForeground) {
			   displayErrorDialog();
			}
			else {
			   mErrorFlag = 1;
			}
        }
	}

	/**
	 * LocalSocketReceiver終了処理.
	 */
	protected void onStopLocalSocketReceiverThread() {
		Log.d(TAG, "onStopLocalSocketReceiverThread");
		// Runs on the UI thread after the receiver thread ends, for whatever reason.
		stopSession();
	}

	/**
	 * Owns the server end of the local socket: accepts one connection and reads messages until end
	 * of stream, a first byte of -1 or stopLocalSocket, then posts onStopLocalSocketReceiverThread
	 * to the UI thread.
	 */
	private class LocalSocketReceiverThread extends Thread {

		private String localSocketName;
		/**
		 * Cleared by stopLocalSocket on another thread and checked by the read loop after each
		 * message.
		 */
		private boolean keepLocalSocketFlag;
		public LocalServerSocket localSocket_server = null;

		public LocalSocketReceiverThread(String name) {
			localSocketName = name;
		}
		 
		/**
		 * Clears the loop flag and sleeps 500 ms on the calling thread; the loop only sees the
		 * flag after its current read returns.
		 */
		public void stopLocalSocket() {
			Log.d("stopLocalSocket hoshino");
			keepLocalSocketFlag = false;
			try {
		        Thread.sleep(500);
		    } catch (InterruptedException e) {
		    	Log.stackTrace(e);
		    }
		}	

		// スレッド実行処理.
		@Override
		public void run()
		{
			keepLocalSocketFlag = true;
			try {
				Log.d(TAG, "LocalSocketName : "+localSocketName);
				localSocket_server = new LocalServerSocket(localSocketName);	

				Log.d(TAG, "localSocket_server.accept in...");
                // Ready is signalled once the socket is bound, before accept blocks, so the client
                // can already connect.
                isReadyLocalSocket = true;
				// Only one connection is accepted per thread.
				LocalSocket receiver = localSocket_server.accept();
				Log.d(TAG, "localSocket_server.accept out...");

				if( receiver != null){
	
					InputStream is = receiver.getInputStream();
					// Each read fills at most 2048 bytes, and the first byte selects the message
					// type.
					byte [] msg = new byte [2048];
					Log.d(TAG, "Running LocalSocket thread");
					do {
						int len = is.read(msg);
						if (len == -1) {
							break;
						}
						String w_msg = new String(msg, "UTF-8");
						switch (msg[0]) {
						// 'a' goes to onNewApplicationMessage on the UI thread with the buffer and
						// byte count.
						case 'a':
							runOnUiThread(new Runnable () {
								@Override
								public void run() {
									onNewApplicationMessage (msg, len);
								}
							});
							break;

						case 'c':
							// 接続完了通知
							clientConnectedCallback();
							break;

						case 'r':
	                        // 画面更新通知
                            if (gamepad_name == null) {
                            	int index_game_str;
                            	int index_game_end;
                            	index_game_str = w_msg.indexOf("PUTCONFIG:");
                                if (index_game_str != -1) {
                                   index_game_str += "PUTCONFIG:".length();                   
                                   index_game_end = w_msg.indexOf(":", index_game_str);
                                } else {
                                	index_game_end = -1;
                                }
                
                                // Both markers must be found; without a closing colon nothing is
                                // set.
                                if (index_game_str != -1 && index_game_end != -1){
                                    String result_str = w_msg.substring(index_game_str, index_game_end);
                                    gamepad_name = result_str;
									Bundle bundle = new Bundle();
									int[] sendvalue = new int [2];
									bundle.putIntArray(MESSAGE_KEY, sendvalue);
									// The config message carries a zeroed two-int array and
									// reaches mHandler's default branch.
									Message hdl_msg = mHandler.obtainMessage(MESSAGE_TYPE_GAME_CONFIG);
									hdl_msg.setData(bundle);
									mHandler.sendMessage(hdl_msg);
                                }
                            }		 
							// Every 'r' message also runs renderCallback on this thread.
							renderCallback();
							break;

						default:
	                        Log.d("StopSessionBroadcastReceiver  len:" + len);
							break;
						}

						try {
						    Thread.sleep(10);
						} catch (InterruptedException e) {
						    Log.stackTrace(e);
						}
					} while ((msg[0] != -1) && keepLocalSocketFlag);
										  
					is.close();
					localSocket_server.close();
                    Log.d("localSocket_server.close");
		    	    try {
		    			Thread.sleep(100);
		    		}
		    		catch(InterruptedException e){
		    			e.printStackTrace();
		    		}				
					
                    // Nulled so onDestroy does not close it a second time.
                    localSocket_server = null;					
				}

			} catch (IOException e) {
                Log.stackTrace(e);
				String errorMessage = ErrorCodeManager.getCommonErrorMessage();
				String errorTitle = ErrorCodeManager.getCommonErrorTitle();
				setErrorDialog(errorTitle, errorMessage);
				if (isForeground) {
				   displayErrorDialog();
				}
				else {
				   mErrorFlag = 1;
				}

				
			}
			// 終了処理をUIスレッドに移譲する
			runOnUiThread(new Runnable () {
				@Override
				public void run() {
					Log.d(TAG, "LocalSocket callback");
					onStopLocalSocketReceiverThread();
				}
			});
		}
	}

	/**
	 * Runs the native client: if CreateClient returns 0 it clears the click block, names the touch
	 * input after 500 ms on a helper thread and blocks in ReceiverClient until disconnect. Either
	 * way onStopNativeThread is then posted to the UI thread.
	 */
	public class GCClientNativeThread extends Thread {
	
		/**
		 * Keeps the helper thread from naming the touch input when the client has already ended
		 * within 500 ms.
		 */
		boolean endClient = false;

		public GCClientNativeThread() {
			setName("StreamingModeNativeThread");
		}

		
		@Override
		public void run() {
			// A non-zero result goes straight to the stop callback.
			if (GCGamePad.CreateClient() == 0){								
			   try {
			     sessionStartTaskProcessing = false;
			     endClient = false;
			     new Thread(new Runnable(){
					@Override
					public void run() {
	            		try {
	                        Thread.sleep(500);
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}
	            		if (endClient != true) {
		            		GCGamePad.setTouchInputName(INPUT_DEVICE_VALUE);
	            		}
					}
			     }).start();

				 GCGamePad.ReceiverClient();
                 Log.d(TAG, "Hoshino Disconnect from network");
			     endClient = true;
			   } catch (Exception e) {
				  Log.stackTrace(e);
			   } 
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "StreamingModeNativeThread callback");
					onStopNativeThread();
				}
			});
		}
	}

	/**
	 * アプリケーションメッセージ受信時に呼ばれる
	 */
	public void onNewApplicationMessage (byte[] receivedMessage, int length) {
	}

	/*
	 * 接続成功時に呼ばれる
	 */
	 public void clientConnectedCallback () {
		gameServerConnected = true;
		// Dismissed now in the foreground, or marked 2 so onResume dismisses it.
		if (isForeground) {
		    dismissProgressDialog();
		    mProgressDlg = 0;
		}
        else {
        	mProgressDlg = 2;
        }

        Log.d(TAG, "Hoshino connect with network");
        // Render watchdog: unless an 'r' message cancels it within 10 seconds, the common error is
        // shown or deferred.
        mRenderTimer = new Timer("RenderTimer", true);            
        mRenderTimer.schedule( new TimerTask() {
            @Override
            public void run() {
      	       String errorMessage = ErrorCodeManager.getCommonErrorMessage();
			   String errorTitle = ErrorCodeManager.getCommonErrorTitle();
               setErrorDialog(errorTitle, errorMessage);
   			   if (isForeground) {
   			      displayErrorDialog();
   			   }
   			   else {
   			      mErrorFlag = 1;
   			   }
            }
        }, RENDER_TIMEOUT);
        
        // A non-null idle timer means the activity was paused before the connection finished;
        // after 0.5 s on this thread, the background steps from onPause are repeated unless
        // transitToPreference is set.
        if (mBackgroundedIdleTimer != null) {
            // サーバに接続済み かつ 15分間放置処理
            try {
	            Thread.sleep(500); // 0.5秒待つ
	        } catch (InterruptedException e) {
	        	Log.stackTrace(e);
	        }
            Log.d(TAG, "Hoshino connect with network   STOP");
        	if (!transitToPreference) { 
        		Log.d(TAG, "Hoshino connect with network   STOP EXEC");
			    setClientRunningNotification(true);
			    sendSleepToGame(1);
			    GCGamePad.AudioPause(1);
        	}
        }
    }
	
	 /*
	  * 状態更新時に呼ばれる (毎フレーム呼ばれる)
	 */ 		
	public void renderCallback () {		
		// The first frame after connecting cancels the watchdog; later calls find it null.
		if (mRenderTimer != null) {
	        mRenderTimer.cancel();
	        mRenderTimer.purge();
	        mRenderTimer = null;
        }
		// Frames are only requested while connected and while a render view exists.
		if (gameServerConnected && gcclientBuffuerView != null) {
				gcclientBuffuerView.requestRender();
		}
	}	

	/**
	 * Both receivers call the lifecycle methods directly, so the pause and resume steps run
	 * without the system changing the activity's state.
	 */
	class StopSessionBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("StopSessionBroadcastReceiver#onReceive(Streaming)");
			onPause();
		}
	}
    
    class ResumeSessionBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
           Log.d("ResumeSessionBroadcastReceiver#onReceive(Streaming)");
           onResume();
        }
    } 
    
    public void onClick(View v) {

		// Runs before the startup check, so the UI control sees every click.
		StreamingUiControl.Click(v);          // VIEW出力処理
		if (!sessionStartTaskProcessing) {  // タスク実行中のクリックは抑止
			
	        switch (v.getId()) {

		        case R.id.settings: {
		            // 設定画面表示指示
		        	StreamingUiControl.vibration();
		        	transitToPreference();
		        	// Set after startActivity; the onPause that follows reads it.
		        	transitToPreference = true;
		        	break;
		        }
		        default:
		        {
		        	break;
		        }
	        }
        }
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// メニューアイテムの追加
    	Log.d("onCreateOptionsMenu");
    	
    	MenuInflater menuInflater = getMenuInflater();
        // The menu is picked by connection state when it is created: client_menu when connected,
        // client_stb_menu otherwise.
        if (gameServerConnected) {
           menuInflater.inflate(R.menu.client_menu, menu);
        }
        else {
           menuInflater.inflate(R.menu.client_stb_menu, menu);
        }
		return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("onPrepareOptionsMenu");
		return super.onPrepareOptionsMenu(menu);
	}    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.d("onOptionsItemSelected");
    	boolean result = true;
    	 switch (item.getItemId()) {
            case R.id.system_menu:
            {
         	   Resources res = getResources();
               new AlertDialog.Builder(this)
               .setTitle("")
               .setMessage(res.getString(R.string.streaming_preference_end_game_dialog_header))
               .setPositiveButton(
                  res.getString(R.string.general_ok),
                  new DialogInterface.OnClickListener() {
	                  @Override
		              public void onClick(DialogInterface dialog, int which) {
			              // ゲームを終了する。
	                  	  GCGamePad.sendInput(65535, 1);
		        		  GCGamePad.sendInput(65535, 0);
                      }
                  })
               .setNegativeButton(
                  res.getString(R.string.general_cancel),
                  null)
               .show();
     	        break;
            }
    		case R.id.settings:
    	    {
    	    	// Same handling as the settings button in onClick.
    	    	StreamingUiControl.vibration();
    	    	
    			transitToPreference();
    			transitToPreference = true;
    			break;
    		}
    		default:
    			result = super.onOptionsItemSelected(item);
    	 }
         return result;
     }

    /*
     * 設定画面への遷移
     */
	private void transitToPreference() {
		// On return, the next focus change or touch recomputes the gamepad layout.
		changeContext = true;
		Intent intent = new Intent(getApplicationContext(),StreamingModePreferenceActivity.class);
		intent.putExtra("gamepadmode", 0);
		intent.putExtra("userinfo", mUserId);
		// CLEAR_TOP closes activities above an existing preference screen in the task instead of
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	   
	}
	
    /**
     * Presses button 9 and, only if the press was sent, releases it 100 ms later on a daemon
     * timer.
     */
    private void sendSelectToGame() {
		int w_value = 1;
		boolean w_timer_flag = GCGamePad.sendInput(GC_AXIS_BUTTON_9, w_value);
		if (w_timer_flag) {
	        final Timer releaseTimer = new Timer(
	                "PauseButtonReleaseTimer", true);
	        releaseTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                GCGamePad.sendInput(GC_AXIS_BUTTON_9, 0);
	            }
	        }, 100);
		}
	}

    /**
     * Same press and release as sendSelectToGame, on GC_AXIS_PAUSE_BUTTON.
     */
    private void sendPauseToGame() {
		int w_value = 1;
		boolean w_timer_flag = GCGamePad.sendInput(GC_AXIS_PAUSE_BUTTON, w_value);
		if (w_timer_flag) {
            final Timer releaseTimer = new Timer(
                     "PauseButtonReleaseTimer", true);
            releaseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
	                 GCGamePad.sendInput(GC_AXIS_PAUSE_BUTTON, 0);
                }
            }, 100);
      	}
    }

	public boolean onTouchEvent(MotionEvent event){
		// The first touch after returning from preferences recomputes the layout if no focus
		// change has done it yet.
		if (changeContext) {
			changeContext = false;
			FocusChange();
		}
		
		// StreamingUiControl turns the touch into mHandler messages; the event is always consumed.
		StreamingUiControl.onTouchEvent(mHandler, event, false);	       // VIEW出力処理

		return true;
	}
	
	/**
	 * Root FrameLayout; onLayout only defers to the superclass.
	 */
	private class GamepadViewGroup extends FrameLayout {

	 public GamepadViewGroup(Context context) {
        super(context);
     }

     protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
     }
	}

	/**
	 * Created in startClient on API 12 and up, null until then.
	 */
	private GamepadHandler mGamepadDeviceHandler = null;
	private SparseArray<GamepadDevice> mGamepadDevices;
	
	/**
	 * Stored by setErrorDialog and read when the dialog is built, which may happen much later in
	 * onResume.
	 */
	private String mErrorMessage = null;
	private String mErrorTitle = null;

	private void setErrorDialog(String title, String message) {
		mErrorMessage = message;
		mErrorTitle   = title;
	}
	
	private void displayErrorDialog() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// The socket thread and the render watchdog get here too: a dialog shows on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayErrorDialog();
				}
			});
			return;
		}
		// On the UI thread: the progress dialog goes, missing text falls back to the common
		// strings, and both OK and cancel stop the session and finish.
		dismissProgressDialog();
         mProgressDlg = 0;
         if (mErrorTitle == null) {
    		mErrorTitle = ErrorCodeManager.getCommonErrorTitle();
 		 }
 		 if (mErrorMessage == null) {
    		mErrorMessage = ErrorCodeManager.getCommonErrorMessage();
 		 }
		
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(mErrorTitle);
		 builder.setMessage(mErrorMessage);
		 builder.setIcon(R.drawable.icon);
		 builder.setPositiveButton(getResources().getString(R.string.general_ok),
			new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item){
					dialog.dismiss();
					stopSession();
                    finish();
				 }
		 	});
		 builder.setOnCancelListener(
		   new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
					dialog.dismiss();
					stopSession();
                    finish();
				 }
		 	}
		 );
		 AlertDialog alert = builder.create();
		 alert.setOwnerActivity(this);
		 alert.show();
	}
	
	/**
	 * Tears down the session. Client and render view are nulled, so a repeated call skips them,
	 * while the receiver stop and notification clearing run again.
	 */
	private void stopSession(){
		Log.d("stopSession(StreamingMode)");		
		
        // Each listed action is sent as a plain broadcast.
        String broadcastNames[] = {"jp.ralrerio.browser.stopWebSession"};
		
        for(String broadcastName:broadcastNames){
			Intent intent = new Intent(broadcastName);
			this.sendBroadcast(intent);
		}

		// In the background only the dialog state is set to 1.
		if (isForeground) {
		    dismissProgressDialog();
		 }
	     else {
	         mProgressDlg = 1;
	     }

		if(clientNativeThread!=null){
		   // アプリからのセッション切断処理
		   GCGamePad.stopClient();
			clientNativeThread = null;
		}
		if (localSocketReceiverThread != null) {
			// stopLocalSocket sleeps 500 ms on the calling thread.
			localSocketReceiverThread.stopLocalSocket();
		}
		
		if (gcclientBuffuerView != null) {
			gcclientBuffuerView.exitView();
			gcclientBuffuerView = null;
		}

		StreamingUiControl.stopSession();

		gameServerConnected = false;
		sessionStartTaskProcessing = false;

		// Clears the background notification along with every other notification of this app.
		mNotificationManager.cancelAll();
    }
}
