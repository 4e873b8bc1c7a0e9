package com.galtebex.player.galteBexPlayer;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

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
}
