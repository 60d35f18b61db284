package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PicViewTest {
	@Test
	public void anyChangeOfTheViewMakesItDifferFromTheCopyTakenBeforePainting() {
		// Viewport re-renders its buffer only when pv no longer equals opv = new PicView(pv)
		PicView pv = new PicView();
		assertEquals(1d, pv.magnify, 0);
		assertEquals(1d, pv.scaleFactor, 0);
		PicView opv = new PicView(pv);
		assertEquals(pv, opv);
		assertEquals(pv.hashCode(), opv.hashCode());
		// Each case changes one field. Each must break equality on its own, or that change would
		// leave the buffer stale.
		for (int i = 0; i < 6; i++) {
			PicView v = new PicView(pv);
			switch (i) {
				case 0: v.offsetX += 3; break;
				case 1: v.offsetY -= 3; break;
				case 2: v.magnify *= 1.074; break;
				case 3: v.scaleFactor = 0.5d; break;
				case 4: v.stretch = 1; break;
				default: v.rotated = true;
			}
			assertFalse("field " + i, v.equals(opv));
		}
	}
}
