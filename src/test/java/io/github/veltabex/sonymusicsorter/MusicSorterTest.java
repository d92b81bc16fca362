/*
 * Runs MusicSorter directly on temporary folders and records, through its callback, the names of
 * files it changed and files it left alone. The tests check that Chinese tag values gain pinyin
 * sort fields in MP3 and FLAC, and that a second run passes every file. They also check which
 * existing sort fields survive, that an unlistable subfolder is skipped, and how a bad path,
 * cancel and reuse after cancel behave.
 */
package io.github.veltabex.sonymusicsorter;

import static org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST_SORT;
import static org.jaudiotagger.tag.FieldKey.ALBUM_SORT;
import static org.jaudiotagger.tag.FieldKey.ARTIST_SORT;
import static org.jaudiotagger.tag.FieldKey.TITLE_SORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MusicSorterTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so the sorter and both lists start empty every
	 * time.
	 */
	private final MusicSorter sorter = new MusicSorter();
	private final List<String> processed = new ArrayList<>();
	private final List<String> passed = new ArrayList<>();

	{
		sorter.setCallback(new MusicSorter.Callback() {
			@Override
			public void onFileProcessed(File file) {
				processed.add(file.getName());
			}

			@Override
			public void onFilePassed(File file) {
				passed.add(file.getName());
			}
		});
	}

	@Test
	public void chineseValuesGetPinyinSortsInMp3AndFlacThenPassOnTheNextRun() throws Exception {
		File folder = temp.getRoot();
		File mp3 = AudioFiles.make(folder, "a.mp3", "TITLE", "七里香", "ALBUM", "七里香",
				"ARTIST", "周杰伦", "ALBUM_ARTIST", "周杰伦");
		File flac = AudioFiles.make(folder, "b.flac", "TITLE", "晴天", "ALBUM", "叶惠美",
				"ARTIST", "周杰伦", "ALBUM_ARTIST", "周杰伦");

		sorter.processFilesInFolder(folder);

		assertEquals(2, processed.size());
		assertEquals("qilixiang", AudioFiles.get(mp3, ALBUM_SORT));
		assertEquals("zhoujielun", AudioFiles.get(mp3, ALBUM_ARTIST_SORT));
		assertEquals("zhoujielun", AudioFiles.get(mp3, ARTIST_SORT));
		assertEquals("qilixiang", AudioFiles.get(mp3, TITLE_SORT));
		assertEquals("yehuimei", AudioFiles.get(flac, ALBUM_SORT));
		assertEquals("zhoujielun", AudioFiles.get(flac, ALBUM_ARTIST_SORT));
		assertEquals("zhoujielun", AudioFiles.get(flac, ARTIST_SORT));
		assertEquals("qingtian", AudioFiles.get(flac, TITLE_SORT));

		// The sort fields written by the first run make both files count as passed now.
		processed.clear();
		sorter.processFilesInFolder(folder);
		assertEquals(0, processed.size());
		assertEquals(2, passed.size());
	}

	@Test
	public void existingSortsAndEmptyTitlesFollowTheRules() throws Exception {
		File folder = temp.getRoot();
		File kept = AudioFiles.make(folder, "kept.mp3", "TITLE", "Sunny", "ARTIST", "周杰伦",
				"ARTIST_SORT", "Jay");
		File replaced = AudioFiles.make(folder, "replaced.flac", "TITLE", "晴天", "TITLE_SORT", "晴天");
		File untitled = AudioFiles.make(folder, "七里香.mp3", "ALBUM", "Fantasy");
		temp.newFile("notes.txt");

		sorter.processFilesInFolder(folder);

		// kept.mp3 already has ARTIST_SORT and a Latin title, so nothing is written: its artist
		// sort stays "Jay" and no TITLE_SORT is added.
		assertEquals("[kept.mp3]", passed.toString());
		assertEquals(2, processed.size());
		assertEquals("Jay", AudioFiles.get(kept, ARTIST_SORT));
		assertEquals("", AudioFiles.get(kept, TITLE_SORT));
		// A sort value that is itself Chinese is replaced with pinyin.
		assertEquals("qingtian", AudioFiles.get(replaced, TITLE_SORT));
		// With no title, the title sort comes from the file name, extension included, and the
		// Latin album gets no sort.
		assertEquals("qilixiang.mp3", AudioFiles.get(untitled, TITLE_SORT));
		assertEquals("", AudioFiles.get(untitled, ALBUM_SORT));
	}

	@Test
	public void aSubfolderThatCannotBeListedIsSkipped() throws Exception {
		// A missing folder taken as one lists as null, like a folder that can't be read.
		final File locked = new File(temp.getRoot(), "locked") {
			@Override
			public boolean isDirectory() {
				return true;
			}
		};
		final File song = AudioFiles.make(temp.getRoot(), "a.flac", "TITLE", "晴天");
		// Overriding listFiles fixes the order, so the null listing of locked comes before the
		// song and must not stop the walk.
		File folder = new File(temp.getRoot().getPath()) {
			@Override
			public File[] listFiles() {
				return new File[] { locked, song };
			}
		};

		sorter.processFilesInFolder(folder);

		assertEquals("[a.flac]", processed.toString());
	}

	@Test
	public void aBadPathThrowsAndCancelStopsBeforeTheNextFile() throws Exception {
		try {
			sorter.processFilesInFolder(temp.newFile("song.mp3"));
			fail();
		} catch (IllegalArgumentException expected) {
		}

		File folder = temp.newFolder("music");
		File a = AudioFiles.make(folder, "a.flac", "TITLE", "晴天");
		File b = AudioFiles.make(folder, "b.flac", "TITLE", "晴天");
		sorter.setCallback(new MusicSorter.Callback() {
			@Override
			public void onFileProcessed(File file) {
				processed.add(file.getName());
				// Cancelling inside the first callback must keep the second file from being
				// touched.
				sorter.cancel();
			}

			@Override
			public void onFilePassed(File file) {
			}
		});
		sorter.processFilesInFolder(folder);

		assertEquals(1, processed.size());
		// Listing order isn't fixed, so the untouched file is whichever one was not reported.
		File untouched = processed.get(0).equals("a.flac") ? b : a;
		assertEquals("", AudioFiles.get(untouched, TITLE_SORT));
		try {
			// A cancelled sorter refuses further runs.
			sorter.processFilesInFolder(folder);
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
