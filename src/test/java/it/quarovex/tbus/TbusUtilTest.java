/*
 * Tests formatting helpers from TbusUtil and AsyncTaskInfoLinea: the Italian remaining-time text,
 * the distance added after a stop's name, whether a line row is shown, and the drawing of a line
 * badge. The first three only read strings and preferences from the application context; the badge
 * test draws into a real bitmap and counts its pixels.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import it.quarovex.util.FormHelper;

@RunWith(RobolectricTestRunner.class)
public class TbusUtilTest {
	private final Context m_oContext = RuntimeEnvironment.getApplication();

	@Test
	public void remainingTimeInMinutesOrHours() {
		assertEquals("in arrivo", TbusUtil.formattaTempoResiduo(m_oContext, 0));
		assertEquals("in arrivo tra 1 minuto", TbusUtil.formattaTempoResiduo(m_oContext, 1));
		assertEquals("in arrivo tra 60 minuti", TbusUtil.formattaTempoResiduo(m_oContext, 60));
		// Past 60 minutes the text switches to hours and minutes: 61 is 1 h 1 min, 125 is 2 h 5
		// min.
		assertEquals("in arrivo tra 1 ore e 1 minuti", TbusUtil.formattaTempoResiduo(m_oContext, 61));
		assertEquals("in arrivo tra 2 ore e 5 minuti", TbusUtil.formattaTempoResiduo(m_oContext, 125));
	}

	@Test
	public void stopDistanceInMetresOrKmReplacingTheLastOne() {
		LinearLayout oRow = new LinearLayout(m_oContext);
		TextView oText = new TextView(m_oContext);
		oText.setId(R.id.text_fermata);
		oText.setText("Piazza Grande");
		oRow.addView(oText);
		TbusUtil.formattaDistanzaFermata(m_oContext, oRow, R.id.text_fermata, 999);
		assertEquals("Piazza Grande (999 metri)", oText.getText().toString());
		// The second call changes the suffix instead of adding a second one; from 1000 metres it
		// reads in km with one decimal.
		TbusUtil.formattaDistanzaFermata(m_oContext, oRow, R.id.text_fermata, 1000);
		assertEquals("Piazza Grande (1.0 km)", oText.getText().toString());
		TbusUtil.formattaDistanzaFermata(m_oContext, oRow, R.id.text_fermata, 12345);
		// 12345 metres round to 12.3 km, and the same text is set as the content description.
		assertEquals("Piazza Grande (12.3 km)", oText.getContentDescription());
	}

	@Test
	public void rowsWithoutTripsHiddenUnlessAllLinesShown() {
		assertFalse(AsyncTaskInfoLinea.isLineaMostrabile(m_oContext, "Nessuna corsa prevista"));
		assertFalse(AsyncTaskInfoLinea.isLineaMostrabile(m_oContext, "Nessuna altra corsa oggi"));
		assertTrue(AsyncTaskInfoLinea.isLineaMostrabile(m_oContext, "in arrivo tra 3 minuti"));
		// With this setting on, rows without trips are shown as well.
		FormHelper.setPreference(m_oContext, "setting_mostra_tutte_linee", true);
		assertTrue(AsyncTaskInfoLinea.isLineaMostrabile(m_oContext, "Nessuna corsa prevista"));
		assertTrue(AsyncTaskInfoLinea.isLineaMostrabile(m_oContext, "Nessuna altra corsa oggi"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lineBadgeDrawsTheLineNameInItsTextColour() {
		Drawable oBadge = TbusUtil.createImageSquare(m_oContext, "#FFFFFF", "#000080", "30").getDrawable();
		Bitmap oBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		oBadge.setBounds(0, 0, 320, 320);
		oBadge.draw(new Canvas(oBitmap));
		int iText = 0;
		// A 30-pixel margin is left out, so only the inside of the badge is counted.
		for (int x = 30; x < 290; x++) {
			for (int y = 30; y < 290; y++) {
				if (oBitmap.getPixel(x, y) == Color.WHITE) iText++;
			}
		}
		// At (40,40) the badge shows its background, #000080; over 1000 white pixels show the text
		// was drawn.
		assertEquals(Color.rgb(0, 0, 0x80), oBitmap.getPixel(40, 40));
		assertTrue(String.valueOf(iText), iText > 1000);
	}
}
