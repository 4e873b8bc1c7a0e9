package com.galtebex.player.galteBexPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.Mockito.mock;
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
import org.junit.Test;

public class iGVideoFileUploadTest {

	@Test
	public void encEncryptsWithAesCbcUnderTheClassKey() throws Exception {
		byte[] plain = "galteBex".getBytes(StandardCharsets.UTF_8);
		iGVideoFileUpload servlet = new iGVideoFileUpload();

		byte[] encrypted = servlet.enc(new ByteArrayInputStream(plain)).toByteArray();

		Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decipher.init(Cipher.DECRYPT_MODE, iGVideoFileUpload.key,
				new IvParameterSpec(servlet.cipher.getIV()));
		assertArrayEquals(plain, decipher.doFinal(encrypted));
	}

	@Test
	public void doPostStoresVideoAsIgstAndOtherFilesUnchanged() throws Exception {
		// the test's serversetup.properties names this folder
		File dir = new File("target/test-uploads");
		FileUtils.deleteDirectory(dir);
		byte[] clip = new byte[1500];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) i;
		byte[] notes = "some notes\n".getBytes(StandardCharsets.UTF_8);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n"
				+ "holiday\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; "
				+ "filename=\"clip.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(clip);
		body.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; "
				+ "filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(notes);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=XyZ");
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		});

		new iGVideoFileUpload().doPost(request, mock(HttpServletResponse.class));

		String[] stored = dir.list();
		Arrays.sort(stored);
		assertArrayEquals(new String[] { "clip.igst", "notes.txt" }, stored);
		ByteArrayOutputStream igst = new ByteArrayOutputStream();
		igst.write("mp4*******".getBytes(StandardCharsets.US_ASCII));
		igst.write(clip);
		assertArrayEquals(igst.toByteArray(), Files.readAllBytes(new File(dir, "clip.igst").toPath()));
		assertArrayEquals(notes, Files.readAllBytes(new File(dir, "notes.txt").toPath()));
	}
}
