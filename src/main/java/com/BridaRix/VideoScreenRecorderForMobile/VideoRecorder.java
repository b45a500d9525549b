/*
 * Runs screen recording on its own thread: run() sets up an H.264 encoder and an MP4 muxer, then
 * points the projection's virtual display at the encoder's input surface, so captured frames go
 * straight into the codec. recordVirtualDisplay() then drains encoded output into the muxer until
 * mQuit is set, either by quit() from another thread or by the projection's onStop callback on the
 * main looper. release() in the finally block always runs, whether setup fails, recording fails or
 * the loop simply ends.
 */
package com.BridaRix.VideoScreenRecorderForMobile;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records the screen that a MediaProjection captures into an MP4 file: the projection's virtual
 * display draws into the input surface of an H.264 encoder, whose output goes to a MediaMuxer.
 */
public class VideoRecorder extends Thread {
	private static final String TAG = "VideoRecorder";
	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 30;
	/**
	 * Key frame interval in seconds, so one sync frame every 10 seconds at most.
	 */
	private static final int IFRAME_INTERVAL = 10;
	/**
	 * Each dequeue waits at most 10000 µs (10 ms), so the loop notices mQuit within about that
	 * long.
	 */
	private static final int TIMEOUT_US = 10000;

	private int mWidth, mHeight, mBitRate, mDpi;
	private String mDstPath;
	private MediaProjection mMediaProjection;
	private MediaCodec mEncoder;
	private MediaMuxer mMuxer;
	private VirtualDisplay mVirtualDisplay;
	/**
	 * The muxer may only be stopped once it has been started, and it starts only when the encoder
	 * reports its output format.
	 */
	private boolean mMuxerStarted = false;
	private int mVideoTrackIndex = -1;
	/**
	 * Written by quit() on another thread and read in the drain loop, so it is volatile to make
	 * the change visible there.
	 */
	private volatile boolean mQuit = false;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	public VideoRecorder(int width, int height, int bitrate, int dpi, MediaProjection mp, String dstPath) {
		super(TAG);
		mWidth = width;
		mHeight = height;
		mBitRate = bitrate;
		mDpi = dpi;
		mMediaProjection = mp;
		mDstPath = dstPath;
	}

	/**
	 * Stops the recording: the run loop ends and everything is released.
	 */
	public final void quit() {
		mQuit = true;
	}

	@Override
	public void run() {
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
			// A surface color format means input comes from createInputSurface() rather than from
			// queued buffers.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			// A capture needs a callback before its virtual display is made. The projection
			// stopping by the system ends the recording too.
			mMediaProjection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					quit();
				}
			}, new Handler(Looper.getMainLooper()));
			// createInputSurface() has to be called after configure() and before start(), which is
			// why the display is created between those two calls.
			mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display", mWidth, mHeight, mDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mEncoder.createInputSurface(), null, null);
			mEncoder.start();
			recordVirtualDisplay();
		} catch (Exception e) {
			Log.e(TAG, "recording failed", e);
		} finally {
			release();
		}
	}

	private void recordVirtualDisplay() {
		while (!mQuit) {
			int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
			// This arrives before any encoded frame; its format carries the codec setup data, so
			// the track is added and the muxer started here, once.
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mVideoTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
				mMuxer.start();
				mMuxerStarted = true;
			} else if (index >= 0) {
				ByteBuffer encodedData = mEncoder.getOutputBuffer(index);
				// Codec-config data goes to the muxer with the track's format, not as a sample.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size != 0
						&& mMuxerStarted) {
					// Restricts the buffer to the valid bytes, e.g. offset 0 and size 4096 gives
					// the range 0 to 4096.
					encodedData.position(mBufferInfo.offset);
					encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
					mMuxer.writeSampleData(mVideoTrackIndex, encodedData, mBufferInfo);
				}
				// Every dequeued buffer goes back to the codec, whether or not it was written;
				// otherwise the encoder runs out of output buffers and stalls.
				mEncoder.releaseOutputBuffer(index, false);
			}
		}
	}

	/**
	 * Each resource is released only if it was created, so a failure partway through setup still
	 * cleans up what exists.
	 */
	private void release() {
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder.release();
		}
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}
		if (mMediaProjection != null) {
			mMediaProjection.stop();
		}
		if (mMuxer != null) {
			if (mMuxerStarted) {
				mMuxer.stop();
			}
			mMuxer.release();
		}
	}
}
