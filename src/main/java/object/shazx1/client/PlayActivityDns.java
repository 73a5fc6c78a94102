/*
 * Shows a live camera stream in a full-screen activity and lets the user pan the camera by
 * flinging, toggle listening and talking, change resolution, take snapshots and record video to
 * external storage. Frames come in through VideoDataDNS, which stores the latest buffer in shared
 * fields and posts to mHandler. mHandler decodes and draws the frame on the UI thread, feeds the
 * snapshot and recording paths, and then accepts the next frame. Connection errors passed to
 * MessageNotifyDNS start ReconnectThread, and a 15-second timer armed at the end of onCreate
 * closes the screen if no frame has arrived. Camera controls go out as HTTP CGI requests built
 * from the host, port and credentials read from the launching Intent, so onCreate must fill those
 * before anything uses them. Recording runs on MyTakeVideoThread, which StartVideoTask and
 * StopVideoTask start and stop, and it shares the flags videoRunning, keepFrameData and isClosed
 * with onDestroy.
 */
package object.shazx1.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CgiUtil;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.HttpCGIAsyncUtil;

public class PlayActivityDns extends BaseActivity implements View.OnTouchListener,GestureDetector.OnGestureListener,CgiUtil.CgiResult,CustomAudioRecorder.AudioRecordResult,View.OnClickListener {
	private static final int DIRECT_UP = 1;
	private static final int DIRECT_DOWN = 2;
	private static final int DIRECT_LEFT = 3;
	private static final int DIRECT_RIGHT = 4;
	private static final int DIRECT_BRIGHTNESS = 100;
	private static final int DIRECT_CONTRAST = 101;
	private static final int FLIP_MODE_CONTRAST = 1;
	private static final int FLIP_MODE_BRIGHT = 2;
	private static final int FLIP_MODE_PTZ = 3;
	private static final int MIN_FLIP_LEN = 100;
	/**
	 * Marker written into the header of each audio packet that AudioDataDNS queues.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	/**
	 * Status codes handled by MessageNotifyDNS: 0 to 3 lead to a reconnect attempt, 12 and 13
	 * report the stream codec, and 14 stops audio playback.
	 */
	private static final int MSG_TYPE_CONNECT_FAILED = 0;
	private static final int MSG_TYPE_INIT_NET_ERROR = 1;
	private static final int MSG_TYPE_SEND_ERROR = 2;
	private static final int MSG_TYPE_RECV_ERROR = 3;
	private static final int MSG_TYPE_H264_STREAM = 12;
	private static final int MSG_TYPE_MJPEG_STREAM = 13;
	private static final int MSG_TYPE_AUDIO_REQUEST_FAILED = 14;
	private static final String LOG_TAG = "PlayActivity";
	public static final int OPENGL_ES_VERSION_1x = 1;
	public static final int OPENGL_ES_VERSION_2 = 2;
	/**
	 * Database used to count snapshots per day and to register each saved picture.
	 */
	private DataBaseHelper helper;
	/**
	 * Connection details copied from the launching Intent. Every CGI URL, the native play call and
	 * cgiutil are built from these, and ip_port must parse as an integer.
	 */
	private String ip_name;
	private String ip_ip;
	private String ip_port;
	private String ip_user;
	private String ip_pwd;
	TextView text_ptz_direction;
	/**
	 * Latest frame handed over by VideoDataDNS. mHandler reads it on the UI thread, and
	 * bDisplayFinished keeps it from being replaced until that read ends.
	 */
	private byte[] videodata = null;
	private int videoDataLen = 0;
	private int nStreamCodec;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	/**
	 * Size of the last decoded bitmap. The recorder thread passes these to the AVI file it opens.
	 */
	private int nVideoWidthTake = 0;
	private int nVideoHeightTake = 0;
	private String strIpAddr = "";
	private int nPort = 81;
	private String strUser = "";
	private String strPwd = "";
	private View progressView = null;
	/**
	 * True until the first frame is drawn. While it is set, the back key is swallowed and the
	 * controls stay hidden.
	 */
	private boolean bProgress = true;
	private CgiUtil cgiutil = null;
	private GestureDetector gt = new GestureDetector(this);
	private int nSurfaceHeight = 0;
	private int nSurfaceWidth = 0;
	/**
	 * Resolution code from the camera. displayResolution maps it to a label, and the resolution
	 * label's click handler cycles it.
	 */
	private int nResolution = 0;
	private int nBrightness = 0;
	private int nContrast = 0;
	private int nMode = 0;
	private int nFlip = 0;
	private int nFramerate = 0;
	private boolean bInitCameraParam = false;
	/**
	 * Set by the back key. From then on MessageNotifyDNS ignores every status code.
	 */
	private boolean bManualExit = false;
	private TextView textosd = null;
	private TextView textTimeStamp = null;
	private TextView textResolution = null;
	private String strName = null;
	@SuppressWarnings("unused")
	private int cameraType = 1;
	private int streamType = 3;
	private View osdView = null;
	/**
	 * Counts frames drawn since the last parameter refresh, which happens at 100. setResolution
	 * sets it to 90, so a refresh follows ten frames later.
	 */
	private int nPlayCount = 0;
	private CustomBuffer AudioBuffer = null;
	private AudioPlayer audioPlayer = null;
	private ImageView imgAudio = null;
	private boolean bAudioStart = false;
	private CustomAudioRecorder customAudioRecorder = null;
	private boolean bAudioRecordStart = false;
	private ImageView imgTalk = null;
	private TextView textCodec = null;
	/**
	 * Set once a codec status code arrives. Resolution changes are refused until then.
	 */
	private boolean bGetStreamCodec = false;
	/**
	 * Stops a second snapshot save from starting while one is running. savePicToSDcard clears it
	 * on every path.
	 */
	private boolean isPictSave=false;
	/**
	 * Frame hand-off flag. VideoDataDNS drops frames while it is false, and mHandler sets it back
	 * after drawing, so at most one frame waits to be drawn.
	 */
	private boolean bDisplayFinished = true;
	private PopupWindow popupWindow_ptz=null;
	private String controlCGI=null;
	/**
	 * Smallest distance in pixels along the main axis for a fling to count as a pan gesture.
	 */
	private final int MINLEN = 80;
	private String strCGI1 = null;
	private boolean isLeftRight=false;
	private boolean isUpDown=false;
	private ImageButton ptz_hori_tour,ptz_vert_tour,ptz_takevideo,ptz_takepic;
	private TextView layout_videoing;
	private ProgressBar ptz_takevideo_progress;
	private ImageView vedioview;
	private int video_i=0;
	/**
	 * While true, each drawn frame is also kept as JPEG bytes in recordFrameData for the recorder
	 * thread.
	 */
	private boolean keepFrameData=false;
	private boolean videoRunning=true;
	/**
	 * Starts as an empty array, so its length is 0 until the first frame is kept.
	 */
	private byte[] recordFrameData=new byte[0];
    private boolean isTakepic=false;
    private int OpenTime = 0, CloseTime = 0;
    /**
     * True once the AVI file has been closed. onDestroy closes the file only when this is false.
     */
    private boolean isClosed=false;
    
