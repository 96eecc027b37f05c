// Small replacement for svg-android's SVGParser (the version the app calls is not served): it hands the SVG
// text on to AndroidSVG, which parses and draws it, text included.
package com.larvalabs.svgandroid;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {
	public static SVG getSVGFromString(String sXml) {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromString(sXml));
		} catch (SVGParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
