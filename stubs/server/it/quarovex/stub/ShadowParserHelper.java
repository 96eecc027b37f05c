// Plain stand-in for a host gap: svg-android's ParserHelper takes String's inner char[] by reflection (Android's
// layout); on the JVM that field is a byte[], so this shadow hands the parser the text's characters instead.
package it.quarovex.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.larvalabs.svgandroid.ParserHelper", isInAndroidSdk = false)
public class ShadowParserHelper {
	@RealObject
	private Object m_oReal;

	@Implementation
	protected void __constructor__(String sText, int iPos) {
		char[] a = sText.toCharArray();
		ReflectionHelpers.setField(m_oReal, "s", a);
		ReflectionHelpers.setField(m_oReal, "n", a.length);
		ReflectionHelpers.setField(m_oReal, "pos", iPos);
		ReflectionHelpers.setField(m_oReal, "current", a[iPos]);
	}
}
