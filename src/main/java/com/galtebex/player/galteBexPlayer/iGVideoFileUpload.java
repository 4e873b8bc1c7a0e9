/*
 * Accepts a multipart POST, logs each form field's name and saves each uploaded file into the
 * directory given by the serverpath entry of the serversetup bundle. Files with one of eight
 * listed video extensions are saved as name.igst, starting with a 10-byte '*'-padded extension
 * header followed by the uploaded bytes. Other files keep their own name. The enc helper runs
 * input through AES/CBC/PKCS5Padding with the shared key.
 */
package com.galtebex.player.galteBexPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class iGVideoFileUpload extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * These fields are shared by all requests on the one servlet instance, which is why enc, the
	 * only method using them, is synchronized.
	 */
	Cipher cipher;
	AlgorithmParameterSpec paramSpec;
	static final String strPassword = "CHANGE_ME_16BYTE";
	/**
	 * The key length follows the string's byte count in the platform charset, and AES accepts only
	 * 16, 24 or 32 bytes.
	 */
	static SecretKeySpec key = new SecretKeySpec(strPassword.getBytes(), "AES");
	ByteArrayOutputStream baos;
	private CipherInputStream cis;

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String fieldname;
		String fieldvalue;
		String filename;
		boolean video = false;
		byte[] extBytes = null;
		InputStream extIn;
		ByteArrayOutputStream extOut;
		String name = "";
		String ext = "";
		String filepath = "";
		List<FileItem> items = null;
		try {
			// The whole request is parsed before anything is written, so a malformed upload fails
			// as a ServletException with no files created.
			items = new ServletFileUpload(new DiskFileItemFactory())
					.parseRequest(request);
		} catch (FileUploadException e) {
			throw new ServletException(e);
		}
		ResourceBundle bundle = ResourceBundle.getBundle("serversetup");
		filepath = bundle.getString("serverpath");
		for (FileItem item : items) {
			if (item.isFormField()) {
				fieldname = item.getFieldName();
				System.out.println("==if==>" + fieldname);
				fieldvalue = item.getString();
			} else {

				// Any client-side directory is stripped, so "C:\clips\a.mp4" becomes "a.mp4", and
				// an empty file input yields "" and is skipped.
				filename = FilenameUtils.getName(item.getName());
				if (filename.isEmpty())
					continue;
				InputStream filecontent = item.getInputStream();
				System.out.println("filename : " + filename);
				try (filecontent) {
					int dot = filename.lastIndexOf('.');
					// The name is split at the last dot, so "a.b.mp4" gives name "a.b" and ext
					// "mp4", while a name with no dot gets ext "" and is stored as non-video.
					name = dot < 0 ? filename : filename.substring(0, dot);
					ext = dot < 0 ? "" : filename.substring(dot + 1, filename.length());
					// Matching is case-sensitive, so "MP4" keeps its own name.
					if (ext.equals("mp4") || ext.equals("mov")
							|| ext.equals("flv") || ext.equals("vob")
							|| ext.equals("mpeg") || ext.equals("data")
							|| ext.equals("3gp") || ext.equals("ogg")) {
						video = true;
					} else
						video = false;

					if (video) {
						// making file extension padded with '*' to 10 chars
						// so
						// the reading shall be easier.
						char[] chars = ext.toCharArray();

						char[] padded = new char[10];
						// The listed extensions have at most four characters and are never cut, so
						// "mp4" becomes "mp4*******".
						for (int j = 0; j < 10; j++) {
							if (j < ext.length())
								padded[j] = chars[j];
							else
								padded[j] = '*';
						}

						// encrypting the padded extension; the plain padded
						// extension is written at the top of the file.
						String paddedStr = new String(padded);
						extBytes = paddedStr.getBytes();
						extIn = new ByteArrayInputStream(extBytes);
						extOut = enc(extIn);
						extOut.write(extBytes);
					}

					File dir = new File(filepath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File fileToCreate = null;
					if (video) {
						fileToCreate = new File(dir, "/" + name + ".igst");
					} else
						fileToCreate = new File(dir, "/" + filename);

					// FileOutputStream truncates an existing file, so re-uploading a name replaces
					// it.
					if (!fileToCreate.exists())
						fileToCreate.createNewFile();

					// ---------- Writing file -----------
					int read = 0;
					byte[] bytes = new byte[1024];
					// For video files, bytes 0 to 9 hold the padded extension and the content
					// starts at byte 10.
					try (OutputStream out = new FileOutputStream(fileToCreate)) {
						if (video)
							out.write(extBytes);
						while ((read = filecontent.read(bytes)) != -1) {
							if (video) {
								extIn = new ByteArrayInputStream(bytes);
								extOut = enc(extIn);
								extOut.write(bytes);
							}
							// Only the count returned by read is written, so a short final read
							// adds no leftover bytes.
							out.write(bytes, 0, read);
						}
						out.flush();
					}
				}
			}
		}
	}

	// ---------- Encryption.
	public synchronized ByteArrayOutputStream enc(InputStream plain) {
		// The stream is pulled one byte at a time, and the final padded block arrives at end of
		// input, so 10 bytes in gives 16 out and 1024 gives 1040.
		try {
			baos = new ByteArrayOutputStream();
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			cis = new CipherInputStream(plain, cipher);
			int read;
			while ((read = cis.read()) != -1) {
				baos.write(read);
				baos.flush();
			}
			baos.close();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After a caught exception, this call's stream is returned holding whatever was encrypted
		// before the failure, possibly nothing.
		return baos;
	}
}
