/*
 * Tests the prank screens: a menu of three entries that opens a detail screen by item id, and the
 * detail screen itself. The detail screen shows the front camera's preview and plays a prank when
 * the start button is tapped. setUp makes every media source report a 60-second length with no
 * preparation delay, records every MediaPlayer the screen creates, and registers a back camera as
 * id 0 and a front camera as id 1. Tests read the recorded players to check which sound plays, and
 * idle the main looper after real waits so that delayed callbacks run.
 */
package com.selvoro.inapp.foolyourfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvoro.inapp.mirrorprank.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoolYourFriendsTest {
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// A 60-second length keeps each sound playing through the waits below, and zero delay
		// makes prepare complete at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// Players are collected in creation order, so the list shows how many the screen made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// With the front camera at id 1, opening camera 0 would fail the id check in
		// frontCameraShowsPreview.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static Activity detail(int itemId) {
		Intent intent = new Intent().putExtra(FoolYourFriendsDetailActivity.EXTRA_ITEM_ID, itemId);
		// Builds the detail screen through setup, with only the item id in its intent.
		return Robolectric.buildActivity(FoolYourFriendsDetailActivity.class, intent).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The only player the screen made, checked to play the given sound. */
	private MediaPlayer playing(int rawId) {
		// Exactly one player, so a second sound or an extra player fails here.
		assertEquals(1, players.size());
		MediaPlayer player = players.get(0);
		assertEquals(rawId, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		return player;
	}

	@Test
	public void menuOpensDetailWithEachItemId() {
		Activity menu = Robolectric.buildActivity(FoolYourFriendsMenuActivity.class).setup().get();
		int[] buttons = {R.id.ViewFoolYourFriendsMenu1, R.id.ViewFoolYourFriendsMenu2, R.id.ViewFoolYourFriendsMenu3};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(FoolYourFriendsDetailActivity.class.getName(), started.getComponent().getClassName());
			// Each button's place in the array equals the item id it sends, from 0 to 2.
			assertEquals(i, started.getIntExtra(FoolYourFriendsDetailActivity.EXTRA_ITEM_ID, -1));
		}
	}

	@Test
	public void frontCameraShowsPreview() {
		Activity activity = detail(0);
		FrameLayout frame = activity.findViewById(R.id.FrameLayoutFoolYourFriendsCameraPreview);
		// The preview is the only child of the frame.
		assertEquals(1, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof CameraPreview);
		// Id 1 is the front camera from setUp, so the front one was chosen.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noCameraShowsDialogWhoseOkCloses() {
		// With no cameras listed, getFrontCamera finds none and returns null, which leads to the
		// dialog.
		ShadowCamera.clearCameraInfo();
		Activity activity = detail(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The screen stays open until the dialog is answered.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The close happens after the click returns, so the looper must run before finishing is
		// checked.
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void item0ShowsPictureThenFartsAfterThreeSeconds() throws Exception {
		Activity activity = detail(0);
		ImageView start = activity.findViewById(R.id.ImageViewFoolYourFriendsDetailStart);
		start.performClick();
		idle();
		// The tap swaps the button's image to the prank picture at once, while the sound waits.
		assertTrue(((BitmapDrawable) start.getDrawable()).getBitmap().sameAs(
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.foolyourfriends_0)));
		assertTrue(players.isEmpty());
		assertEquals(View.VISIBLE, start.getVisibility());
		// 3.5 real seconds leave half a second of margin beyond the 3-second delay.
		Thread.sleep(3500);
		idle();
		playing(R.raw.foolyourfriends_fart);
		// The start button hides when the sound begins.
		assertEquals(View.GONE, start.getVisibility());
	}

	@Test
	public void item1PlaysSoundAndToiletTapCloses() {
		Activity activity = detail(1);
		activity.findViewById(R.id.ImageViewFoolYourFriendsDetailStart).performClick();
		playing(R.raw.foolyourfriends_pissoir);
		// The sound alone does not close the screen; tapping the toilet image does.
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.ImageViewFoolYourFriendsToilet).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void item2FadesPigOutAndStopsItsSound() throws Exception {
		Activity activity = detail(2);
		ImageView pig = activity.findViewById(R.id.ImageViewFoolYourFriendsPig);
		activity.findViewById(R.id.ImageViewFoolYourFriendsDetailStart).performClick();
		MediaPlayer player = playing(R.raw.foolyourfriends_pig);
		assertTrue(player.isLooping());
		// Polls every 100 ms for up to 10 s, because the fade runs in real time and its end
		// callback only runs when the looper is idled.
		for (int waited = 0; pig.getVisibility() != View.GONE && waited < 10000; waited += 100) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(View.GONE, pig.getVisibility());
		// STOPPED and not merely finished, since a looping sound never ends on its own.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void tapOnPreviewAreaCloses() {
		Activity activity = detail(1);
		// A tap on the preview frame itself closes the screen.
		activity.findViewById(R.id.FrameLayoutFoolYourFriendsCameraPreview).performClick();
		assertTrue(activity.isFinishing());
	}
}
