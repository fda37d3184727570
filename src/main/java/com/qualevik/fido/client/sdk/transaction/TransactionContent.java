package com.qualevik.fido.client.sdk.transaction;

import android.graphics.Bitmap;

/**
 * A transaction's content ready to show: text or a PNG image, or why it cannot be shown.
 */
public class TransactionContent {

	public enum Type {
		Text, PngImage
	}

	private final Type type;
	private final String text;
	private final Bitmap image;
	private final String errorMessage;

	TransactionContent(Type type, String text, Bitmap image, String errorMessage) {
		this.type = type;
		this.text = text;
		this.image = image;
		this.errorMessage = errorMessage;
	}

	public boolean isValid() {
		return errorMessage == null;
	}

	public Type getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
