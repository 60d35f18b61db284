package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.border.Border;

import org.junit.Test;

public class BordersTest {
	@Test
	public void characterTableSpellsLiteTrialAndTheKeyDatePatterns() {
		assertEquals(" Lite", ProxyWindow.tp2);
		assertEquals(" Trial", ProxyWindow.tp3);
		String[] s = Borders.BorderWindow.cs;
		// Indices 25, 23 and 19 of cs must stay the pattern letters d, y and M for both asserted
		// orders.
		assertEquals("ddyyyyMM", new SimpleDateFormat(s[25] + s[25] + s[23] + s[23] + s[23] + s[23] + s[19] + s[19]).toPattern());
		assertEquals("yyyyMMdd", new SimpleDateFormat(s[23] + s[23] + s[23] + s[23] + s[19] + s[19] + s[25] + s[25]).toPattern());
	}

	@Test
	public void frameBordersHaveEdgesToResizeBy() {
		// BrowserMouseListener only sees the content pane's border area
		Border[] borders = { Borders.BORDER_FOCUSED, Borders.BORDER_FOCUSED_REAL_SIZE, Borders.BORDER_UNFOCUSED };
		for (int i = 0; i < borders.length; i++) {
			// null is passed since no component is at hand, so these borders must give insets
			// without one.
			Insets in = borders[i].getBorderInsets(null);
			// Every side must be above zero, or that edge has no area to grab.
			assertTrue(in.top > 0 && in.left > 0 && in.bottom > 0 && in.right > 0);
		}
	}
}
