/*
 * Plays radio channels over HLS through an OvenMediaPlayer and reports their state. playChannel
 * starts a worker thread that fetches the channel's metadata over REST, picks a stream URL by
 * bitrate and starts the player. Player callbacks and the stop methods set a numeric playStatus (0
 * stopped, 1 playing, 2 preparing, 3 loading, 100 error), which brocastPlayStatus sends to
 * PlayLogMgr and maps to PlayerState for the OnChangedListener. The playThread field ties each
 * worker to the latest request, and a worker that is no longer current quits at its next check.
 * Once playback is prepared, one Timer polls song info every 2 s, and after start another Timer
 * monitors the player every second; error, completion and both stop methods cancel both timers.
 */
package kr.dorrara.dingaradioplayerlibrary.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.airensoft.android.ovenmediaplayer.OvenBufferingListener;
import com.airensoft.android.ovenmediaplayer.OvenCompletionListener;
import com.airensoft.android.ovenmediaplayer.OvenErrorListener;
import com.airensoft.android.ovenmediaplayer.OvenLogListener;
import com.airensoft.android.ovenmediaplayer.OvenMediaPlayer;
import com.airensoft.android.ovenmediaplayer.OvenPreparedListener;

import java.util.HashMap;
import java.util.Timer;

import kr.dorrara.dingaradioplayerlibrary.Location;
import kr.dorrara.dingaradioplayerlibrary.RadioPlayer;
import kr.dorrara.dingaradioplayerlibrary.Song;

import org.json.JSONObject;

public class HlsPlayerWrapperForOvenPlayer implements HlsPlayerWrapper, RadioPlayer {

	/**
	 * With 0, cached metadata for the same channel is reused only while less than one whole second
	 * has passed since it was written, because getMetaElapseTime counts whole seconds and must
	 * exceed this value to force a refetch.
	 */
	public final static int META_LIFE_TIME = 0; //현재메타유효시간(초)
	
	/**
	 * Alias of this, used from the anonymous listeners and the Runnable where this names the inner
	 * object; it is both the lock for the worker's synchronized blocks and the owner passed to the
	 * timer tasks, so those blocks share one monitor with the synchronized methods.
	 */
	private HlsPlayerWrapperForOvenPlayer hlsPlayer = this;

	private String TAG = this.getClass().getSimpleName();

	private OvenMediaPlayer mp = null;
	/**
	 * Written from the worker thread, the player callbacks and the synchronized methods;
	 * brocastPlayStatus reads it to choose the reported state.
	 */
	private int      playStatus  = 0;
	private Context context;
	private OnChangedListener onChangedListener;
    private Location currentLocation;
	private String sessionKey;
	private Song currentSong;

	/**
	 * Map parsed from the last successful channel play response; it is set to null at the start of
	 * every refetch, so readers see null while a load is under way or after it failed.
	 */
	private HashMap<String,Object> channelInfo = null;

	/**
	 * -1 means metadata was never loaded, which makes getMetaElapseTime report a very large age so
	 * the first play always fetches.
	 */
	private long metaWriteTime = -1l;
	
	private Timer currentSongTimer   = null;
	private Timer playerMonitoringTimer = null;
	/** The worker of the last play request; a stop clears it. Any other worker leaves the player as it is. */
	private volatile Thread playThread = null;

	
	public HlsPlayerWrapperForOvenPlayer(Context context) {
        this.context = context;

	    // The listener fields are instance initializers, which run before this constructor body,
	    // so each reference registered here is already non-null.
	    mp = new OvenMediaPlayer(context);
        mp.setOnCompletionListener(mpCompleteLsr);
        mp.setOnPreparedListener(mpPreparedLsr);
        mp.setOnErrorListener(mpErrorLsr);
        mp.setOnLogListener(mLogListener);
        mp.setOnBufferingUpdateListener(mBufferingUpdateListener);
    }

