/*
 * Walks a folder tree depth-first and fills the album, album artist, artist and title sort tags of
 * MP3 and FLAC files with lowercase, toneless pinyin when those tags are empty or start with a CJK
 * character. processFilesInFolder recurses into subfolders and hands each file to setSortTags.
 * setSortTags reads the tag with jaudiotagger, asks checkTagMakeSort about each of the four
 * fields, and writes the file once if any field changed. The Callback hears of each written file
 * and each readable file left unchanged. cancel() sets a volatile flag that the walk polls from
 * another thread.
 */
package io.github.veltabex.sonymusicsorter;

import android.util.Log;

import java.io.File;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MusicSorter {
	private Callback mCallback;
	private volatile boolean mCanceled;

	public MusicSorter() {
	}

	public Callback getCallback() {
		return mCallback;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Throws if already canceled or if the path is not a directory. A cancel is checked before
	 * each entry at every depth, so the current file finishes. A folder that can't be listed is
	 * skipped.
	 */
	public void processFilesInFolder(File folder) {
		if (mCanceled) {
			throw new IllegalStateException("Canceled!");
		}
		if (folder == null || !folder.isDirectory()) {
			throw new IllegalArgumentException("Illegal folder path: " + folder);
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (mCanceled) {
				return;
			}
			if (file.isDirectory()) {
				processFilesInFolder(file);
			} else {
				setSortTags(file);
			}
		}
	}

	/**
	 * A shared static output format, configured once in the static block and used by every
	 * toPinyin call.
	 */
	private static final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();
	static {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private void setSortTags(File file) {
		// Takes the text after the last dot, for example "song.MP3" gives "mp3". split drops
		// trailing empty parts, so a name of only dots yields an empty array; the length check
		// then keeps ext as "".
		String[] split = file.getName().split("\\.");
		String ext = "";
		if (split.length >= 1) {
			ext = split[split.length - 1].toLowerCase();
		}

		Tag tag = null;
		AudioFile f = null;
		try {
			if (ext.equals("mp3") || ext.equals("flac")) {
				f = AudioFileIO.read(file);
				tag = f.getTag();
			}
			// Files with other extensions, and files whose read fails, return here without calling
			// either callback.
			if (tag == null) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		String[] tagsToProcess = new String[] { "ALBUM", "ALBUM_ARTIST",
				"ARTIST", "TITLE" };
		boolean save = false;
		try {
			for (String tagName : tagsToProcess) {
				boolean processed = checkTagMakeSort(file, tag, tagName);
				if (processed) {
					save = true;
				}
			}
			// The file is committed once, after all four fields are checked. A failing commit
			// returns without any callback.
			if (save) {
				f.commit();
				if (mCallback != null) {
					mCallback.onFileProcessed(file);
				}
			} else {
				if (mCallback != null) {
					mCallback.onFilePassed(file);
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	private boolean checkTagMakeSort(File file, Tag tag, String tagName) {
		String sortKey = tagName + "_SORT";

		// A sort field that already holds text not starting with a CJK character is kept. An empty
		// or CJK sort value is rebuilt from the main field.
		String tagSort = tag.getFirst(getFieldKey(tagName));
		if (tagSort == null || tagSort.length() <= 0 || beginWithCJK(tagSort)) {
			String tagValue = tag.getFirst(FieldKey.valueOf(tagName));
			if (tagValue == null || tagValue.length() == 0) {
				// 只处理title
				if (tagName.equals("TITLE")) {
					// When the main title is empty, the file name is used, extension included. For
					// example, "Love Song.mp3" becomes "love song.mp3".
					String pinyin = toPinyin(file.getName());
					try {
						tag.setField(getFieldKey(tagName), pinyin);
						System.out.println(file.getName() + "Processed ["
								+ sortKey + " is " + pinyin + "]");
						return true;
					} catch (Exception e) {
						return false;
					} 
				}
			} else {
				// A main value that does not start with a CJK character leaves the sort field
				// untouched, even if later characters are CJK.
				if (beginWithCJK(tagValue)) {
					String pinyin = toPinyin(tagValue);
					try {
						tag.setField(getFieldKey(tagName), pinyin);
						System.out.println(file.getName() + "Processed ["
								+ sortKey + " is " + pinyin + "]");
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for any name outside the four fields; the only caller passes one of the four.
	 */
	private FieldKey getFieldKey(String tagName) {
		FieldKey fieldKey = null;
		switch (tagName) {
		case "ALBUM":
			fieldKey = FieldKey.ALBUM_SORT;
			break;
		case "ALBUM_ARTIST":
			fieldKey = FieldKey.ALBUM_ARTIST_SORT;
			break;
		case "ARTIST":
			fieldKey = FieldKey.ARTIST_SORT;
			break;
		case "TITLE":
			fieldKey = FieldKey.TITLE_SORT;
			break;
		default:
			break;
		}
		return fieldKey;
	}

	public void cancel() {
		mCanceled = true;
	}

	/**
	 * 将文本中的汉字转换成拼音（小写，不带声调）
	 * 
	 * @param sortText
	 * @return
	 */
	private String toPinyin(String sortText) {
		sortText = sortText.trim();
		String convert = "";
		char[] cSort = sortText.toCharArray();
		try {
			for (int j = 0; j < cSort.length; j++) {
				// Only U+4E00 to U+9FA5 is converted, and each character takes the first reading
				// in the returned array. Any exception ends the loop, and the text built so far is
				// returned.
				if (Character.toString(cSort[j]).matches("[\\u4E00-\\u9FA5]+")) {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(
							cSort[j], mFormat);
					convert += temp[0];
				} else
					convert += cSort[j];
			}
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}
		// Lowercasing also applies to copied non-Chinese characters, so "ABC" becomes "abc".
		return convert.toLowerCase();
	}

	/**
	 * @param strText
	 * @return 是否以中文字符开头
	 */
	private boolean beginWithCJK(String strText) {
		// Callers pass only non-empty strings, since charAt(0) throws on an empty one. This range
		// reaches U+9FFF, beyond what toPinyin converts.
		if (('\u4e00' <= strText.charAt(0)) && (strText.charAt(0) <= '\u9fff')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both methods run on the thread that called processFilesInFolder, not necessarily the UI
	 * thread.
	 */
	public interface Callback {
		void onFileProcessed(File file);

		void onFilePassed(File file);
	}

}
