// Writes the game's resource packs bbfijo, bb and sp.png into the folder given:
//   java tools/MakePacks.java <dir>
// Section sizes come from src/main/java/ValueTable.java, so each pack has the size GameCanvas.run
// reads. Art is a blank placeholder (one plain colour an image), each sound is silence; the
// tables, text and level data are the real ones the game reads.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakePacks {

	static int[] sizes;

	static final String[] TEXT = {
		/* 0 */ "press fire",
		/* 1 */ "high scores",
		/* 2 */ "new high score!",
		/* 3 */ "distance #1",
		/* 4 */ "the river is low thisNsummer, and the valleyNwaits for fuel.Rtake the old buggyNalong the river roadNto the depot.Rjump the rocks, pickNup the fuel cans andNdo not run dry!",
		/* 5 */ "",
		/* 6 */ "level done!",
		/* 7 */ "out of fuel",
		/* 8 */ "fire: back",
		/* 9 */ "fire: next  {: skip",
		/* 10 */ "press fire",
		/* 11 */ "",
		/* 12 */ "sound off",
		/* 13 */ "sound on",
		/* 14 */ "new gameNcontinueN#0Nhigh scoresNcreditsNexit",
		/* 15 */ "0N1N2N4N5N6",
		/* 16 */ "leave the game?",
		/* 17 */ "quit to the menu?",
		/* 18 */ "yesNno",
		/* 19 */ "continueN#0Nquit to menuNexit",
		/* 20 */ "continueNhelpN#0Nquit to menuNexit",
		/* 21 */ "easyNnormalNhard",
		/* 22 */ "easy",
		/* 23 */ "normal",
		/* 24 */ "hard",
		/* 25 */ "please wait",
		/* 26 */ "your run",
		/* 27 */ "play with sound?RnoNyes",
		/* 28 */ "right: driveNup: jumpNleft: brake,Nor hop back",
		/* 29 */ "a fuel can givesN20 fuel. a rockNcosts 20 fuel.",
		/* 30 */ "reach the endNof the roadNbefore the tankNruns dry.",
		/* 31 */ "the tank ranNdry before theNend of the road.",
		/* 32 */ "you reachedNthe depotNwith fuel left!",
		/* 33 */ "get ready",
		/* 34 */ "creditsNNa river roadNbuggy gameNNcode and levelNthe teamNNart and soundNplaceholdersNNthanks forNplaying!",
	};

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args.length > 0 ? args[0] : ".");
		Files.createDirectories(dir);
		sizes = readSizes(Path.of("src/main/java/ValueTable.java"));
		Files.write(dir.resolve("bbfijo"), fixedPack());
		Files.write(dir.resolve("bb"), levelPack());
		Files.write(dir.resolve("sp.png"), png(240, 320, 0xff205080, 0));
	}

	/** Section i's size is entry i + 1 of the table, before GameEngine.init adds them up. */
	static int[] readSizes(Path source) throws IOException {
		String body = Files.readString(source);
		body = body.substring(body.indexOf('{', body.indexOf("values")), body.indexOf('}', body.indexOf("values")));
		List<Integer> list = new ArrayList<>();
		Matcher m = Pattern.compile("0[xX][0-9a-fA-F]+|\\d+").matcher(body);
		while (m.find()) {
			list.add(Integer.decode(m.group()));
		}
		int[] result = new int[list.size() - 1];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i + 1);
		}
		return result;
	}

	// ── bbfijo: sections 0-22 ─────────────────────────────────────────────────

	static byte[] fixedPack() throws IOException {
		Pack p = new Pack(0, 23);
		short[] sine = new short[180];
		for (int i = 0; i < 180; i++) {
			sine[i] = (short) Math.round(Math.sin(Math.toRadians(i)) * 1024);
		}
		p.data(0, arr2(sine));
		// MenuPanel pieces in a 24 x 24 image: corners 0, 2, 5, 7; edges 1, 6 (top, bottom), 3, 4.
		p.data(1, mat2(new short[][] {
			{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8},
			{0, 8, 8, 8}, {16, 8, 8, 8},
			{0, 16, 8, 8}, {8, 16, 8, 8}, {16, 16, 8, 8}}));
		p.image(2, 24, 24, 0xffa0a0a0);
		p.image(3, 64, 40, 0xff306030);
		p.image(4, 8, 8, 0x80000000);
		p.data(5, mat2(new short[][] {{0, 0, 0}, {32, 32, 96}, {96, 32, 32}, {0, 0, 0}}));
		p.image(6, 160, 100, 0xffe0e0e0);
		p.image(7, 140, 90, 0xffe0c040);
		p.image(8, 120, 80, 0xff40c0e0);
		p.image(9, 100, 60, 0xffe0e0e0);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(text);
		out.writeShort(TEXT.length);
		for (String line : TEXT) {
			out.writeShort(line.length());
			out.writeBytes(line);
		}
		p.data(10, text.toByteArray());
		font(p, 11, 48, 7, 11);
		font(p, 15, 10, 8, 12);
		p.data(19, midi(sizes[19], 120));
		p.data(20, midi(sizes[20], 60));
		p.data(21, wav(sizes[21]));
		p.data(22, wav(sizes[22]));
		return p.bytes();
	}

	/** Image of count cells side by side, then advance, cell offsets and y offsets. */
	static void font(Pack p, int section, int count, int cell, int height) {
		p.image(section, count * cell, height, 0xfff0f0f0);
		p.data(section + 1, arr1(new short[] {4}));
		short[] offsets = new short[count + 1];
		for (int i = 0; i <= count; i++) {
			offsets[i] = (short) (i * cell);
		}
		p.data(section + 2, arr2(offsets));
		p.data(section + 3, arr1(new short[count]));
	}

	// ── bb: sections 24-45 ────────────────────────────────────────────────────

	static byte[] levelPack() throws IOException {
		Pack p = new Pack(24, 46);
		p.image(24, 64, 64, 0xff203040);
		// Player: frames 0 standing, 1-2 driving, 3 airborne, 4 hit, 5 shadow. Groups 0 standing,
		// 1 driving, 2 jump, 3 hop back, 4 jump while driving, 5 and 6 hit, 7 shadow.
		p.data(25, actor(new short[] {0, 0, 24, 16},
			new short[][] {{0, 0, 24, 16}, {0, 16, 24, 4}},
			new short[][] {{0, 0, 0}, {0, 0, 0}, {0, 0, -1}, {0, 0, 0}, {0, 0, -2}, {1, 0, 0}},
			new short[][] {{24, 16}, {24, 16}, {24, 16}, {24, 16}, {24, 16}, {24, 4}},
			new short[][] {{0, -16}, {0, -16}, {0, -16}, {0, -16}, {0, -16}, {0, -2}},
			new short[][] {{0}, {1, 2}, {3}, {3}, {3}, {4, 0, 4, 0}, {4, 1, 4, 1}, {5}},
			new short[][] {{1000}, {120, 120}, {2000}, {2000}, {2000}, {100, 100, 100, 100}, {100, 100, 100, 100}, {1000}},
			new short[][] {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {0, 0}, {0, 0}, {7, 0}},
			// [end, right, up, landing, left or stop, hit]
			new short[][] {
				{0, 1, 2, -1, 3, 5},
				{1, -1, 4, -1, 0, 6},
				{2, -1, -1, 0, -1, 2},
				{3, -1, -1, 0, -1, 3},
				{4, -1, -1, 1, -1, 4},
				{0, -1, -1, -1, -1, -1},
				{0, -1, -1, -1, -1, -1},
				{0, -1, -1, -1, -1, -1},
				{0, -1, -1, -1, -1, -1},
				{9, -1, -1, -1, -1, -1}}));
		p.image(26, 48, 32, 0xffe04020);
		// Tile sheet: tile 0 sky, tile 1 ground. The map is 10 rows of 8 columns, ground line 256: a
		// copy of the map must be as wide as the screen to wrap, and 104 copies make 26624 px.
		p.image(27, 64, 32, 0xff5080c0);
		short[][] tiles = new short[10][];
		for (int row = 0; row < 10; row++) {
			tiles[row] = new short[8];
			java.util.Arrays.fill(tiles[row], (short) (row < 8 ? 0 : 1));
		}
		p.data(28, 31, concat(mat1(tiles),
			mat2(new short[][] {{0, 0, 8, 232}, {0, 1, 30, 200}, {0, 2, 50, 248}, {0, 2, 140, 248}, {0, 0, 200, 232}}),
			mat2(new short[][] {{0, 40, 256}}),
			mat2(null)));
		// Obstacle hitboxes per animation 0-5 and player hitboxes per frame id, as (w, h) pairs.
		p.data(32, 35, concat(
			mat2(new short[][] {{16, 20}, {12, 20, 12, 20}, {24, 20}, {16, 14}, {16, 14, 16, 14}, {16, 20}}),
			mat2(new short[][] {{24, 16}, {24, 16}, {24, 16}, {24, 16}, {24, 16}, {24, 4}}),
			// Rows 0-3: the sections of each stage; rows 4-8: (obstacle animation, gap) pairs.
			mat2(new short[][] {{4, 5}, {4, 5, 6}, {5, 6, 7}, {6, 7, 8},
				{0, 260, 3, 300}, {1, 280, 2, 320}, {3, 220, 4, 260, 0, 300}, {5, 240, 1, 260}, {2, 220, 5, 240, 4, 260}}),
			// Pickups of each section: (x offset, height above ground) pairs.
			mat2(new short[][] {null, null, null, null,
				{130, 0}, {140, 40, 300, 0}, {110, 0}, {120, 40}, {110, 0, 230, 40}})));
		// Obstacles: animations 0-5 with frames 0-5, animation 6 (knocked) with frame 6.
		short[][] rects = {{0, 0, 16, 20}, {16, 0, 24, 20}, {40, 0, 24, 20}, {0, 20, 16, 14}, {16, 20, 32, 14}, {48, 20, 16, 20}};
		short[][] order = new short[7][], size = new short[7][], offset = new short[7][], groups = new short[7][];
		short[][] anims = new short[7][], next = new short[7][];
		for (int k = 0; k < 7; k++) {
			short[] r = rects[k < 6 ? k : 3];
			order[k] = new short[] {(short) (k < 6 ? k : 3), 0, 0};
			size[k] = new short[] {r[2], r[3]};
			offset[k] = new short[] {0, (short) (22 - r[3])};
			groups[k] = new short[] {(short) k};
			anims[k] = new short[] {(short) k, 0};
			next[k] = new short[] {(short) k, (short) (k < 6 ? 6 : -1)};
		}
		p.data(36, actor(null, rects, order, size, offset, groups, null, anims, next));
		p.image(37, 64, 40, 0xff808080);
		// Pickups, drawn from the player image: 0 waiting, 1 taken and then hidden.
		p.data(38, actor(null,
			new short[][] {{24, 0, 12, 12}, {36, 0, 8, 8}},
			new short[][] {{0, 0, 0}, {1, 0, 0}},
			new short[][] {{12, 12}, {8, 8}},
			new short[][] {{0, -12}, {0, -8}},
			new short[][] {{0}, {1}},
			new short[][] {{1000}, {800}},
			new short[][] {{0, 0}, {1, 0}},
			new short[][] {{0, 1}, {-1, -1}}));
		// Fuel gauge: left cap, right cap, fill, empty track, border strip.
		p.data(39, actor(null, new short[][] {{0, 0, 4, 12}, {4, 0, 4, 12}, {8, 0, 4, 8}, {12, 0, 4, 8}, {16, 0, 4, 2}},
			null, null, null, null, null, null, null));
		p.image(40, 20, 12, 0xffd0d000);
		p.data(41, actor(null, new short[][] {{0, 0, 16, 24}, {16, 0, 32, 8}, {16, 8, 8, 8}},
			null, null, null, null, null, null, null));
		p.image(42, 48, 24, 0xff806040);
		// Parallax strip: one 120 px rect drawn three times side by side along the map bottom.
		p.data(43, actor(null, new short[][] {{0, 0, 120, 20}},
			new short[][] {{0, 0, 0, 0, 120, 0, 0, 240, 0}},
			new short[][] {{360, 20}},
			new short[][] {{0, -20}},
			new short[][] {{0}},
			null,
			new short[][] {{0, 0}},
			new short[][] {{0}}));
		p.image(44, 120, 20, 0xff406020);
		p.image(45, 60, 14, 0xff303030);
		return p.bytes();
	}

	/** Actor data in Actor.loadData's order; childSlots is always empty. */
	static byte[] actor(short[] base, short[][] frames, short[][] drawOrder, short[][] frameSize,
			short[][] frameOffset, short[][] groups, short[][] ticks, short[][] anims, short[][] next) {
		return concat(arr1(base), mat2(frames), mat2(drawOrder), mat2(frameSize), mat1(frameOffset),
			mat1(null), mat1(groups), mat2(ticks), mat1(anims), mat1(next));
	}

	// ── Encodings of ResourceReader ───────────────────────────────────────────

	static byte[] arr(short[] values, int n) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int count = values == null ? 0 : values.length;
		bytes.write(count >> 8);
		bytes.write(count);
		for (int i = 0; i < count; i++) {
			if (n == 2) {
				bytes.write(values[i] >> 8);
			}
			bytes.write(values[i]);
		}
		return bytes.toByteArray();
	}

	static byte[] arr1(short[] values) {
		return arr(values, 1);
	}

	static byte[] arr2(short[] values) {
		return arr(values, 2);
	}

	static byte[] mat(short[][] rows, int n) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(rows == null ? 0 : rows.length);
		for (int i = 0; rows != null && i < rows.length; i++) {
			bytes.writeBytes(arr(rows[i], n));
		}
		return bytes.toByteArray();
	}

	static byte[] mat1(short[][] rows) {
		return mat(rows, 1);
	}

	static byte[] mat2(short[][] rows) {
		return mat(rows, 2);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			bytes.writeBytes(part);
		}
		return bytes.toByteArray();
	}

	/** Sections first to last - 1 laid end to end; data may end early, the rest stays zero. */
	static final class Pack {
		final int first;
		final int[] start;
		final byte[] buffer;

		Pack(int first, int last) {
			this.first = first;
			start = new int[last - first + 1];
			for (int i = first; i < last; i++) {
				start[i - first + 1] = start[i - first] + sizes[i];
			}
			buffer = new byte[start[last - first]];
		}

		void data(int section, byte[] bytes) {
			data(section, section, bytes);
		}

		/** Data read in sequence from section on, which may run on through section last. */
		void data(int section, int last, byte[] bytes) {
			int room = start[last - first + 1] - start[section - first];
			if (bytes.length > room) {
				throw new IllegalStateException("section " + section + ": " + bytes.length + " > " + room);
			}
			System.arraycopy(bytes, 0, buffer, start[section - first], bytes.length);
		}

		void image(int section, int w, int h, int argb) {
			data(section, png(w, h, argb, sizes[section]));
		}

		byte[] bytes() {
			return buffer;
		}
	}

	// ── Placeholder art and sound ─────────────────────────────────────────────

	/** A w x h PNG of one colour; with size > 0 an ancillary chunk pads it to exactly size bytes. */
	static byte[] png(int w, int h, int argb, int size) {
		boolean alpha = (argb >>> 24) != 0xff;
		int bpp = alpha ? 4 : 3;
		byte[] raw = new byte[(w * bpp + 1) * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int at = y * (w * bpp + 1) + 1 + x * bpp;
				raw[at] = (byte) (argb >> 16);
				raw[at + 1] = (byte) (argb >> 8);
				raw[at + 2] = (byte) argb;
				if (alpha) {
					raw[at + 3] = (byte) (argb >>> 24);
				}
			}
		}
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		try {
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] {8, (byte) (alpha ? 6 : 2), 0, 0, 0});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] signature = concat(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
			chunk("IHDR", ihdr.toByteArray()));
		// Compression levels give different sizes: the first that leaves room for a padding chunk.
		for (int level = 9; level >= 0; level--) {
			Deflater deflater = new Deflater(level);
			deflater.setInput(raw);
			deflater.finish();
			byte[] zbuf = new byte[raw.length + 64];
			byte[] idat = java.util.Arrays.copyOf(zbuf, deflater.deflate(zbuf));
			deflater.end();
			byte[] head = concat(signature, chunk("IDAT", idat));
			int pad = size - head.length - 12;
			if (size == 0 || pad == 0) {
				return concat(head, chunk("IEND", new byte[0]));
			}
			if (pad >= 12) {
				return concat(head, chunk("paDd", new byte[pad - 12]), chunk("IEND", new byte[0]));
			}
		}
		throw new IllegalStateException(w + "x" + h + " does not fit " + size + " bytes");
	}

	static byte[] chunk(String type, byte[] data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		try {
			out.writeInt(data.length);
			out.writeBytes(type);
			out.write(data);
			out.writeInt((int) crc.getValue());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** A format 0 MIDI file of the given size: seconds of silence, padded by a text event. */
	static byte[] midi(int size, int seconds) {
		byte[] end = concat(vlq(seconds * 192), new byte[] {(byte) 0xff, 0x2f, 0});
		byte[] tempo = {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20};
		int text = size - 14 - 8 - tempo.length - end.length - 3;
		text -= vlq(text).length;
		byte[] padding = new byte[text];
		java.util.Arrays.fill(padding, (byte) ' ');
		byte[] track = concat(tempo, new byte[] {0, (byte) 0xff, 1}, vlq(text), padding, end);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			out.writeInt(track.length);
			out.write(track);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	static byte[] vlq(int value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int shift = 28;
		while (shift > 0 && (value >> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			bytes.write(0x80 | (value >> shift) & 0x7f);
		}
		bytes.write(value & 0x7f);
		return bytes.toByteArray();
	}

	/** A WAV file of the given size: 8 kHz, 8-bit mono silence. */
	static byte[] wav(int size) {
		int samples = size - 44;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(size - 8));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 8));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(samples));
			byte[] silence = new byte[samples];
			java.util.Arrays.fill(silence, (byte) 0x80);
			out.write(silence);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
