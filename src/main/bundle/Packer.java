/*
 * Builds the game's resource bundle from a text spec. Lines are grouped into blocks, and each
 * block becomes either a plain file in the output folder or a header row whose data is appended to
 * the package. Every append goes through entry(), which shares pack, entries and nextSheet across
 * all blocks, so entry ids and sheet slots follow the block order of the spec. The header is
 * serialized only after every block has added its entries and the list is padded to MIN_ENTRIES;
 * then both files are written.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool, run by Maven after compile: writes the game's resource bundle and its plain jar
 * resources from the readable spec bundle.txt into the classes folder. It only writes; the game's
 * own loader (Core.loadResource, Resources) is the one reader. Art is a blank placeholder of one
 * colour, music a short placeholder tune.
 *
 * Bundle format, as the loader reads it: the header "a" and the package file "b" are stored under
 * Core.encryptName (so "/00" and "/01"), each an int (length + Core.LEN_OFFSET) followed by the
 * bytes with their nibbles swapped (Core.compress). One pad byte ends each file, as the loader's
 * read loop may stop one byte short.
 */
public class Packer
{
	/**
	 * Added to the stored byte count, which already includes the pad byte.
	 */
	static final int LEN_OFFSET = 1203;
	// Resources.readHeadFile overwrites the lengths of these entries and needs 145 of them
	static final List<Integer> OVERRIDDEN_ENTRIES = Arrays.asList(134, 140, 142, 144);
	static final int MIN_ENTRIES = 145;
	/**
	 * Cap on sheets summed over all sprite blocks; sprites() throws once nextSheet passes it.
	 */
	static final int SHEET_SLOTS = 58;
	static final int SPRITE_FLAGS_16BIT = 0x04;

	/**
	 * Bytes of the package file; only entry() appends to it.
	 */
	static ByteArrayOutputStream pack = new ByteArrayOutputStream();
	/**
	 * Index is the entry id, each an {offset, length} into pack; the header lists them in this
	 * order.
	 */
	static List<int[]> entries = new ArrayList<>();
	/**
	 * Running sheet slot, so a sprite block's first sheet follows the sheets of every earlier
	 * block.
	 */
	static int nextSheet = 0;

