/*
 * Writes a minimal FLAC or MP3 byte stream to disk, lets jaudiotagger parse it, then sets the
 * requested tag fields and commits them, so tests get real audio files with known tags; get reads
 * one field back from disk.
 */
package io.github.veltabex.sonymusicsorter;

import java.io.File;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/** Makes small silent .flac and .mp3 files that jaudiotagger reads, with the given fields. */
class AudioFiles {

	/** fields: FieldKey names and values in turn, such as "TITLE", "晴天". */
	static File make(File folder, String name, String... fields) throws Exception {
		File file = new File(folder, name);
		byte[] data;
		if (name.endsWith(".flac")) {
			data = new byte[4096];
			// "fLaC", the last block's header (STREAMINFO, 34 bytes), block sizes 4096,
			// then 44100 Hz, 2 channels, 16 bits
			byte[] head = { 'f', 'L', 'a', 'C', (byte) 0x80, 0, 0, 34, 0x10, 0, 0x10, 0,
					0, 0, 0, 0, 0, 0, 0x0A, (byte) 0xC4, 0x42, (byte) 0xF0 };
			System.arraycopy(head, 0, data, 0, head.length);
		} else {
			// ten MPEG-1 layer III frames, 128 kbit/s, 44100 Hz
			data = new byte[4170];
			// 417 is the frame length for 128 kbit/s at 44100 Hz (144 × 128000 / 44100, rounded
			// down), so each header starts where the previous frame ends and 4170 bytes hold
			// exactly ten frames.
			for (int i = 0; i < data.length; i += 417) {
				data[i] = (byte) 0xFF;
				data[i + 1] = (byte) 0xFB;
				data[i + 2] = (byte) 0x90;
				data[i + 3] = 0x64;
			}
		}
		Files.write(file.toPath(), data);
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		// Fields are read in pairs; an odd count fails at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			tag.setField(FieldKey.valueOf(fields[i]), fields[i + 1]);
		}
		audio.commit();
		return file;
	}

	static String get(File file, FieldKey key) throws Exception {
		return AudioFileIO.read(file).getTag().getFirst(key);
	}
}
