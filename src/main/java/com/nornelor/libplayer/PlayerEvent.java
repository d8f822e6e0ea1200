/*
 * String constants for player events and their extras. Upper-case values read as event names.
 * Camel-case and lower-case values are used as Bundle keys, or as values stored under those keys.
 */
package com.nornelor.libplayer;

public class PlayerEvent {
    public static final String PLAYBACK_LOOP = "PLAYBACK_LOOP";
    /**
     * A camel-case key, unlike the upper-case event names around it, so it names an extras entry
     * rather than an event.
     */
    public static final String CLIENT_SOURCE_GENERATION = "clientSourceGeneration";
    public static final String PLAYBACK_STALLED = "PLAYBACK_STALLED";
    public static final String VIDEO_FIRST_FRAME = "VIDEO_FIRST_FRAME";
    public static final String VIDEO_FIRST_FRAME_TIMEOUT = "VIDEO_FIRST_FRAME_TIMEOUT";
    public static final String UNSUPPORTED_VIDEO_TRACK = "UNSUPPORTED_VIDEO_TRACK";
    public static final String CODEC_ERROR = "CODEC_ERROR";
    public static final String PLAYBACK_RECOVERED = "PLAYBACK_RECOVERED";
    /**
     * Lower-case, like the ERROR_TYPE_ values further down, so it reads as a value for the
     * ERROR_TYPE key rather than as an event name.
     */
    public static final String ERROR_TYPE_PLAYBACK_STALLED = "playback_stalled";
    public static final String FATAL = "fatal";
    public static final String FAULT_ID = "faultId";
    public static final String FAULT_CODE = "faultCode";
    public static final String DURATION_MS = "durationMs";
    public static final String MEDIA_ITEM_INDEX = "mediaItemIndex";
    public static final String METADATA_LOADED = "METADATA_LOADED";
    /**
     * The constant's name and its string differ. Code that matches raw strings must use
     * "READY_TO_START", not the constant's name.
     */
    public static final String PLAYBACK_READY = "READY_TO_START";
    public static final String PLAYBACK_STARTED = "PLAYBACK_STARTED";
    /**
     * The string is "PAUSE", not the constant's name, so raw-string matching must use that value.
     */
    public static final String PLAYBACK_PAUSED = "PAUSE";
    public static final String BUFFERING = "BUFFERING";
    public static final String BUFFERING_ENDED = "BUFFERING_ENDED";
    public static final String PLAYBACK_ENDED = "PLAYBACK_ENDED";
    public static final String ERROR = "ERROR";
    /** constant indicating a non fatal error has occurred */
    public static final String WARNING = "WARNING";
    public static final String DECRYPTION_FAIL = "DECRYPTION_FAIL";
    public static final String ERROR_MESSAGE = "message";
    
    /**
     * A key that shares its prefix with the three value strings after it, which are its candidate
     * values.
     */
    public static final String ERROR_TYPE = "errorType";
    public static final String ERROR_TYPE_SOURCE_UNAVAILABLE = "source_unavailable";
    public static final String ERROR_TYPE_DECODER_PLAYER_ERROR = "decoder_player_error";
    public static final String ERROR_TYPE_RENDER_ERROR = "render_error";

    /**
     * These keys describe an error in more detail, including the HTTP status for network failures.
     */
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_CODE_NAME = "errorCodeName";
    public static final String ERROR_CATEGORY = "errorCategory";
    public static final String ERROR_CAUSE = "errorCause";
    public static final String ERROR_HTTP_STATUS_CODE = "httpStatusCode";

    /**
     * Keys for frame statistics. Together, the source frame rate and the display refresh rate give
     * context for a dropped-frame count.
     */
    public static final String DROPPED_FRAMES = "droppedFrames";
    public static final String DROPPED_FRAMES_ELAPSED_MS = "droppedFramesElapsedMs";
    public static final String UNEXPECTED_DROPPED_FRAMES = "unexpectedDroppedFrames";
    public static final String SOURCE_FRAME_RATE = "sourceFrameRate";
    public static final String DISPLAY_REFRESH_RATE = "displayRefreshRate";

    public static final String MEDIA_ITEM_CHANGED = "MEDIA_ITEM_CHANGED";
}
