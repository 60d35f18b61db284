package com.dortelio.cascades;

import java.util.Objects;

// How the current picture is shown: pan, zoom, fit factor and auto-rotation.
public class PicView {
	public int offsetX, offsetY;
	public double magnify = 1d;
	public double scaleFactor = 1d;
	public int stretch;
	public boolean rotated;

	public PicView() {
	}

	/**
	 * Copies every field. A field added to the class must also go here, into equals and into
	 * hashCode, or a copy stops matching its source.
	 */
	public PicView(PicView pv) {
		offsetX = pv.offsetX;
		offsetY = pv.offsetY;
		magnify = pv.magnify;
		scaleFactor = pv.scaleFactor;
		stretch = pv.stretch;
		rotated = pv.rotated;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PicView))
			return false;
		PicView pv = (PicView) o;
		return offsetX == pv.offsetX && offsetY == pv.offsetY && magnify == pv.magnify
			&& scaleFactor == pv.scaleFactor && stretch == pv.stretch && rotated == pv.rotated;
	}

	public int hashCode() {
		return Objects.hash(offsetX, offsetY, magnify, scaleFactor, stretch, rotated);
	}
}
