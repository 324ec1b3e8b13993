package my.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * Image files and archives made for a test run. Pages are small images of distinct sizes, so a
 * page can be told by its width: page i (from 0) of a set is (40 + 10 i) x 60 pixels.
 */
final class ImageFixtures {
	private ImageFixtures() {
	}

	static int pageWidth(int i) {
		return 40 + 10 * i;
	}

	/** A PNG (or JPEG) of width x height filled with color, with a black bar on the left edge. */
	static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(color);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		c.drawRect(0, 0, 4, height, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	static byte[] page(int i) {
		return image(pageWidth(i), 60, Color.rgb(40 * i % 256, 200, 90), Bitmap.CompressFormat.PNG);
	}

	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** A folder with the pages named 1.png, 2.png, 10.png (natural order: 1, 2, 10). */
	static File folder(File root) throws Exception {
		File dir = new File(root, "pics");
		write(new File(dir, "1.png"), page(0));
		write(new File(dir, "2.png"), page(1));
		write(new File(dir, "10.png"), page(2));
		return dir;
	}

	static final String[] NAMES = {"p1.png", "p2.png", "p10.png"};

	/** A zip of the three pages, stored in reverse order, plus a text file that is no page. */
	static File zip(File f) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = NAMES.length - 1; i >= 0; i--) {
				z.putNextEntry(new ZipEntry(NAMES[i]));
				z.write(page(i));
				z.closeEntry();
			}
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write("not a page".getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return f;
	}