    OvenLogListener mLogListener = new OvenLogListener(){
		public void onLog(OvenMediaPlayer t, int level, String log) {
			return;
		}
	};
    public final static String NETWORK_ERROR        = "NE_001";//네크워크 에러
    public final static String NETWORK_ONLY_WIFI    = "NE_002";//WIFI환경에서만 사용
    OvenBufferingListener mBufferingUpdateListener = new OvenBufferingListener(){
        public void onBuffering(OvenMediaPlayer t, int percent) {}
    };

    /**
     * Reports the player's numeric error as the error code, broadcasts Error before cancelling the
     * timers, and then stops the player.
     */
    OvenErrorListener mpErrorLsr = new OvenErrorListener() {
        public void onError(OvenMediaPlayer t, int error_code) {
            playStatus = 100;
            errorCode = error_code+"";

            brocastPlayStatus();
            if (currentSongTimer!=null) {
                currentSongTimer.cancel();
            }
            if (playerMonitoringTimer!=null) {
                playerMonitoringTimer.cancel();
            }

            t.stop();
        }
    };
    /**
     * Code passed along with the Error state; it comes from a player error number, a server
     * xStatusCode (null when the request itself threw), or stopChannelForError.
     */
    private String errorCode;


    public OvenMediaPlayer getPlayer() {
        return mp;
    }

    /**
     * Natural end of the stream: reports Stop and cancels both timers, but does not call stop on
     * the player.
     */
    OvenCompletionListener mpCompleteLsr = new OvenCompletionListener() {
        public void onCompletion(OvenMediaPlayer t) {
            playStatus = 0;
            brocastPlayStatus();
            if (currentSongTimer!=null) {
                currentSongTimer.cancel();
            }
            if (playerMonitoringTimer!=null) {
                playerMonitoringTimer.cancel();
            }
        }
    };
    OvenPreparedListener mpPreparedLsr = new OvenPreparedListener() {
        // Only a prepared call with bPlaying true counts as playback; it sets status 1 and
        // restarts the song poll, with its first run immediate and then every 2000 ms.
        public void onPrepared(OvenMediaPlayer t, final boolean bPlaying) {
            if (bPlaying){
                playStatus = 1;
                brocastPlayStatus();
                if (currentSongTimer!=null) {
                    currentSongTimer.cancel();
                }

                //현재곡정보를 주기적으로 가져온다.
                currentSongTimer = new Timer();
                currentSongTimer.schedule(new CurrentSongUpdateTask(hlsPlayer),0,2000);
            } else {
                return;
            }
        }
    };
    //플레이어의 재생상태를 알린다.
    private void brocastPlayStatus(){
		// PlayLogMgr receives every status; the listener is told only for 0, 1, 2 and 100, so the
		// loading status 3 reaches the log but not the listener.
		PlayLogMgr.send(playStatus,this);
        if(onChangedListener!=null) {
            switch (playStatus) {
                case 0:
                    onChangedListener.onStateChanged(PlayerState.Stop,null);
                    break;
                case 1:
                    onChangedListener.onStateChanged(PlayerState.Play,null);
                    break;
                case 2:
                    onChangedListener.onStateChanged(PlayerState.Prepare,null);
                    break;
                case 100:
                    onChangedListener.onStateChanged(PlayerState.Error,errorCode);
                    break;
            }
        }
    }
    private void brocastMetaUpdate(HashMap<String,Object> currSongInfo){
        //currSongInfo
        //current_song 	        곡번호
        //current_artist_name 	가수명
        //current_song_name 	곡명
        try{
            // A null currSongInfo makes these lookups throw; the exception is caught, so the
            // previous song and artist are kept and the listener is still called.
            lastSong   = StringUtil.nullToBlank(currSongInfo.get("current_song_name"));
            lastArtist = StringUtil.nullToBlank(currSongInfo.get("current_artist_name"));
        }catch (Exception e){
            e.printStackTrace();
        }
		Log.e(TAG,""+lastSong);

        if(onChangedListener!=null) {
            onChangedListener.onSongChanged(Song.createSong(currSongInfo));
        }
    }

