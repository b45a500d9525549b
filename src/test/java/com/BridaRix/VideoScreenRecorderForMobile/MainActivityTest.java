/*
 * Robolectric tests for MainActivity, run against a fake external storage folder named Screenshot.
 * The helpers launch the activity, read and press rows of the recording list, and answer the
 * screen capture prompt. Tests check each path through the app: listing and playing recordings,
 * deleting and sharing them, starting and stopping a VideoRecorder, and registering a finished
 * file with MediaStore. The recorder and its flags live in static fields, so tearDown stops any
 * recorder still running and resets the flag before the next test.
 */
package com.BridaRix.VideoScreenRecorderForMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	File screenshot;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		screenshot = new File(Environment.getExternalStorageDirectory(), "Screenshot");
	}

	@After
	public void tearDown() throws Exception {
		// The recorder and the flags are static: a test leaves none of them behind.
		VideoRecorder recorder = MainActivity.mRecorder;
		// After this call a running recorder finishes, as
		// stopFromOutsideRegistersTheFileOnResumeButPauseNothing shows; join then waits up to 5 s
		// for its thread to end.
		Constant.pausecontrol();
		if (recorder != null) {
			recorder.join(5000);
		}
		MainActivity.recording = true;
	}

	private File addVideo(String name) throws Exception {
		screenshot.mkdirs();
		File video = new File(screenshot, name);
		assertTrue(video.createNewFile());
		return video;
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private ListView list() {
		ListView listView = activity.findViewById(R.id.gridView1);
		// Creates the row child views, so getChildAt works without a layout pass.
		shadowOf(listView).populateItems();
		return listView;
	}

	private List<String> rows() {
		ListView listView = list();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			// Each row is built fresh from the adapter, so the names come from the data and not
			// from what is currently on screen.
			View row = listView.getAdapter().getView(i, null, listView);
			names.add(((TextView) row.findViewById(R.id.textslide)).getText().toString());
		}
		return names;
	}

	private AlertDialog longPress(int position) {
		ListView listView = list();
		// Calls the listener directly, using the position for both the position and the id
		// arguments.
		listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(position), position, position);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs pending main-looper work, so whatever the click posted is done before the test
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String startText() {
		return ((TextView) activity.findViewById(R.id.starttext)).getText().toString();
	}

	private int startIcon() {
		return shadowOf(((ImageView) activity.findViewById(R.id.startimage)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the start row and answers the capture prompt, with a projection when granted. */
	private VideoRecorder startRecording(boolean granted) {
		activity.findViewById(R.id.startlayout).performClick();
		ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
		// Asserts that tapping start opened exactly the system screen capture prompt.
		assertTrue(MainActivity.mMediaProjectionManager.createScreenCaptureIntent().filterEquals(prompt.intent));
		Intent answer = null;
		if (granted) {
			Bundle extras = new Bundle();
			// A granted answer carries a Binder under the projection extra, which is enough for
			// the shadow projection manager to hand back a projection; a cancelled answer sends a
			// null intent.
			extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
			answer = new Intent().putExtras(extras);
		}
		shadowOf(activity).receiveResult(prompt.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				answer);
		return MainActivity.mRecorder;
	}

	private List<String> insertedPaths() {
		List<String> paths = new ArrayList<String>();
		for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver())
				.getInsertStatements()) {
			// Each insert must target external video media and carry a taken time; only the file
			// paths are returned for comparison.
			assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
			assertNotNull(insert.getContentValues().getAsLong(MediaStore.Video.Media.DATE_TAKEN));
			paths.add(insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
		}
		return paths;
	}

	@Test
	public void listsEachRecordingByName() throws Exception {
		addVideo("a.mp4");
		addVideo("b.mp4");
		launch();

		List<String> rows = rows();
		// The order of files in a folder listing isn't fixed, so the names are sorted before they
		// are compared.
		rows.sort(null);
		assertEquals(List.of("a.mp4", "b.mp4"), rows);
		ImageView icon = list().getChildAt(0).findViewById(R.id.slide);
		assertEquals(R.drawable.video, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void missingOrEmptyFolderShowsTheToastAndNoRows() {
		String hint = RuntimeEnvironment.getApplication().getString(R.string.firstly_create);
		launch();
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getCount());

		// Clearing the toast here means the second assertion can only pass if the relaunch with an
		// existing but empty folder shows the toast again.
		ShadowToast.reset();
		screenshot.mkdirs();
		launch();
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getCount());
	}

	@Test
	public void grantedPromptStartsARecordingIntoScreenshotAndACancelledOneNothing() throws Exception {
		launch();
		// A cancelled prompt creates no recorder and leaves the label unchanged.
		assertNull(startRecording(false));
		assertEquals("Start Recorder", startText());

		VideoRecorder recorder = startRecording(true);
		assertTrue(recorder.isAlive());
		assertEquals("Stop Recorder", startText());
		assertEquals(R.drawable.stop, startIcon());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		recorder.quit();
		recorder.join(5000);
		String[] files = screenshot.list();
		assertEquals(1, files.length);
		// The file name has to hold the recording size and a number.
		assertTrue(files[0], files[0].matches("record-500x900-\\d+\\.mp4"));
	}

	@Test
	public void secondTapStopsAndRegistersTheFile() throws Exception {
		launch();
		VideoRecorder recorder = startRecording(true);
		activity.findViewById(R.id.startlayout).performClick();

		recorder.join(5000);
		assertFalse(recorder.isAlive());
		// Only the default display is left, so the recorder's virtual display was released.
		assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
		File video = screenshot.listFiles()[0];
		assertEquals(List.of(video.getPath()), insertedPaths());
		assertEquals("Restart recorder", startText());
		assertEquals(R.drawable.play, startIcon());
	}

	@Test
	public void stopFromOutsideRegistersTheFileOnResumeButPauseNothing() throws Exception {
		launch();
		VideoRecorder recorder = startRecording(true);
		Constant.pausecontrol();
		recorder.join(5000);
		assertFalse(recorder.isAlive());
		controller.pause().resume();
		// A recording stopped through pausecontrol is not registered on resume.
		assertTrue(insertedPaths().isEmpty());

		recorder = startRecording(true);
		Constant.playcontrol();
		recorder.join(5000);
		assertFalse(recorder.isAlive());
		// Read before resume, because the registered path has to match the file the activity
		// recorded.
		String path = activity.file.getPath();
		controller.pause().resume();
		assertEquals(List.of(path), insertedPaths());
		assertEquals("Restart recorder", startText());
	}

	@Test
	public void closingTheAppQuitsTheRecorder() throws Exception {
		launch();
		VideoRecorder recorder = startRecording(true);
		controller.pause().stop().destroy();

		recorder.join(5000);
		assertFalse(recorder.isAlive());
		// Destroying the activity also clears the static recorder reference.
		assertNull(MainActivity.mRecorder);
	}

	@Test
	public void tappingARowPlaysItsFileAlsoWhenTheAppIsOpenedAgain() throws Exception {
		addVideo("a.mp4");
		addVideo("b.mp4");
		launch();
		// The second launch sees c.mp4, added after the first activity was destroyed, so the list
		// is rebuilt on every launch.
		controller.pause().stop().destroy();
		addVideo("c.mp4");
		launch();

		List<String> rows = rows();
		assertEquals(3, rows.size());
		for (int i = 0; i < rows.size(); i++) {
			assertTrue(shadowOf(list()).performItemClick(i));
			Intent play = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, play.getAction());
			assertEquals(Uri.fromFile(new File(screenshot, rows.get(i))), play.getData());
			assertEquals("video/mp4", play.getType());
		}
	}

	@Test
	public void okDeletesTheFileAndItsRow() throws Exception {
		File a = addVideo("a.mp4");
		addVideo("b.mp4");
		launch();
		press(longPress(rows().indexOf("a.mp4")), AlertDialog.BUTTON_POSITIVE);

		assertFalse(a.exists());
		assertEquals(List.of("b.mp4"), rows());
	}

	@Test
	public void cancelClosesAndAFileAlreadyGoneKeepsItsRow() throws Exception {
		File a = addVideo("a.mp4");
		launch();
		AlertDialog dialog = longPress(0);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertTrue(a.exists());

		// The file is removed behind the list's back; pressing OK then shows a toast and leaves
		// the row in place.
		assertTrue(a.delete());
		press(longPress(0), AlertDialog.BUTTON_POSITIVE);
		assertEquals("not exist", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("a.mp4"), rows());
	}

	@Test
	public void shareSendsAContentUriOfTheProvider() throws Exception {
		addVideo("a.mp4");
		launch();
		press(longPress(0), AlertDialog.BUTTON_NEUTRAL);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share goes through a chooser that wraps an ACTION_SEND intent carrying the file as a
		// content URI instead of a file URI.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("com.BridaRix.VideoScreenRecorderForMobile.myfileprovider", stream.getAuthority());
		assertTrue(stream.getPath(), stream.getPath().endsWith("/a.mp4"));
	}

	@Test
	public void moreAndRateOpenTheirAddresses() {
		launch();
		activity.findViewById(R.id.more).performClick();
		assertEquals(Uri.parse(activity.moreApps), shadowOf(activity).getNextStartedActivity().getData());
		activity.findViewById(R.id.review).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse(activity.rateing), rate.getData());
	}

	@Test
	public void deleteFolderRemovesNestedFoldersAndFiles() throws Exception {
		File top = new File(screenshot, "top");
		File inner = new File(top, "inner");
		// The folders are nested two levels deep with a file at each level, so deleteFolder has to
		// recurse before it can remove top.
		assertTrue(inner.mkdirs());
		assertTrue(new File(inner, "x.mp4").createNewFile());
		assertTrue(new File(top, "y.mp4").createNewFile());

		MainActivity.deleteFolder(top);
		assertFalse(top.exists());
	}

	@Test
	public void getVideoFrameGivesTheDecodedFrameOrNull() throws Exception {
		String path = addVideo("a.mp4").getAbsolutePath();
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// The frame is registered at 500000 µs, which is half of the 1000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(path, 500000, frame);

		assertTrue(frame.sameAs(MainActivity.getVideoFrame(path)));
		// A file with no registered metadata or frame gives null.
		assertNull(MainActivity.getVideoFrame(addVideo("b.mp4").getAbsolutePath()));
	}
}
