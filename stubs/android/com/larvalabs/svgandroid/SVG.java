// Small replacement for svg-android's SVG (the version the app calls is not served): a parsed AndroidSVG
// document, drawn into a picture.
package com.larvalabs.svgandroid;

import android.graphics.drawable.PictureDrawable;

public class SVG {
	private final com.caverock.androidsvg.SVG m_oSvg;

	SVG(com.caverock.androidsvg.SVG oSvg) {
		m_oSvg = oSvg;
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(m_oSvg.renderToPicture());
	}
}
