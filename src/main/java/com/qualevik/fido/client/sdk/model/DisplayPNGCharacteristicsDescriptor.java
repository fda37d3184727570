/*
 * PNG display characteristics: width, height and the PNG header's bit depth, color type,
 * compression, filter, interlace.
 */
package com.qualevik.fido.client.sdk.model;

public class DisplayPNGCharacteristicsDescriptor {
    public long width;
    public long height;
    public short bitDepth;
    public short colorType;
    public short compression;
    public short filter;
    public short interlace;
}