    @Override
    public void setLocation(Location location) {
        this.currentLocation = location;
    }
    public Location getCurrentLocation() {
        return currentLocation;
    }
    @Override
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    @Override
    public void setOnChangedListener(OnChangedListener listener) {
        this.onChangedListener = listener;
    }
    @Override
    public synchronized void playChannel(int inputChId, Bitrate bitrate, final HashMap<String, Object> suggInfo) {
        Runnable playRunable = new Runnable() {
            @Override
            public void run() {
                try{
                    synchronized (hlsPlayer) {
                        // A stop or a newer request has replaced playThread, so this worker leaves
                        // the status and the player untouched.
                        if (playThread != Thread.currentThread())
                            return;
                        playStatus = 3;
                        brocastPlayStatus();
                    }

                    //메타데이타 읽기
                    boolean isLoadError = false;
                    // Refetch when the request differs from the channel_id of the last response,
                    // or when the cache is too old; for example, with channel 5 cached 3 s ago, a
                    // request for 7 refetches and a request for 5 also refetches because 3 > 0.
                    boolean isMetaRead = (getLastPlayChannelId()!= inputChId);
                    if( isMetaRead == false) {
                        isMetaRead = (getMetaElapseTime() > META_LIFE_TIME);
                    }
                    if (isMetaRead) {
                        //메타데이타가 유효시간지나면 정보를 새로 요청받는다.
                        channelInfo = null;
                        //채널 정보를 가져온다.
                        String _meta_url 		= "/v1/channel/"+inputChId+"/play";
                        // Blocks this worker until the server answers; the returned map holds
                        // either an exception or the status, headers and body.
                        RestHttpSync rest2server = new RestHttpSync("GET",_meta_url,null);
                        rest2server.setSessionKey(getSessionKey());
                        HashMap<String,Object> resAtServer = rest2server.execute();
                        // Checked again because the network call can take long enough for a stop
                        // or another play to arrive.
                        if (playThread != Thread.currentThread())
                            return;//stopped, or another play asked for, while the meta loaded
                        Exception e = (Exception)resAtServer.get("exception");
                        if(e==null) {
                            int status = (Integer) resAtServer.get("httpStatus");
                            String code = (String) resAtServer.get("xStatusCode");
                            String reason = (String) resAtServer.get("xStatusReason");
                            byte[] res = (byte[]) resAtServer.get("httpBody");

                            if (status == 200) {//성공시
                                // The body is decoded as UTF-8 JSON; a parse failure jumps to the
                                // outer catch, which reports Stop rather than Error.
                                JSONObject jresMetaData = new JSONObject(new String(res, "UTF-8"));

                                channelInfo = StringUtil.jsonToHashmap(jresMetaData);
                                metaWriteTime = System.currentTimeMillis();

                                //채널정보를 읽어드립니다.
                                lastPlayChannelId = StringUtil.getInt(channelInfo.get("channel_id"), -1000);
                                lastSuggInfo = suggInfo;
                                //채널정보가 수신되었으므로 현재곡정보를 설정합니다.
                                HashMap<String, Object> currPlay = (HashMap<String, Object>) channelInfo.get("current_play");
                                // Writes current_play back into channelInfo, rebuilds currentSong
                                // and fires onSongChanged, all on this worker thread.
                                setCurrSongInfo(currPlay);
                            } else {
                                isLoadError = true;
                                // A non-200 answer reports Error with the server's xStatusCode and
                                // stops the worker before any playback.
                                procChannelPlayError(null, status, code, null);


                                Log.e(TAG, "PLAYER ERROR [" + status + "][" + code + "][" + reason + "]");
                                return;
                            }
                        }else{//error
                            // A request that threw is reported as Error with a null code.
                            procChannelPlayError(null, -1, null, e);
                            Log.e(TAG, "PLAYER ERROR [" + e + "]");
                            return;
                        }
                    }
                    // Reached after a fresh load or when the cached channelInfo was still valid.
                    if (!isLoadError){
                        //데이타 로딩에 에러가 없는경우 실제 재생을 요청합니다.

                        //사용자의 비트레이트에 따라서 플레이 url를 지정합니다.
                        int user_bitrate = (bitrate==Bitrate.High ? 128 : 64);
                        String _128k_live_url     = StringUtil.nullToBlank(channelInfo.get("128k_url"));
                        String _64k_live_url      = StringUtil.nullToBlank(channelInfo.get("64k_url"));
                        String _630_images_url    = StringUtil.nullToBlank(channelInfo.get("image_630_url"));
                        String _455_images_url    = StringUtil.nullToBlank(channelInfo.get("image_455_url"));
                        String _250_images_url    = StringUtil.nullToBlank(channelInfo.get("image_250_url"));


                        // If current_play is missing, songData is null and the lookups throw; the
                        // image and channel name set before it stay, and playback still proceeds.
                        try {
                            lastImage = _250_images_url;// image_250_url
                            lastChannel = StringUtil.nullToBlank(channelInfo.get("channel_name"));//채널명

                            HashMap<String, Object> songData = (HashMap<String, Object>) channelInfo.get("current_play");
                            lastSong = StringUtil.nullToBlank(songData.get("current_song_name"));//제목
                            lastArtist = StringUtil.nullToBlank(songData.get("current_artist_name"));//가수명
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String channelBitrateURL = (user_bitrate == 128 ? _128k_live_url : _64k_live_url);

                        // Under the lock no stop can land between the status change, setDataSource
                        // and the timer setup, and the recheck makes a stop that arrived during
                        // metadata processing win.
                        synchronized (hlsPlayer) {
                            if (playThread != Thread.currentThread())
                                return;
                            playStatus = 2;
                            brocastPlayStatus();

                            mp.setDataSource(channelBitrateURL);
                            // The Play state is reported later by onPrepared, not here; this block
                            // only reports Prepare.
                            mp.prepare();
                            mp.start();

                            // Cancels the monitor left by a previous play before scheduling a new
                            // one that runs every 1000 ms starting now.
                            if (playerMonitoringTimer != null)
                                playerMonitoringTimer.cancel();

                            playerMonitoringTimer = new Timer();
                            playerMonitoringTimer.schedule(new PlayerStatusMonitoringTask(hlsPlayer), 0, 1000);
                        }
                    }
                }catch (Exception e) {
                    // Any exception from parsing, casts or the player ends as status 0, so the
                    // listener sees Stop instead of Error.
                    Log.e(TAG,"playRunable error " + e.getMessage(), e);
                    playStatus = 0;
                    brocastPlayStatus();
                }
            }
        };

        //현재상태를 파악한다.
        boolean possibleplay = true;

        // Idle (0) starts a worker directly; for 1, 2 or 3 a request for the last loaded channel
        // is ignored, while any other channel falls through to default, which also handles 100 by
        // stopping before starting a new worker.
        switch (playStatus) {
            case 0:
                if(!possibleplay)
                    break;
                playThread = new Thread(playRunable);
                playThread.start();
                break;
            case 1:
            case 2:
            case 3:
                //마지막플레이 채널과 같다면 건너띄게 합니다.
                if (getLastPlayChannelId() == inputChId)
                    break;
            default:
                // Reentrant call on the lock already held; it clears playThread, so the old worker
                // quits at its next check before the new thread is assigned.
                stopChannel();
                if(!possibleplay)
                    break;
                playThread = new Thread(playRunable);
                playThread.start();
                break;
        }
    }
    @Override
    public void procChannelPlayError(final Activity activity, int status, String code, final Exception e) {
        // Only the code reaches the listener along with the Error state.
        playStatus = 100;
        errorCode = code;
		brocastPlayStatus();
    }
    @Override
    public synchronized void stopChannel() {
        try {
            playStatus = 0;
            // playThread is cleared first so a running worker returns at its next check; an
            // exception in any step ends the method silently, skipping the steps after it.
            playThread = null;
            mp.stop();
            if (currentSongTimer        !=null) currentSongTimer.cancel();
            if (playerMonitoringTimer   !=null) playerMonitoringTimer.cancel();
            brocastPlayStatus();
        } catch (Exception e) {
        }
    }
    @Override
    public void setVolume(float volume) {
        mp.setVolume(volume);
    }
    @Override
    public float getVolume() {
        return mp.getVolume();
    }

    @Override
    public Song getCurrentSong() {
        return currentSong;
    }

    @Override
    public synchronized void stopChannelForError(String errCode) {
        try {
            playThread = null;
            playStatus = 100;
            errorCode = errCode;
            mp.stop();
            if (currentSongTimer!=null) {
                currentSongTimer.cancel();
            }
            if (playerMonitoringTimer!=null) {
                playerMonitoringTimer.cancel();
            }
            brocastPlayStatus();
        } catch (Exception e) {
        }
    }
    @Override
    public boolean isPhoneCallStop() {
        return false;
    }
    @Override
    public void setDingaPlayerListener(int listenerType, OnDingaPlayerListener lsr) {

    }
    @Override
    public OnDingaPlayerListener[] getDingaPlayerListener() {
        return new OnDingaPlayerListener[0];
    }


    ///////////////////////////////////////
    // 마지막 재생 정보

    private HashMap<String,Object> lastSuggInfo = null;
    /**
     * -1000 marks that no channel has loaded yet; it is also what the channel and song id getters
     * return when nothing applies.
     */
    private int    lastPlayChannelId    = -1000;
    /**
     * The last-played values are set by the worker and by brocastMetaUpdate, and they stay null
     * until the first successful load.
     */
    private String lastChannel          = null;
    private String lastArtist           = null;
    private String lastImage            = null;
    private String lastSong             = null;



    public String getSessionKey() {
        return sessionKey;
    }
    public Context  getContext() {
        return context;
    }


    public int getLastPlayChannelId() {
        return lastPlayChannelId;
    }
    public String getLastChannel() {
        return lastChannel;
    }
    public String getLastArtist() {
        return lastArtist;
    }
    public String getLastImage() {
        return lastImage;
    }
    public String getLastSong() {
        return lastSong;
    }
    public HashMap<String,Object> getLastSuggInfo() {
        return lastSuggInfo;
    }

    //현재 재생중인 채널 ID
    public int getNowPlayingrChannelId() {
        // Returns a channel id only while status is 1; for example, with metadata loaded but
        // status 2 it still returns -1000.
        if (channelInfo==null)
            return -1000;
        if (playStatus == 1) { //재생상태 일때 만 반환함.
            // Falls back to -1 when channel_id cannot be read as an int.
            return StringUtil.objectToInt(channelInfo.get("channel_id"), -1);
        }
        return -1000;
    }
    //현재 재생곡 ID
    public int getCurrSongId() {
        if (channelInfo==null)
            return -1000;
        if (channelInfo.get("current_play")==null)
            return -1000;
        HashMap<String,Object> currPlayInfo = (HashMap<String,Object>)channelInfo.get("current_play");
        // If current_song is absent, unboxing the null Integer throws NullPointerException.
        return (Integer)currPlayInfo.get("current_song");
    }


    public int getMetaElapseTime(){
        // With no load yet, 1000000 is far above META_LIFE_TIME, so the first play refetches.
        if(metaWriteTime==-1l)
            return 1000000;
        // Whole seconds since the last load; for example, a load 2500 ms ago gives 2.
        return (int)((System.currentTimeMillis()-metaWriteTime)/1000l);
    }


    public HashMap<String,Object> getChannelInfo(){
        return channelInfo;
    }
    public HashMap<String,Object> getCurrSongInfo(){
        // Null before any load and while a refetch is running.
        if (channelInfo==null)
            return null;

        return (HashMap<String, Object >)channelInfo.get("current_play");
    }
    public void setCurrSongInfo(HashMap<String,Object> currSongInfo){
        //player Meta를 갱신해줌.
        channelInfo.put("current_play",currSongInfo);
        currentSong = Song.createSong(currSongInfo);
        //곡정보 브러드 캐스팅
        brocastMetaUpdate(currSongInfo);
    }
    //플레이어의 재생 상태
    public int getPlayStatus(){
        // One of 0, 1, 2, 3 or 100, with the meanings given for playStatus.
        return playStatus;
    }
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        // Only stores the code; nothing is broadcast until the next status change.
        this.errorCode = errorCode;
    }

}
