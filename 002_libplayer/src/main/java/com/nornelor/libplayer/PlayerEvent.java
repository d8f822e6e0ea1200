package com.nornelor.libplayer;

/**
 * Constants for player event names and the data field names and values sent with them.
 */
public class PlayerEvent {
	/** A constant to use when communicating that the requested source is available */
	public static final String CLIENT_SOURCE_GENERATION = "clientSourceGeneration";
	
	/** A constant indicating that the playback for the next item has been looped from the last playback position*/ 
	public static final String PLAYBACK_LOOP = "PLAYBACK_LOOP";

	/** A constant indicating that the playback has been stalled, for internal use only*/ 
	public static final String PLAYBACK_STALLED = "PLAYBACK_STALLED";

	/** A constant indicating that the playback has been recovered, for internal use only*/ 
	public static final String PLAYBACK_RECOVERED = "PLAYBACK_RECOVERED";

	/** A constant indicating that the video first frame is rendered, for internal use only */
	public static final String VIDEO_FIRST_FRAME = "VIDEO_FIRST_FRAME";

	/** A constant indicating that the video first frame is not rendered, for internal use only */
	public static final String VIDEO_FIRST_FRAME_TIMEOUT = "VIDEO_FIRST_FRAME_TIMEOUT";

	/** for internal use only, indicates there is an unsupported video format*/ 
	public static final String UNSUPPORTED_VIDEO_TRACK = "UNSUPPORTED_VIDEO_TRACK";

	/** for internal use only, indicates there is a codec error */ 
	public static final String CODEC_ERROR = "CODEC_ERROR";

	/** data field value string for playback stalled error */ 
	public static final String ERROR_TYPE_PLAYBACK_STALLED = "playback_stalled";
	
	/** data field name indicating whether an error is fatal */ 
	public static final String FATAL = "fatal";
	
	/** data field name for fault id */ 
	public static final String FAULT_ID = "faultId";	
	
	/** data field name for fault code */ 
	public static final String FAULT_CODE = "faultCode";
	
	/** data field name for duration in milliseconds */ 
	public static final String DURATION_MS = "durationMs";	
	
	/** data field name for media item index */ 
	public static final String MEDIA_ITEM_INDEX = "mediaItemIndex";	
		
	/** constant indicating metadata has been loaded */ 
	public static final String METADATA_LOADED = "METADATA_LOADED";
		
	/** constant indicating playback is ready */ 
	public static final String PLAYBACK_READY = "READY_TO_START";

	/** constant indicating playback has started*/ 
	public static final String PLAYBACK_STARTED = "PLAYBACK_STARTED";
	
	/** constant indicating playback has been paused*/ 
	public static final String PLAYBACK_PAUSED = "PAUSE";
	
	/** constant indicating playback is in buffering state*/ 
	public static final String BUFFERING = "BUFFERING";	
		
	/** constant indicating playback is no longer buffering */ 
	public static final String BUFFERING_ENDED = "BUFFERING_ENDED";
	
	/** constant indicating end of playback */ 
	public static final String PLAYBACK_ENDED = "PLAYBACK_ENDED";
	
	/** constant indicating a fatal error has occurred */ 
	public static final String ERROR = "ERROR";
	
	/** constant indicating a non fatal error has occurred */ 	
	public static final String WARNING = "WARNING";
	
	/** constant indicating decryption failed error has occurred */ 	
	public static final String DECRYPTION_FAIL = "DECRYPTION_FAIL";
	
	/** data field name to contain error details */ 
	public static final String ERROR_MESSAGE = "message";
	
	/** data field name to contain error type */ 
	public static final String ERROR_TYPE = "errorType";
	
	/** data field value string for source unavailable error */ 
	public static final String ERROR_TYPE_SOURCE_UNAVAILABLE = "source_unavailable";
	
	/** data field value string for decoder or native player error */ 
	public static final String ERROR_TYPE_DECODER_PLAYER_ERROR = "decoder_player_error";

	/** data field value string for render error */ 
	public static final String ERROR_TYPE_RENDER_ERROR = "render_error";
	
	/** data field name to contain error code */ 
	public static final String ERROR_CODE = "errorCode";

	/** data field name to contain error code name */
	public static final String ERROR_CODE_NAME = "errorCodeName";

	/** data field name to contain error category */
	public static final String ERROR_CATEGORY = "errorCategory";

	/** data field name to contain error cause description */
	public static final String ERROR_CAUSE = "errorCause";

	/** data field name to contain HTTP status code when relevant */
	public static final String ERROR_HTTP_STATUS_CODE = "httpStatusCode";

	/** data field name for total dropped frames */
	public static final String DROPPED_FRAMES = "droppedFrames";

	/** data field name for elapsed ms when dropped frames metric was captured */
	public static final String DROPPED_FRAMES_ELAPSED_MS = "droppedFramesElapsedMs";

	/** data field name for unexpected dropped frames */
	public static final String UNEXPECTED_DROPPED_FRAMES = "unexpectedDroppedFrames";

	/** data field name for the source frame rate */
	public static final String SOURCE_FRAME_RATE = "sourceFrameRate";

	/** data field name for the display refresh rate */
	public static final String DISPLAY_REFRESH_RATE = "displayRefreshRate";

	/** constant indicating the media item has changed */
	public static final String MEDIA_ITEM_CHANGED = "MEDIA_ITEM_CHANGED";
}
