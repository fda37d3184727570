/*
 * Turns a transaction into displayable content. The content is base64url-decoded, then read as
 * UTF-8 text or decoded into a PNG bitmap according to its content type. The expected failures
 * come back as an invalid TransactionContent carrying a message, instead of being thrown.
 */
package com.qualevik.fido.client.sdk.transaction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.nio.charset.StandardCharsets;

/**
 * Decodes a UAF transaction's base64url content by its content type ("text/plain" or
 * "image/png").
 */
public class TransactionUtils {

	public static TransactionContent getTransactionContent(Transaction transaction) {
		try {
			byte[] content = UafMessageUtils.base64UrlDecode(transaction.content);
			if ("text/plain".equals(transaction.contentType)) {
				return new TransactionContent(TransactionContent.Type.Text, new String(content, StandardCharsets.UTF_8), null, null);
			}
			if ("image/png".equals(transaction.contentType)) {
				// decodeByteArray returns null rather than throwing when the bytes are not a
				// decodable image, hence the null check.
				Bitmap image = BitmapFactory.decodeByteArray(content, 0, content.length);
				if (image != null) {
					return new TransactionContent(TransactionContent.Type.PngImage, null, image, null);
				}
				return new TransactionContent(null, null, null, "PNG content cannot be decoded");
			}
			// Any other content type is rejected, including null. The comparisons above put the
			// constant first, so a null contentType does not throw.
			return new TransactionContent(null, null, null, "Unsupported content type: " + transaction.contentType);
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException raised inside the try block becomes an invalid result
			// carrying its message.
			return new TransactionContent(null, null, null, "Content is not base64url: " + e.getMessage());
		}
	}
}