	/** A zip of the three pages in two chapters (folders): ch1/p1.png, ch1/p2.png, ch2/p10.png. */
	static File chapterZip(File f) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < NAMES.length; i++) {
				z.putNextEntry(new ZipEntry((i < 2 ? "ch1/" : "ch2/") + NAMES[i]));
				z.write(page(i));
				z.closeEntry();
			}
		}
		return f;
	}

	/** A zip whose pages are encrypted (ZipCrypto) with password. */
	static File passwordZip(File f, String password) throws Exception {
		net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(f, password.toCharArray());
		for (int i = 0; i < NAMES.length; i++) {
			ZipParameters params = new ZipParameters();
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			params.setFileNameInZip(NAMES[i]);
			zip.addStream(new java.io.ByteArrayInputStream(page(i)), params);
		}
		zip.close();
		return f;
	}

	/** A 7z (LZMA2) of the three pages. */
	static File sevenZ(File f) throws Exception {
		try (SevenZOutputFile out = new SevenZOutputFile(f)) {
			for (int i = 0; i < NAMES.length; i++) {
				byte[] data = page(i);
				SevenZArchiveEntry e = new SevenZArchiveEntry();
				e.setName(NAMES[i]);
				e.setSize(data.length);
				out.putArchiveEntry(e);
				out.write(data);
				out.closeArchiveEntry();
			}
		}
		return f;
	}

	/**
	 * A RAR 4 archive of the three pages, written by hand since no tool here makes RAR: the
	 * marker block, the main header, one file header per page with method 0x30 (stored, so the
	 * data follows as is) and the end block. Every header starts with the low 16 bits of the
	 * CRC32 of the header from its type byte on; each file header carries the CRC32 of its data.
	 */
	static File rar(File f) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
		out.write(rarBlock(0x73, 0, le(6).putShort((short) 0).putInt(0).array()));
		for (int i = 0; i < NAMES.length; i++) {
			byte[] data = page(i);
			byte[] name = NAMES[i].getBytes(StandardCharsets.US_ASCII);
			CRC32 crc = new CRC32();
			crc.update(data);
			ByteBuffer body = le(25 + name.length);
			// pack size, unpacked size, host OS (2 = Windows), data CRC, DOS time, version 2.0,
			// method stored, name length, attributes, name
			body.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
					.putInt(0x5a210000).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
			out.write(rarBlock(0x74, 0x8000, body.array()));
			out.write(data);
		}
		out.write(rarBlock(0x7b, 0x4000, new byte[0]));
		return write(f, out.toByteArray());
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] rarBlock(int type, int flags, byte[] body) {
		ByteBuffer rest = le(5 + body.length);
		rest.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
		CRC32 crc = new CRC32();
		crc.update(rest.array());
		return le(7 + body.length).putShort((short) crc.getValue()).put(rest.array()).array();
	}

	/**
	 * An ALZ archive of the three pages, written by hand in the layout app/archive/AlzArchive
	 * reads: "ALZ\1" and 4 header bytes, then per page the block "BLZ\1", name length, a byte,
	 * DOS time, attributes (0x40: 4-byte sizes), a byte, method 0 (stored), 5 bytes (CRC and a
	 * byte), packed and unpacked size, name and data; then the end block "CLZ\1" with 12 bytes.
	 */
	static File alz(File f) throws Exception {
		return alz(f, null);
	}

	/** As above; with a password, each page is ZipCrypto-encrypted (attribute bit 1, 12-byte header). */
	static File alz(File f, String password) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{'A', 'L', 'Z', 1, 10, 0, 0, 0});
		for (int i = 0; i < NAMES.length; i++) {
			byte[] data = page(i);
			byte[] name = NAMES[i].getBytes(StandardCharsets.US_ASCII);
			CRC32 crc = new CRC32();
			crc.update(data);
			ByteBuffer b = le(4 + 2 + 1 + 4 + 1 + 1 + 1 + 5 + 4 + 4 + name.length);
			b.put(new byte[]{'B', 'L', 'Z', 1}).putShort((short) name.length).put((byte) 0).putInt(0x5a210000)
					.put((byte) (password == null ? 0x40 : 0x41)).put((byte) 0).put((byte) 0).putInt((int) crc.getValue()).put((byte) 0)
					.putInt(data.length).putInt(data.length).put(name);
			out.write(b.array());
			if (password != null) {
				net.lingala.zip4j.crypto.StandardEncrypter enc =
						new net.lingala.zip4j.crypto.StandardEncrypter(password.toCharArray(), crc.getValue(), false);
				out.write(enc.getHeaderBytes());
				enc.encryptData(data);
			}
			out.write(data);
		}
		out.write(new byte[]{'C', 'L', 'Z', 1});
		out.write(new byte[12]);
		return write(f, out.toByteArray());
	}

	/**
	 * An EGG archive of the three pages, each BZip2-compressed (method 2), written by hand in the
	 * layout app/archive/SevenZipArchive reads: the "EGGA" header (version 0x100, a nonzero id, a
	 * zero word) and its end marker, then per page a file header (id and length), a file-name
	 * block (a flag byte, name length, name) and a block header (method, a byte, unpacked and
	 * packed size, CRC and end marker) followed by the packed data.
	 */
	static File egg(File f) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(le(18).putInt(0x41474745).putShort((short) 0x100).putInt(1).putInt(0).putInt(0x08E28222).array());
		for (int i = 0; i < NAMES.length; i++) {
			byte[] data = page(i);
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream bz =
					new org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream(packed)) {
				bz.write(data);
			}
			byte[] name = NAMES[i].getBytes(StandardCharsets.UTF_8);
			CRC32 crc = new CRC32();
			crc.update(data);
			out.write(le(16).putInt(0x0A8590E3).putInt(i).putLong(data.length).array());
			out.write(le(7 + name.length).putInt(0x0A8591AC).put((byte) 0).putShort((short) name.length).put(name).array());
			out.write(le(22).putInt(0x02B50C13).put((byte) 2).put((byte) 0).putInt(data.length).putInt(packed.size())
					.putInt((int) crc.getValue()).putInt(0x08E28222).array());
			out.write(packed.toByteArray());
		}
		return write(f, out.toByteArray());
	}

	/** Bytes that no archive reader accepts, named as a zip. */
	static File damagedZip(File f) throws Exception {
		byte[] junk = new byte[512];
		for (int i = 0; i < junk.length; i++) junk[i] = (byte) (i * 31 + 7);
		return write(f, junk);
	}

	/** A two-page PDF (letter size, one line of text per page), built with correct xref offsets. */
	static File pdf(File f) throws Exception {
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 5 0 R >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 6 0 R >>",
			"<< /Length 20 >>\nstream\n0 0 1 rg 10 10 50 50 re f\nendstream",
			"<< /Length 20 >>\nstream\n1 0 0 rg 10 10 90 90 re f\nendstream"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return write(f, sb.toString().getBytes(StandardCharsets.US_ASCII));
	}
}
