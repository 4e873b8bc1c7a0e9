/*
 * Tests the upload servlet in two ways: that enc encrypts a stream with AES/CBC under the class's
 * static key, and that doPost writes the file parts of a multipart request into the upload folder.
 * Each request is a mock whose input stream replays a multipart body built by hand with the
 * boundary XyZ. The folder is deleted before each test, and assertStored then compares the
 * folder's sorted listing and each file's bytes. A video is expected to be stored as .igst: its
 * extension padded to ten ASCII bytes with '*', followed by the unchanged content.
 */
package com.galtebex.player.galteBexPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class iGVideoFileUploadTest {

	@Test
	public void encEncryptsWithAesCbcUnderTheClassKey() throws Exception {
		byte[] plain = "galteBex".getBytes(StandardCharsets.UTF_8);
		iGVideoFileUpload servlet = new iGVideoFileUpload();

		// enc returns a ByteArrayOutputStream holding the ciphertext of the whole input.
		byte[] encrypted = servlet.enc(new ByteArrayInputStream(plain)).toByteArray();

		Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Decrypting needs the IV that the servlet's cipher used, which is read back from its
		// cipher field after enc has run.
		decipher.init(Cipher.DECRYPT_MODE, iGVideoFileUpload.key,
				new IvParameterSpec(servlet.cipher.getIV()));
		assertArrayEquals(plain, decipher.doFinal(encrypted));
	}

	// the test's serversetup.properties names this folder
	private final File dir = new File("target/test-uploads");

	@Before
	public void emptyUploadFolder() throws Exception {
		// Clears files left by earlier tests so that assertStored sees only what this test wrote.
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void doPostStoresVideoAsIgstAndOtherFilesUnchanged() throws Exception {
		byte[] clip = new byte[1500];
		// The byte cast wraps, so 256 becomes 0 and the clip runs through every byte value several
		// times.
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) i;
		byte[] notes = "some notes\n".getBytes(StandardCharsets.UTF_8);

		// The title part has no filename, so it is a plain form field and must not produce a
		// stored file.
		new iGVideoFileUpload().doPost(multipart(part("title", null, "holiday".getBytes(StandardCharsets.UTF_8)),
				part("file", "clip.mp4", clip), part("file", "notes.txt", notes)), mock(HttpServletResponse.class));

		assertStored(new String[] { "clip.igst", "notes.txt" }, igst("mp4*******", clip), notes);
	}

	@Test
	public void doPostStoresFileWithoutExtensionUnderItsNameAndSkipsEmptyFileField() throws Exception {
		byte[] readme = "read me\n".getBytes(StandardCharsets.UTF_8);
		byte[] notes = "some notes\n".getBytes(StandardCharsets.UTF_8);

		// The middle part has an empty filename and no content, and the test expects no file for
		// it; README has no extension and is expected to keep its name.
		new iGVideoFileUpload().doPost(multipart(part("file", "README", readme), part("file", "", new byte[0]),
				part("file", "notes.txt", notes)), mock(HttpServletResponse.class));

		assertStored(new String[] { "README", "notes.txt" }, readme, notes);
	}

	@Test
	public void doPostKeepsEachUploadApartWhenAnotherRunsMeanwhile() throws Exception {
		byte[] clip = "a clip".getBytes(StandardCharsets.UTF_8);
		byte[] notes = "some notes\n".getBytes(StandardCharsets.UTF_8);
		// A spy lets the test hook into enc while still running its real code.
		iGVideoFileUpload servlet = spy(new iGVideoFileUpload());
		HttpServletRequest other = multipart(part("file", "notes.txt", notes));
		boolean[] otherRan = { false };
		// the other upload runs whole while this one encrypts its extension
		doAnswer(call -> {
			// The flag limits the nested upload to one run, even if enc is called again.
			if (!otherRan[0]) {
				otherRan[0] = true;
				servlet.doPost(other, mock(HttpServletResponse.class));
			}
			return call.callRealMethod();
		}).when(servlet).enc(any());

		servlet.doPost(multipart(part("file", "clip.mp4", clip)), mock(HttpServletResponse.class));

		// Each file must keep its own name and contents, so state from the nested call must not
		// leak into the outer upload.
		assertStored(new String[] { "clip.igst", "notes.txt" }, igst("mp4*******", clip), notes);
	}

	/**
	 * For example, "mp4*******" (10 bytes) plus the 6-byte clip gives 16 bytes.
	 */
	private static byte[] igst(String paddedExt, byte[] content) throws Exception {
		ByteArrayOutputStream igst = new ByteArrayOutputStream();
		igst.write(paddedExt.getBytes(StandardCharsets.US_ASCII));
		igst.write(content);
		return igst.toByteArray();
	}

	// checks that the folder holds just these files (sorted by name), with these contents
	private void assertStored(String[] names, byte[]... contents) throws Exception {
		// dir.list gives names in no fixed order, so callers must pass names already sorted.
		String[] stored = dir.list();
		Arrays.sort(stored);
		assertArrayEquals(names, stored);
		for (int i = 0; i < names.length; i++)
			assertArrayEquals(names[i], contents[i], Files.readAllBytes(new File(dir, names[i]).toPath()));
	}

	private static byte[] part(String name, String filename, byte[] content) throws Exception {
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		// A null filename leaves out the filename attribute, while "" writes filename="".
		part.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (filename == null ? "" : "; filename=\"" + filename + "\"")
				+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		part.write(content);
		part.write("\r\n".getBytes(StandardCharsets.UTF_8));
		return part.toByteArray();
	}

	private static HttpServletRequest multipart(byte[]... parts) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts)
			body.write(part);
		// The closing boundary, marked by the trailing "--", ends the body.
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=XyZ");
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				// Reports the stream as finished once every buffered byte has been read.
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		});
		return request;
	}
}
