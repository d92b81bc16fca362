/*
 * Drives MainActivity under Robolectric: start types a folder path, clicks Start and pumps the
 * main looper until the finishing toast appears, then the tests check the toast text, the dialog
 * and the sort tags written into the files.
 */
package io.github.veltabex.sonymusicsorter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Types the path, presses Start and lets the background task and its posts run to the end. */
	private void start(String path) throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((EditText) activity.findViewById(R.id.path)).setText(path);
		activity.findViewById(R.id.start).performClick();
		long end = System.currentTimeMillis() + 30000;
		// String.valueOf turns a missing toast into "null", so the check can't throw before the
		// first toast; the 30-second deadline ends the wait if that toast never comes.
		while (!String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("处理完毕")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Idling the main looper runs what the background work has posted, including the final
			// toast.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startSortsTheFolderAndToastsTheCounts() throws Exception {
		File flac = AudioFiles.make(temp.getRoot(), "晴天.flac", "TITLE", "晴天", "ALBUM", "叶惠美",
				"ARTIST", "周杰伦");
		AudioFiles.make(temp.newFolder("sub"), "七里香.mp3", "TITLE", "七里香");
		temp.newFile("notes.txt");

		start(temp.getRoot().getPath());

		// Both audio files, one of them in a subfolder, count as processed, while notes.txt counts
		// in neither number.
		assertEquals("处理完毕：处理[2]个， 忽略[0]个", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("yehuimei", AudioFiles.get(flac, FieldKey.ALBUM_SORT));
		assertEquals("zhoujielun", AudioFiles.get(flac, FieldKey.ARTIST_SORT));
		assertEquals("qingtian", AudioFiles.get(flac, FieldKey.TITLE_SORT));
	}

	@Test
	public void aPathThatIsNotAFolderToastsAnError() throws Exception {
		start(temp.newFile("song.mp3").getPath());

		// showedToast matches any toast shown so far, not only the latest one.
		assertTrue(ShadowToast.showedToast("目录有误"));
	}
}