	public static void main(String[] args) throws IOException
	{
		// args[0] is the spec file, args[1] the output folder.
		File out = new File(args[1]);
		List<List<String>> blocks = new ArrayList<>();
		for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8))
		{
			int comment = line.indexOf('#');
			String text = (comment < 0 ? line : line.substring(0, comment));
			List<String> tokens = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
			// Removes only the first empty string, which split yields only when the trimmed text
			// is empty, so whitespace-only text ends up as no tokens.
			tokens.remove("");
			if (tokens.isEmpty())
			{
				continue;
			}
			// a block starts at the line's first column; indented lines continue it
			if (!Character.isWhitespace(line.charAt(0)) || blocks.isEmpty())
			{
				// An indented line with no block before it still starts a block.
				blocks.add(tokens);
			}
			else
			{
				blocks.get(blocks.size() - 1).addAll(tokens);
			}
		}

		// Rows built with data entry 0 point here, an empty span at offset 0.
		entries.add(new int[] {0, 0}); // entry 0: the shared empty entry
		List<byte[]> rows = new ArrayList<>();
		for (List<String> b : blocks)
		{
			// "file NAME png W H RRGGBB" or "file NAME KIND NOTE": any kind other than png is
			// written as a tune, and these files go beside the bundle, not into it.
			if (b.get(0).equals("file"))
			{
				File f = new File(out, b.get(1));
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), b.get(2).equals("png") ? png(b, 3) : midi(num(b, 3)));
				continue;
			}
			// Every other block starts with its row id; ids may come in any order, and a later
			// block with the same id replaces the row while its old entries stay in the package.
			int id = num(b, 0);
			// Gaps become empty type-0 rows, so a first block with id 5 also yields empty rows 0
			// to 4.
			while (rows.size() <= id)
			{
				rows.add(row(0, 0));
			}
			switch (b.get(1))
			{
				case "data":
				{
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(data);
					for (int i = 2; i < b.size(); i++)
					{
						// Each value is cut to 16 bits big-endian, so 70000 is stored as 4464.
						dos.writeShort(num(b, i));
					}
					rows.set(id, row(0, entry(data.toByteArray())));
				}
				break;

				case "audio":
				{
					// Type -6 with data entry 0 and the tune as its only attachment.
					rows.set(id, row(-6, 0, entry(midi(num(b, 2)))));
				}
				break;

				case "sprites":
				{
					rows.set(id, sprites(b));
				}
				break;

				default:
				break;
			}
		}
		// Padding comes after all real entries, so it never shifts an entry id already handed out.
		while (entries.size() < MIN_ENTRIES)
		{
			entries.add(new int[] {0, 0});
		}

		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(head);
		// Layout: entry count, each entry as the name "b" plus offset and length ints, then row
		// count and rows back to back; rows carry no length, so a reader must size each from its
		// attachment-count byte.
		dos.writeShort(entries.size());
		for (int[] e : entries)
		{
			dos.writeUTF("b");
			dos.writeInt(e[0]);
			dos.writeInt(e[1]);
		}
		dos.writeShort(rows.size());
		for (byte[] r : rows)
		{
			dos.write(r);
		}
		dos.writeShort(0); // no resource types
		writeBundleFile(new File(out, "00"), head.toByteArray());
		writeBundleFile(new File(out, "01"), pack.toByteArray());
	}

	static int num(List<String> b, int i)
	{
		// A non-numeric or missing token throws and stops the build.
		return Integer.parseInt(b.get(i));
	}

	// a header row: type, attachment count, data entry, attachment entries
	static byte[] row(int type, int dataEntry, int... attachments) throws IOException
	{
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(r);
		dos.writeByte(type);
		// Type and count are single bytes and entry ids shorts, so ids above 65535 wrap.
		dos.writeByte(attachments.length);
		dos.writeShort(dataEntry);
		for (int a : attachments)
		{
			dos.writeShort(a);
		}
		return r.toByteArray();
	}

	// appends data to the package file; returns its entry id
	static int entry(byte[] data) throws IOException
	{
		// Reserved ids get an empty entry so data never lands on them: at size 134, an empty 134
		// is added and the data becomes 135.
		while (OVERRIDDEN_ENTRIES.contains(entries.size()))
		{
			entries.add(new int[] {0, 0});
		}
		// The offset is the package size before the write, so entries are contiguous in append
		// order.
		entries.add(new int[] {pack.size(), data.length});
		pack.write(data);
		return entries.size() - 1;
	}

	/**
	 * "id sprites [sheet W H RRGGBB [sprite ID W H PX PY]...]...": each sheet takes the next free
	 * slot of Resources.sm_cacheSpriteSheets, each sprite is a region at 0,0 of the sheet before it.
	 */
	static byte[] sprites(List<String> b) throws IOException
	{
		List<byte[]> sheets = new ArrayList<>();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream tdos = new DataOutputStream(table);
		DataOutputStream ddos = new DataOutputStream(data);
		int firstSheet = nextSheet;
		int spriteCount = 0;
		for (int i = 2; i < b.size(); )
		{
			// Any token other than "sheet" starts a sprite record of six tokens, its first token
			// unchecked.
			if (b.get(i).equals("sheet"))
			{
				sheets.add(png(b, i + 1));
				i += 4;
			}
			else
			{
				// Table entry: sprite id and the record's offset in the data section.
				tdos.writeShort(num(b, i + 1));
				tdos.writeShort(data.size());
				// Each record is 15 bytes (flag, four shorts, two zero shorts, slot), so the
				// second sprite's offset is 15.
				ddos.writeByte(SPRITE_FLAGS_16BIT);
				for (int k = 2; k <= 5; k++)
				{
					ddos.writeShort(num(b, i + k));
				}
				ddos.writeShort(0);
				ddos.writeShort(0);
				// The latest sheet seen; with two sheets in an earlier block, a sprite after this
				// block's first sheet gets slot 2. A sprite before any sheet gets firstSheet - 1.
				ddos.writeShort(firstSheet + sheets.size() - 1);
				spriteCount++;
				i += 6;
			}
		}
		nextSheet += sheets.size();
		// Checked after the whole block, so the error ends the build before anything is written.
		if (nextSheet > SHEET_SLOTS)
		{
			throw new IllegalStateException("more than " + SHEET_SLOTS + " sprite sheets");
		}

		ByteArrayOutputStream main = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(main);
		// Main layout: sheet count, first slot, sprite count, data size, two zero shorts, then
		// table and data.
		dos.writeByte(sheets.size());
		dos.writeShort(firstSheet);
		dos.writeShort(spriteCount);
		dos.writeShort(data.size());
		dos.writeShort(0); // no points
		dos.writeShort(0);
		dos.write(table.toByteArray());
		dos.write(data.toByteArray());

		// The main entry is added before the sheets, so attachment ids follow it, apart from
		// skipped reserved ids.
		int mainEntry = entry(main.toByteArray());
		int[] attachments = new int[sheets.size()];
		for (int i = 0; i < attachments.length; i++)
		{
			attachments[i] = entry(sheets.get(i));
		}
		return row(-4, mainEntry, attachments);
	}

	// "W H RRGGBB" from index i: a blank placeholder image
	static byte[] png(List<String> b, int i) throws IOException
	{
		// Width or height below 1 makes the image constructor throw; the colour is read as hex, so
		// "FF0000" fills red.
		BufferedImage image = new BufferedImage(num(b, i), num(b, i + 1), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(Integer.parseInt(b.get(i + 2), 16)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// a placeholder tune: two short notes from the given one
	static byte[] midi(int note) throws IOException
	{
		byte[] track = {0, (byte) 0xC0, 0, 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 64,
				0, (byte) 0x90, (byte) (note + 4), 100, 96, (byte) 0x80, (byte) (note + 4), 64, 0, (byte) 0xFF, 0x2F, 0};
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(m);
		// Standard header chunk: six bytes of data giving format 0, one track and 96 ticks per
		// quarter note, then the track chunk with its byte count.
		dos.writeBytes("MThd");
		dos.writeInt(6);
		dos.writeShort(0);
		dos.writeShort(1);
		dos.writeShort(96);
		dos.writeBytes("MTrk");
		dos.writeInt(track.length);
		dos.write(track);
		return m.toByteArray();
	}

	static void writeBundleFile(File f, byte[] data) throws IOException
	{
		// The extra zero from copyOf is the pad byte; swapping leaves it zero.
		byte[] swapped = Arrays.copyOf(data, data.length + 1);
		for (int i = 0; i < swapped.length; i++)
		{
			// Masking before each shift keeps a negative byte's sign bits out: 0x1F becomes 0xF1,
			// 0xF1 becomes 0x1F.
			swapped[i] = (byte) (((swapped[i] & 0x0F) << 4) | ((swapped[i] & 0xF0) >> 4));
		}
		DataOutputStream dos = new DataOutputStream(Files.newOutputStream(f.toPath()));
		dos.writeInt(swapped.length + LEN_OFFSET);
		dos.write(swapped);
		dos.close();
	}
}