    private String status;
    private String sdSize;
    private String sdAvail;
    private StatFs stat;
    private File path,div,delFile;
    private long blockSize,totalBlocks,availableBlocks;
    private String name;
    /**
     * True while recording. The back key and resolution changes are refused while it is set.
     */
    private boolean isTakeVideo = false;
    
    /**
     * host:port key under which snapshots are filed in the database and in saved file names.
     */
    private String ipStrID =null;
    
    /**
     * Set by every incoming frame. settingRunnable checks it 15 seconds after setTimeOut.
     */
    private boolean successFlag = false;
    /**
     * Timeout action posted by setTimeOut. If no frame has arrived by then, it closes the activity
     * and shows the receive error.
     */
    private Runnable settingRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(!successFlag){
				finish();
				showToast(R.string.recv_error);
			}
		}
	};
		
	/**
	 * Runs on the UI thread. what 1 carries raw RGB_565 pixels, 2 a compressed image for
	 * BitmapFactory, and 3 a request to refresh the resolution label.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The first frame of either kind hides the progress view and reveals the controls.
			if(msg.what == 1 || msg.what == 2){
				setViewVisible();
			}
			Bitmap bmp;
			switch(msg.what){
			case 1:
				// copyPixelsFromBuffer needs at least width × height × 2 bytes for RGB_565. For
				// example, a 640×480 frame needs 614400 bytes.
				ByteBuffer buffer = ByteBuffer.wrap(videodata);   
				Bitmap src = Bitmap.createBitmap(nVideoWidth, nVideoHeight, Bitmap.Config.RGB_565);   
				src.copyPixelsFromBuffer(buffer);   
				bmp = src;
				if(bmp == null){
					Log.d(LOG_TAG, "bmp can't be decode...");
					return;
				}
				nVideoWidthTake=bmp.getWidth();
				nVideoHeightTake=bmp.getHeight();
				// Recording works on JPEG bytes, so the raw frame is compressed here before it is
				// kept.
				if(keepFrameData){
					recordFrameData=Bitmap2Bytes(bmp);
				}
				if(isTakepic){
					isTakepic=false;
					takePicture(bmp);
				}
				vedioview.setImageBitmap(src);
				break;
			case 2:
				// Decodes the first videoDataLen bytes of the buffer. A null result means nothing
				// is drawn for this frame, but the hand-off flag is still reset below.
				bmp = BitmapFactory.decodeByteArray(videodata, 0, videoDataLen);
				if(bmp == null){
					Log.d(LOG_TAG, "bmp can't be decode...");
					break;
				}
				nVideoWidthTake=bmp.getWidth();
				nVideoHeightTake=bmp.getHeight();
				if(keepFrameData){
					// Compressed frames are kept as received, with no re-encoding.
					recordFrameData=videodata;
				}
				if(isTakepic){
					isTakepic=false;
					takePicture(bmp);
				}
				vedioview.setImageBitmap(bmp);
				break;
			case 3:
				displayResolution();
				break;
			}
			// After each drawn frame the time stamp is refreshed and the next frame is allowed in.
			// Every hundredth frame also queues a parameter read.
			if(msg.what == 1 || msg.what == 2){
				showTimeStamp();
				bDisplayFinished = true;
				nPlayCount++;
				if(nPlayCount >= 100){
					nPlayCount = 0;
					getCameraParams();
				}
			}
		};
	};
	
	/**
	 * Counts every frame received, including dropped ones. ReconnectThread compares it before and
	 * after a restart to tell whether the stream came back.
	 */
	private int frameCount=0;
	private int lastFrameCount=0;
	/**
	 * True while a reconnect is running. It is volatile because ReconnectThread reads it while the
	 * UI thread writes it.
	 */
	volatile boolean exit = false;
	/**
	 * Stops the native stream, waits 2 s, starts it again and waits 4 s. If frameCount did not
	 * move in that time, the activity is closed on the UI thread; otherwise exit is cleared and
	 * the loop ends.
	 */
	class ReconnectThread extends Thread{
		public void run() {
			while (exit) {
				lastFrameCount=frameCount;
				NativeCaller.StopPlayDNS();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Lets onDestroy, which clears exit, cancel the restart during the first wait.
				if (!exit) {
					break;
				}
				NativeCaller.StartPlayDNS(1, 10, ip_ip,Integer.parseInt(ip_port), ip_user,ip_pwd,PlayActivityDns.this,PlayActivityDns.this);
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// no new frame since the reconnect: give up
				if (lastFrameCount==frameCount) {
					// finish must run on the UI thread, so the give-up path is posted there, and
					// exit is cleared there too.
					runOnUiThread(new Runnable() {
						public void run() {
							exit = false;
							Log.d("test","disconnect--finish");
							finish();
							overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);	
						}
					});
				} else {
					exit = false;
				}
			}
			super.run();
		}
	}

	/**
	 * Acts only on what 1, sent for connection errors. The exit check means an error that arrives
	 * during a reconnect does not start a second thread.
	 */
	private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				if (!exit) {
					exit = true;
					new ReconnectThread().start();
				}
			}
		}
	};

	/**
	 * Shows the codec name. Any code other than H.264 is labelled MJPEG.
	 */
	private Handler msgHandlerCodec = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_TYPE_H264_STREAM){
				textCodec.setText("H.264");
			}else{
				textCodec.setText("MJPEG");
			}
		};
	};
	
	/**
	 * Any message here stops audio playback. MessageNotifyDNS sends one when the audio request
	 * fails.
	 */
	private Handler msgAudioMessageHandler = new Handler(){
		public void handleMessage(Message msg) {
				StopAudio();
		};
	};
	
	/**
	 * False while a resolution change is in flight. The resolution label ignores clicks until the
	 * reply arrives.
	 */
	private boolean isSuccess = true;
	/**
	 * Raw replies to the parameter request in getParm. result holds the retry's reply or a copy of
	 * the first reply.
	 */
	String result1 = null;
	String result = null;
	
	/**
	 * Asks for confirmation before leaving. OK finishes the activity and Cancel only closes the
	 * dialog.
	 */
	private void showStopPlayDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.stopplay_alert);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		builder.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}
	
	/**
	 * Arms the 15-second no-frame timeout. successFlag is reset first, so only frames after this
	 * call count.
	 */
	private void setTimeOut(){
		successFlag = false;
		mHandler.postDelayed(settingRunnable, 15000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Set before the checks, so even a swallowed back press silences later status reports.
			bManualExit = true;
			if(bProgress){
				return true;
			}
			if(isTakeVideo){
				showToast(R.string.ptz_takevideo_show);
			}else{
				showStopPlayDialog(this);
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			defaultVideoParams();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Called from the menu key. Both commands go through cgiutil's queue, not through a direct
	 * HTTP request.
	 */
	private void defaultVideoParams(){
		String strCGI = null;
		strCGI = "camera_control.cgi?param=2&value=128&";
		cgiutil.addCMD(strCGI, 4, false);
		
		strCGI = "camera_control.cgi?param=1&value=0&";
		cgiutil.addCMD(strCGI, 3, false);
    }

	/*
	 * 设置视图显示
	 */
	private void setViewVisible() {
		// Runs its body once, because bProgress is cleared on the first frame. It also fetches
		// camera parameters as soon as video becomes visible.
		if(bProgress){
			bProgress = false;
			progressView.setVisibility(View.INVISIBLE);
			osdView.setVisibility(View.VISIBLE);
			imgAudio.setVisibility(View.VISIBLE);
			imgTalk.setVisibility(View.VISIBLE);
			ptz_hori_tour.setVisibility(View.VISIBLE);
			ptz_vert_tour.setVisibility(View.VISIBLE);
			ptz_takevideo.setVisibility(View.VISIBLE);
			ptz_takepic.setVisibility(View.VISIBLE);
			getCameraParams();
		}
	}
	
	/**
	 * Saves on a new thread so compression and disk work stay off the UI thread. A request made
	 * while a save is running is dropped.
	 */
	private void takePicture(final Bitmap bmp){
		if (!isPictSave) {
			isPictSave = true;
			new Thread() {
				@Override
				public void run() {
					savePicToSDcard(bmp);
				}
			}.start();
		} 
		
	}
	
	/**
	 * Minute-level stamp in the form yyyy-MM-dd_HH_mm. Its first ten characters are the day, which
	 * savePicToSDcard uses to count the day's pictures.
	 */
	private String getStrDate() {
		Date d = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
		return f.format(d);
	}
	
	/**
	 * Counts this camera's pictures taken today, refuses at 500, and otherwise writes a JPEG under
	 * IPcamer/pic and records it in the database. The sequence number is one more than the
	 * pictures already stored for the same minute, so two shots in one minute get 1 and 2.
	 */
	private synchronized void savePicToSDcard(Bitmap bmp){
		String strDate = getStrDate();
		String date=strDate.substring(0,10);
		Cursor cursorpic;
		int i = 0;
		cursorpic = helper.queryAllPicture(ipStrID);
		while(cursorpic.moveToNext()){
			String filedate = cursorpic.getString(cursorpic.getColumnIndex("filepath"));
			// File names start with the date stamp, so the first ten characters after the last
			// slash give the day.
			String filepath = filedate.substring(filedate.lastIndexOf("/")+1);
			if(filepath.substring(0, 10).equals(date)){
				i++;
			}
		}
		// Past the daily limit, isPictSave is cleared on the UI thread, because the finally block
		// below is not reached on this path.
		if(i >= 500){
			cursorpic.close();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isPictSave = false;
					showToast(R.string.play_take_pic_show);
				}
			});
			
		}else{
    		if(cursorpic != null){
    			cursorpic.close();
    		}
    		
    		Cursor cursor;
			cursor = helper.queryVideoOrPictureByDate(ipStrID, strDate, "picture");
			int seri = cursor.getCount()+1;
    		FileOutputStream fos=null;
			try {
    			File div = new File(Environment.getExternalStorageDirectory(),  
						"IPcamer/pic");  
    			if (!div.exists()) {  
    				div.mkdirs();  
		        }  
    			// The name is the stamp, then =, the host:port key, !, the sequence number, _ and
    			// .jpg.
    			File file = new File(div,strDate+"_"+"="+ipStrID+"!"+seri+"_"+".jpg");
    			fos = new FileOutputStream(file);
    			// The database row and the success toast follow only a successful compress. A
    			// false return gives neither toast.
    			if(bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)){
    				fos.flush();
					helper.createVideoOrPic(ipStrID, file.getAbsolutePath(), "picture", strDate);
					runOnUiThread(new Runnable() {   
		                @Override   
		                public void run() {   
		                	Toast.makeText(PlayActivityDns.this,  PlayActivityDns.this.getResources().getString(R.string.ptz_takepic_ok), Toast.LENGTH_SHORT).show();   
		                }   
					});
				}
			} catch (Exception e) {
				
				runOnUiThread(new Runnable() {   
	                @Override   
	                public void run() {   
	                	Toast.makeText(PlayActivityDns.this,  PlayActivityDns.this.getResources().getString(R.string.ptz_takepic_fail), Toast.LENGTH_SHORT).show();   
	                }   
				});
				Log.d("tag", "exception:" + e.getMessage());
		        e.printStackTrace();
			}finally {
		    	if(fos!=null){
		    		try {
		    			fos.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	// Cleared in finally, so a failed save still allows the next snapshot.
		    	isPictSave = false;		    	
		    }
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the bitmap as full-quality JPEG bytes, which turns raw frames into data the recorder
	 * can write.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm){
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	   return baos.toByteArray();
	}
	
	/**
	 * Takes one frame and hands it to the UI thread. h264Data 1 marks raw pixels and any other
	 * value marks compressed image bytes. The buffer reference is stored, not copied, and frames
	 * that arrive while bDisplayFinished is false are dropped but still counted.
	 */
	private void VideoDataDNS(byte[] videobuf, int h264Data, int len, int width, int height) {
		frameCount++;
		// Any frame, whether shown or dropped, satisfies the startup timeout.
		successFlag=true;
		nStreamCodec = h264Data;
		if(!bDisplayFinished){
			Log.d(LOG_TAG, "bDisplayFinished == false");
		}else{
			bDisplayFinished = false;
			videodata = videobuf;
			videoDataLen = len;
			nVideoWidth = width;
			nVideoHeight = height;
			Message msg = new Message();
			if(h264Data == 1){	
				msg.what = 1;
			}else{
				msg.what = 2;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Clears stale samples before playback starts. It shares the activity lock with StopAudio and
	 * the toggle methods.
	 */
	private void StartAudio(){
		synchronized (this) {
			AudioBuffer.ClearAll();
			audioPlayer.AudioPlayStart();
			NativeCaller.StartAudioDNS();
		}
	}
	
	/**
	 * Stops the player before clearing its buffer, then ends the native audio request.
	 */
	private void StopAudio(){
		synchronized (this) {
			audioPlayer.AudioPlayStop();
			AudioBuffer.ClearAll();
			NativeCaller.StopAudioDNS();
		}
	}
	
	/**
	 * Logs the type and length only and does not use the data.
	 */
	private void CallBack_H264Data(byte[] data, int type, int len) {
		Log.e("test", "type:"+type+"  len:"+len);
	}
	
	/**
	 * Queues PCM only while the player is running, so audio received while muted is discarded.
	 * Each packet gets a header carrying its length and the start code.
	 */
	private void AudioDataDNS(byte[] pcm,int len){
		if(audioPlayer.isAudioPlaying()){
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = len;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			AudioBuffer.addData(data);
		}
	}
	
	/**
	 * Maps codes 0 to 5 to labels. Any other code leaves the label unchanged.
	 */
	protected void displayResolution(){
		String strCurrResolution;
		switch (nResolution) {
		case 0:
			strCurrResolution = "640x480";
			break;
		case 1:
			strCurrResolution = "320x240";
			break;
		case 2:
			strCurrResolution = "160x120";
			break;
		case 3:
			strCurrResolution = "1280x720";
			break;
		case 4:
			strCurrResolution = "640x360";
			break;
		case 5:
			strCurrResolution = "1280x960";
			break;
		default:
			return;
		}
		this.textResolution.setText(strCurrResolution);
	}
	
	/**
	 * Sends the change over HTTP and keeps isSuccess false until the reply. It then re-reads
	 * parameters through getParm, so the label shows what the camera reports.
	 */
	protected void setResolution(int Resolution){
		isSuccess=false;
		String strCGI = "http://"+ip_ip+":"+ip_port+"/camera_control.cgi?param=0&value="+Resolution+"&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
		nPlayCount=90;
		new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
				new HttpCGIAsyncUtil.HttpCGiResult() {
					@Override
					public void HttpCGiResult(String ip, int port, String response) {	
						getParm();
						isSuccess=true;
						
					}
				}
				).execute(strCGI);	
	}
	
	/**
	 * Builds yyyy-MM-dd HH:mm:ss from the current local time, zero-padding each field below 10.
	 * Calendar months start at 0, so one is added.
	 */
	protected void showTimeStamp(){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		String strMonth;
		if(month >= 10){
			strMonth = String.valueOf(month);
		}else{
			strMonth = "0" + month;
		}
		String strDay;
		if(day >= 10){
			strDay = String.valueOf(day);
		}else{
			strDay = "0" + day;
		}
		String strHour;
		if(hour >= 10){
			strHour = String.valueOf(hour);
		}else{
			strHour = "0" + hour;
		}
		String strMinute;
		if(minute >= 10){
			strMinute = String.valueOf(minute);
		}else{
			strMinute = "0" + minute;
		}
		String strSecond;
		if(second >= 10){
			strSecond = String.valueOf(second);
		}else{
			strSecond = "0" + second;
		}
		
		String strTimeStamp = year + "-" + strMonth + "-" 
			+ strDay + " " + strHour + ":" + strMinute + ":" + strSecond;
		textTimeStamp.setText(strTimeStamp);
	}
	
	/**
	 * Queues the parameter read on cgiutil, not as a direct HTTP request.
	 */
	private void getCameraParams(){
		String strCGI = "get_camera_params.cgi?"; 
		cgiutil.addCMD(strCGI, 1, true);
	}
	
	/**
	 * Sorts status codes. 12 and 13 update the codec label and enable resolution changes, 14 stops
	 * audio, 0 to 3 start a reconnect through msgHandler, and any other code is ignored. The work
	 * is handed to handlers, which run it on the thread they were created on.
	 */
	private void MessageNotifyDNS(int msgType){
		if(!bManualExit){
			if(msgType == MSG_TYPE_H264_STREAM || msgType == MSG_TYPE_MJPEG_STREAM){
				Message msgMessage = new Message();
				msgMessage.what = msgType;
				msgHandlerCodec.sendMessage(msgMessage);
				bGetStreamCodec = true;
			}else if(msgType == MSG_TYPE_AUDIO_REQUEST_FAILED){
				Message msg = new Message();
				msgAudioMessageHandler.sendMessage(msg);
			}else{
				int resid;
				switch (msgType) {
				case MSG_TYPE_CONNECT_FAILED:
					resid = R.string.connect_failed;
					break;
				case MSG_TYPE_INIT_NET_ERROR:
					resid = R.string.init_network_error;
					break;
				case MSG_TYPE_SEND_ERROR:
					resid = R.string.send_error;
					break;
				case MSG_TYPE_RECV_ERROR:
					resid = R.string.recv_error;
					break;
				default:
					return;
				}
				Message msg = new Message();
				// msgHandler acts only on what 1. The message id in arg1 is carried along.
				msg.what = 1;
				msg.arg1 = resid;
				msgHandler.sendMessage(msg);
			}
		}
	}
		
	/**
	 * The order matters here. Intent extras must fill the ip_* fields before the native play call
	 * and cgiutil use them, and AudioBuffer must exist before audioPlayer wraps it. The storage
	 * check fills path and blockSize, which recording needs later. If storage is not mounted, path
	 * stays null and the record button only shows a toast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playdns);
        helper = DataBaseHelper.getInstance(this);
        
        Intent in = getIntent();
         if(in!=null){
        	 ip_name = in.getStringExtra("ip_name");
     		 ip_ip = in.getStringExtra("ip_ip");
     		 ip_port = in.getStringExtra("ip_port");
     		 ip_user = in.getStringExtra("ip_user");
     		 ip_pwd = in.getStringExtra("ip_pwd");
     		 streamType = in.getIntExtra("stream_type", 3);
     		
     		 strName = ip_name;
 			 Log.d("ipip", "ip_name: "+ip_name+ "ip_ip:"+ip_ip); 
 			 // host:port key shared by snapshots, the database and duplicate checks.
 			 ipStrID=ip_ip+":"+ip_port;			
         }
        findView();
		InitParams();
		AudioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(AudioBuffer);
		customAudioRecorder = new CustomAudioRecorder(this);		
		NativeCaller.StartPlayDNS(1, 10, ip_ip,Integer.parseInt(ip_port), ip_user,ip_pwd,PlayActivityDns.this,PlayActivityDns.this);
        
		cgiutil = new CgiUtil(ip_ip, Integer.parseInt(ip_port), ip_user, ip_pwd, this);
		cgiutil.start();
	   
	   initPtzPopupWindow();
	   getParm();
	   status = Environment.getExternalStorageState();  
        if (status.equals(Environment.MEDIA_MOUNTED)) {  
            try {  
                path = Environment.getExternalStorageDirectory();  
                stat = new StatFs(path.getPath());  
                // StatFs reports counts of blocks, so a size in bytes is blocks × blockSize. For
                // example, 1000 free blocks of 4096 bytes is 4096000 bytes.
                blockSize = stat.getBlockSize();  
                totalBlocks = stat.getBlockCount();  
                availableBlocks = stat.getAvailableBlocks();
                sdSize = formatSize(totalBlocks * blockSize);  
                sdAvail = formatSize(availableBlocks * blockSize);  
            } catch (IllegalArgumentException e) {  
            	status = Environment.MEDIA_REMOVED;  
            }   
        }  else {
        	showToast(R.string.sd_no_operate);
        }
        // Armed last, so the 15 seconds count from the end of setup.
        setTimeOut();
    }
	
	/**
	 * Records the screen size and wires the name label and the resolution, audio and talk
	 * controls. findView must have run first.
	 */
	private void InitParams(){
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nSurfaceWidth = dm.widthPixels;
        nSurfaceHeight = dm.heightPixels;		
		this.textosd.setText(strName);
		// Cycles resolution. With codec 0 it flips between 0 and 1; otherwise it steps 0, 1, 3 and
		// back to 0, and any other current code is left alone. Clicks are ignored while recording,
		// while a change is pending, or before the codec is known.
		textResolution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTakeVideo) {
					showToast(R.string.ptz_takevideoing_cut);
				}else{	
					if(!isSuccess){
					}else if(!bGetStreamCodec){
						Log.d(LOG_TAG, "if(!bInitCameraParam || !bGetStreamCodec)");
					}else{
						// For example, nResolution 1 with a non-zero codec becomes 3, which
						// displayResolution labels 1280x720.
						if(nStreamCodec == 0){
							if(nResolution == 0){
								nResolution = 1;
							}else{
								nResolution = 0;
							}
						}else{
							if(nResolution == 0){
								nResolution = 1;
							}else if(nResolution == 1){
								nResolution = 3;
							}else if(nResolution == 3){
								nResolution = 0;
							}else{
								return;
							}
						}
						setResolution(nResolution);
					}
				}
			}
		});
		imgAudio.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AudioControl();
			}
		});
		imgTalk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TalkControl();
			}
		});		
	}
	
	/**
	 * Toggles listening. The flag flips after the call, so it always holds the new state.
	 */
	private void AudioControl(){
		synchronized (this) {
			if(bAudioStart){
				this.imgAudio.setBackgroundResource(R.drawable.audio_off);
				StopAudio();
			}else{
				this.imgAudio.setBackgroundResource(R.drawable.audio_on);
				StartAudio();
			}
			bAudioStart = !bAudioStart;
		}
	}
	
	/**
	 * Toggles the microphone the same way, and the icon is set before the recorder starts or
	 * stops.
	 */
	private void TalkControl(){
		synchronized (this) {
			if(bAudioRecordStart){
				this.imgTalk.setBackgroundResource(R.drawable.microphone_off);
				StopTalk();
			}else{
				this.imgTalk.setBackgroundResource(R.drawable.microphone_on);
				StartTalk();
			}
			bAudioRecordStart = !bAudioRecordStart;
		}
	}
	
	/**
	 * Does nothing if the recorder was never built.
	 */
	private void StartTalk(){
		if(this.customAudioRecorder != null){
			customAudioRecorder.StartRecord();
			NativeCaller.StartTalkDNS();
		}
	}
	
	private void StopTalk(){
		if(this.customAudioRecorder != null){
			customAudioRecorder.StopRecord();
			NativeCaller.StopTalkDNS();
		}
	}
	
	/**
	 * Binds the views, routes touches on the video to the gesture detector, and sends the four PTZ
	 * buttons to onClick.
	 */
	private void findView(){
		progressView = findViewById(R.id.progressLayout);
		textosd = (TextView) findViewById(R.id.textosd);
		textTimeStamp = (TextView) findViewById(R.id.textTimeStamp);
		textResolution = (TextView) findViewById(R.id.textResolution);
		osdView = findViewById(R.id.osdlayout);
		imgAudio = (ImageView) findViewById(R.id.imgAudio);
		imgTalk = (ImageView) findViewById(R.id.imgTalk);
		textCodec = (TextView) findViewById(R.id.textCodec);
		ptz_hori_tour=(ImageButton) findViewById(R.id.ptz_hori_tour);
		ptz_vert_tour=(ImageButton) findViewById(R.id.ptz_vert_tour);
		ptz_takevideo=(ImageButton) findViewById(R.id.ptz_takevideo);
		ptz_takepic=(ImageButton) findViewById(R.id.ptz_takepic);
		layout_videoing=(TextView) findViewById(R.id.layout_videoing);
		ptz_takevideo_progress=(ProgressBar) findViewById(R.id.ptz_takevideo_progress);
		vedioview=(ImageView) findViewById(R.id.vedioview);
		vedioview.setOnTouchListener(this);
		ptz_takepic.setOnClickListener(this);
		ptz_hori_tour.setOnClickListener(this);
		ptz_vert_tour.setOnClickListener(this);
		ptz_takevideo.setOnClickListener(this);
	}

	/**
	 * Closes an open recording first. It then cancels any reconnect by clearing exit before
	 * stopping the stream, the cgi queue, audio and talk.
	 */
	@Override
	protected void onDestroy() {
		if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
			popupWindow_ptz.dismiss();
		}
		 if(!isClosed){
			 NativeCaller.CloseAvi();
			 isClosed=true;
			 isTakeVideo = false;
			 videoRunning=false;
			 keepFrameData=false;
		 }
		 exit=false;
		NativeCaller.StopPlayDNS();
		cgiutil.stop();
		StopAudio();
		StopTalk();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gt.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Pans one step along whichever axis moved more. For example, a swipe from (400,300) to
	 * (250,320) gives xx 150 and yy 20, so it is horizontal and right to left, passes MINLEN 80,
	 * and sends command 6. Each pan shows a direction popup that the reply dismisses.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float x1=e1.getX();
		float x2=e2.getX();
		float y1=e1.getY();
		float y2=e2.getY();
		
		float xx=(x1>x2)?x1-x2:x2-x1;
		float yy=(y1>y2)?y1-y2:y2-y1;
		// Ties go to the vertical branch, and a move of MINLEN or less sends nothing.
		if(xx>yy){
			//left-right
			if(x1>x2&&xx>MINLEN){
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=6&onestep=1sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
				
				// Dismissing first lets the popup be shown again with the new label.
				if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
					popupWindow_ptz.dismiss();
				}
				if(popupWindow_ptz!=null&& !popupWindow_ptz.isShowing()){
					text_ptz_direction.setText("rigth");
					
					popupWindow_ptz.showAtLocation(textosd,Gravity.CENTER,0, 0);
					
				}
				new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
						new HttpCGIAsyncUtil.HttpCGiResult() {
							@Override
							public void HttpCGiResult(String ip, int port, String response) {
								Log.d("response", "response="+response+"--ip--"+ip_ip+"--port--"+ip_port);
								if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
									popupWindow_ptz.dismiss();
								}
							}
						}
						).execute(controlCGI);	
			}else if(x1<x2&&xx>MINLEN){
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=4&onestep=1sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
				if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
					popupWindow_ptz.dismiss();
				}
				if(popupWindow_ptz!=null&& !popupWindow_ptz.isShowing()){
					text_ptz_direction.setText("left");
					
					popupWindow_ptz.showAtLocation(textosd,Gravity.CENTER,0, 0);
					
				}
				new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
						new HttpCGIAsyncUtil.HttpCGiResult() {
							@Override
							public void HttpCGiResult(String ip, int port, String response) {
								if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
									popupWindow_ptz.dismiss();
								}
							}
						}
						).execute(controlCGI);	
			}			
		}else{
			//up-down
			if(y1>y2&&yy>MINLEN){
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=2&onestep=1sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
				if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
					popupWindow_ptz.dismiss();
				}
				if(popupWindow_ptz!=null&& !popupWindow_ptz.isShowing()){
					text_ptz_direction.setText("down");
					
					popupWindow_ptz.showAtLocation(textosd,Gravity.CENTER,0, 0);
					
				}
				new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
						new HttpCGIAsyncUtil.HttpCGiResult() {
							@Override
							public void HttpCGiResult(String ip, int port, String response) {
								if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
									popupWindow_ptz.dismiss();
								}
							}
						}
						).execute(controlCGI);	
			}else if(y1<y2&&yy>MINLEN){
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=0&onestep=1sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
				if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
					popupWindow_ptz.dismiss();
				}
				if(popupWindow_ptz!=null&& !popupWindow_ptz.isShowing()){
					text_ptz_direction.setText("up");
					popupWindow_ptz.showAtLocation(textosd,Gravity.CENTER,0, 0);
				}
				new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
						new HttpCGIAsyncUtil.HttpCGiResult() {
							@Override
							public void HttpCGiResult(String ip, int port, String response) {
								if(popupWindow_ptz!=null&&popupWindow_ptz.isShowing()){
									popupWindow_ptz.dismiss();
								}
							}
						}
						).execute(controlCGI);	
			}
		}
		// Returns false in every case, whether or not a command was sent.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Stores every value from the parameter report and posts what 3, so the label is updated on
	 * the UI thread.
	 */
	@Override
	public void CameraParams(int resolution, int vbright, int vcontrast,
			int mode, int flip, int framerate) {
		Log.e("test1", "resolution:"+resolution+"  vbright:"+vbright+"  vcontrast:"+vcontrast);
		bInitCameraParam = true;
		nResolution = resolution;
		nBrightness = vbright;
		nContrast = vcontrast;
		nMode=mode;
		nFlip=flip;
		nFramerate=framerate;
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);		
	}

	/**
	 * Forwards recorded microphone data to the native side and skips empty reads.
	 */
	@Override
	public void AudioRecordData(byte[] data,int len) {
		if(len > 0){
			NativeCaller.AudioDataDNS(data,len);
		}
	}
	
	/**
	 * Reads parameters over HTTP. An empty reply triggers one retry, and a reply shorter than 35
	 * characters shows a login toast. Otherwise the first ;-separated field is parsed after its =,
	 * so a first field ending in =3 gives nResolution 3, and what 3 refreshes the label.
	 */
	private void getParm(){
		strCGI1="http://"+ip_ip+":"+ip_port+"/get_camera_params.cgi?user="+ip_user+"&pwd="+ip_pwd;
		new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
				new HttpCGIAsyncUtil.HttpCGiResult() {
					@Override
					public void HttpCGiResult(String ip, int port, String response) {
						result1=response;
						if (result1 == null || result1.length() == 0) {
							// empty answer: ask once more
							new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
									new HttpCGIAsyncUtil.HttpCGiResult() {
										@Override
										public void HttpCGiResult(String ip, int port, String response) {
											 result=response;
											 if (result == null || result.length() == 0) {
												 showToast(R.string.ip_setting_login_show6);
											 }else if(result.length()>0&&result.length()<35){
												 showToast(R.string.ip_setting_login_show6);
											 }
											 else {
												 // Same parse as for the first reply.
												 String[] strs = result.split(";");
												 nResolution = Integer
														.parseInt(strs[0].trim().substring(
																strs[0].trim()
																		.indexOf("=") + 1));
												 Log.d("tag", "nResolution" + nResolution);
												 bInitCameraParam = true;
												 Message msg = new Message();
												 msg.what = 3;
												 mHandler.sendMessage(msg);
											 }
										}
	
										
									}
									).execute(strCGI1);	
						}else if(result1.length()>0&&result1.length()<35){
							 showToast(R.string.ip_setting_login_show6);
						}else {
							result=response;
							String[] strs = result.split(";");
							nResolution = Integer
									.parseInt(strs[0].trim().substring(
											strs[0].trim()
													.indexOf("=") + 1));
							Log.d("tag", "nResolution" + nResolution);
							bInitCameraParam = true;
							Message msg = new Message();
							msg.what = 3;
							mHandler.sendMessage(msg);
						}	
					}
				}
				).execute(strCGI1);	
	}
	
	/**
	 * Builds the direction popup used by onFling. Flings that happen before it exists send the
	 * command without a popup, thanks to the null checks there.
	 */
	public void initPtzPopupWindow(){

         View popv = LayoutInflater.from(this).inflate(R.layout.popupplay, null);
         //     取得各个控件
         text_ptz_direction=(TextView) popv.findViewById(R.id.textView1_play);
    
     //     创建自定义样式的PopupWindow    
        popupWindow_ptz = new PopupWindow(
                popv,//需要显示的布局
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT); 
        popupWindow_ptz.setFocusable(true);//设置焦点
        popupWindow_ptz.setOutsideTouchable(true);
        //     设置点击其它地方是否隐藏窗口
        popupWindow_ptz.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow_ptz.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                	popupWindow_ptz.dismiss(); 
                }
            });
        
        popupWindow_ptz.setTouchInterceptor(new View.OnTouchListener(){            

            public boolean onTouch(View v, MotionEvent event) {
             // Touches outside the popup close it. Returning false lets the touch carry on
             // normally.
             if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                 popupWindow_ptz.dismiss();
             }
                return false;
            }
        });

}

	/**
	 * The tour buttons toggle: horizontal sends 28 to start and 29 to stop, vertical 26 and 27,
	 * and the icon follows the state. The snapshot button only sets isTakepic, so the next drawn
	 * frame is saved. The record button needs at least 50 MiB free and then starts or stops
	 * recording.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ptz_hori_tour:
			
			if(isLeftRight){
				ptz_hori_tour.setImageResource(R.drawable.ptz_hori_tour);
				isLeftRight=false;
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=29&onestep=0sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
			}else{
				ptz_hori_tour.setImageResource(R.drawable.ptz_hori_tour_press);
				isLeftRight=true;
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=28&onestep=0sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
			}
			new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
					new HttpCGIAsyncUtil.HttpCGiResult() {
						@Override
						public void HttpCGiResult(String ip, int port, String response) {
							Log.d("response", "response="+response+"--ip--"+ip_ip+"--port--"+ip_port);
						}
					}
					).execute(controlCGI);	
			
			break;
		case R.id.ptz_vert_tour:
			if(isUpDown){
				ptz_vert_tour.setImageResource(R.drawable.ptz_vert_tour);
				isUpDown=false;
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=27&onestep=0sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
			}else{
				ptz_vert_tour.setImageResource(R.drawable.ptz_vert_tour_press);
				isUpDown=true;
				controlCGI="http://"+ip_ip+":"+ip_port+"/decoder_control.cgi?command=26&onestep=0sit&user="+ip_user+"&pwd="+ip_pwd+"&next_url=";
			}
			new HttpCGIAsyncUtil(ip_ip, Integer.parseInt(ip_port),
					new HttpCGIAsyncUtil.HttpCGiResult() {
						@Override
						public void HttpCGiResult(String ip, int port, String response) {
							Log.d("response", "response="+response+"--ip--"+ip_ip+"--port--"+ip_port);
						}
					}
					).execute(controlCGI);	
			break;
		case R.id.ptz_takepic:
			if (hasSdcard()) {
				if (existSdcard()) {
					isTakepic=true;
				}else{
					showToast(R.string.ptz_takepic_save_fail);
				}
			}else{
				showToast(R.string.local_picture_show_sd);
			}
			break;
		case R.id.ptz_takevideo:
			// path is null when storage was not mounted in onCreate.
			if (path == null) {
				showToast(R.string.sd_no_operate);
				break;
			}
   		 SystemValue.checkSDStatu = 1;
   		 stat = new StatFs(path.getPath());  
   		 availableBlocks = stat.getAvailableBlocks(); 
   		 sdAvail = formatSize(availableBlocks * blockSize); 
            // Free bytes divided by 1048576 gives MiB. For example, 20000 blocks of 4096 bytes is
            // about 78 MiB, which passes the 50 MiB limit.
            if(availableBlocks * blockSize/1048576 >= 50){
           	 if (isTakeVideo){
           		new StopVideoTask().execute();
	            }else{
	            	//开始录像    		
	            	new StartVideoTask().execute();        		 
	             }
           	                      
            }else{
           	 Toast.makeText(PlayActivityDns.this, returnString(R.string.sd_card_check), Toast.LENGTH_LONG).show();
            }
			break;
		default:
			break;
		}
	}
	
	/**
	 * True only when external storage is mounted with read and write access.
	 */
	private boolean existSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Ticks every 100 ms while videoRunning is set. Tick 1 opens a new AVI file sized from the
	 * last frame, ticks 2 to 3599 write the latest kept frame, and tick 3600 closes the file and
	 * restarts the count. That splits recordings into files of about six minutes, and recording
	 * stops once less than 50 MiB remains.
	 */
	class MyTakeVideoThread extends Thread{

		public void run() {
			super.run();
			while (videoRunning) {
				video_i++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (video_i == 1) {
					name=getDateTime();
					div = new File(Environment.getExternalStorageDirectory(),  
  					"IPcamer/videodns");  
  			if (!div.exists()) {  
  				div.mkdirs();  
          }
					// Height is passed before width. The rate of 10 matches one write per 100 ms
					// tick.
					NativeCaller.OpenAvi(Environment.getExternalStorageDirectory()+"/IPcamer/videodns/"+name+".avi","mjpg",nVideoHeightTake,nVideoWidthTake,10);
					Date date=new Date();
			        OpenTime=date.getSeconds();
			        Log.e("tag", "nVideoHeight=="+nVideoHeightTake+"  nVideoWidth=="+nVideoWidthTake+"  name:"+name);
				}
				 if (video_i==3600) {
					NativeCaller.CloseAvi();
					video_i=0;
					stat = new StatFs(path.getPath());
			  		availableBlocks = stat.getAvailableBlocks(); 
			  		sdAvail = formatSize(availableBlocks * blockSize);
					if(availableBlocks * blockSize/1048576 < 50){            	
		            	isTakeVideo = false;
		            	isClosed=true;
		            	videoRunning=false;
		            	keepFrameData=false;
		            	Log.d("tag", "====stop--video====");
		            	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
		    					ptz_takevideo.setImageResource(R.drawable.ptz_takevideo);
		    					 Toast.makeText(PlayActivityDns.this, returnString(R.string.sd_card_check), Toast.LENGTH_LONG).show();
							}
						});										   	           
			        }
				}if (video_i>1&&video_i<3600) {
					// Writes the same frame again if no new one has been kept since the last tick.
					NativeCaller.WriteData(recordFrameData, recordFrameData.length, 1);
					Log.e("tag", "nVideoHeight=="+nVideoHeightTake+"  nVideoWidth=="+nVideoWidthTake);
					// availableBlocks is refreshed only at tick 3600 or by the record button, so
					// this check uses that stored value.
					if (availableBlocks * blockSize/1048576 < 50) {
						Log.d("tag", "====stop--video====");
			            NativeCaller.CloseAvi();
			            isClosed=true;
			            Log.d("tag", "====stop--video====");
	                	isTakeVideo = false;
	                	videoRunning=false;
	                	keepFrameData=false;
	                	runOnUiThread(new Runnable() {
							@Override
							public void run() {
		    					ptz_takevideo.setImageResource(R.drawable.ptz_takevideo);
		    					 Toast.makeText(PlayActivityDns.this, returnString(R.string.sd_card_check), Toast.LENGTH_LONG).show();
							}
						});										   	           
					}
				}
			}
		}
		
	}
	
	/**
	 * onPreExecute checks space and sets the recording flags on the UI thread. doInBackground
	 * starts the recorder thread and waits 6 s. onPostExecute keeps recording only if more than
	 * two ticks have passed, and otherwise resets every flag and the button.
	 */
	private  class StartVideoTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			stat = new StatFs(path.getPath());
    		availableBlocks = stat.getAvailableBlocks(); 
    		sdAvail = formatSize(availableBlocks * blockSize);
    		// Returning here skips the flag setup, but doInBackground still runs and decides by
    		// the current videoRunning.
    		if(availableBlocks * blockSize/1048576 < 50){
    			showToastLong(R.string.sd_card_size_show);
                return;
			}else{
				ptz_takevideo.setVisibility(View.GONE);
				ptz_takevideo_progress.setVisibility(View.VISIBLE);
	        	isTakeVideo = true;
	        	Log.d("tag", "====start--video====");
	        	video_i=0;
	        	keepFrameData=true;
	    	    videoRunning=true;
	    	    isClosed=false;
			}  	
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (videoRunning) {
				new MyTakeVideoThread().start();
			}
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (videoRunning&&video_i>2) {
				
				ptz_takevideo_progress.setVisibility(View.GONE);
				ptz_takevideo.setVisibility(View.VISIBLE);
				ptz_takevideo.setImageResource(R.drawable.ptz_takevideo_pressed);
				layout_videoing.setVisibility(View.VISIBLE);
				
			}else{
				isTakeVideo = false;
				videoRunning=false;
				isClosed=true;
				keepFrameData=false;
				ptz_takevideo.setImageResource(R.drawable.ptz_takevideo);
	
				layout_videoing.setVisibility(View.GONE);
				ptz_takevideo_progress.setVisibility(View.GONE);
				ptz_takevideo.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Closes the file and clears the flags at once on the UI thread, so the recorder loop ends on
	 * its next tick. The 700 ms wait only delays restoring the button.
	 */
	private  class StopVideoTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NativeCaller.CloseAvi();
			ptz_takevideo.setVisibility(View.GONE);
			ptz_takevideo_progress.setVisibility(View.VISIBLE);
        	isClosed=true;
        	Log.d("tag", "====stop--video====");
        	isTakeVideo = false;
        	videoRunning=false;
        	keepFrameData=false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ptz_takevideo.setVisibility(View.VISIBLE);
			ptz_takevideo_progress.setVisibility(View.GONE);			
			layout_videoing.setVisibility(View.GONE);
			ptz_takevideo.setImageResource(R.drawable.ptz_takevideo);
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Turns a byte count into short readable text through the platform formatter.
	 */
	private String formatSize(long size) {
		 return Formatter.formatFileSize(PlayActivityDns.this, size);
	}
	/**
	 * Names a recording host:port!LOD_ followed by a stamp in the form yyyyMMdd_HHmmss, accurate
	 * to the second.
	 */
	private String getDateTime() {
		Date d = new Date();
		String strDate="";
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
		strDate = f.format(d);
		Log.d("tag", "record strDate:" + strDate);
		return ip_ip+":"+ip_port+"!"+"LOD_"+strDate;
	}
}
