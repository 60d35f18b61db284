package com.dortelio.cascades.dialogs;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Viewport;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.TipOfTheDayDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;

/*
 * 	The Tip of the Day: the tips are the Lang texts "Tip 1", "Tip 2", ... (res/Tips.xml).
 * 	Each showing starts at the tip after the one that started the last showing.
 */
public class TipsOfTheDay {
	// While this file exists the tips are not shown at startup (Browser.showTipsAtStartup)
	public static String tipShowFile = Browser.uhd + "/tipShow";
	// "<yyyyMMdd> <number of the first tip shown>" of the last showing
	static String tipDateFile = Browser.uhd + "/tipDate";

	public static void launchTipOfTheDay() {
		final String[] tips = Tips.getTips();
		if (tips.length == 0)
			return;
		// The stored number is the one-based first tip of the last showing, which is also the
		// zero-based index of the next tip. Stored 3 gives tip 4. With 5 tips, stored 5 wraps to
		// index 0.
		final int first = Tips.getLastTipNumber() % tips.length;
		// Written before the dialog opens, so the next showing moves on even if this one fails.
		Files.writeFile(tipDateFile, Tips.today() + " " + (first + 1));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new TipOfTheDayDialog(Browser.getFrame(), Viewport.browser, tips, first, Browser.shouldShowTips());
			}
		});
	}

	public static class Tips {
		public static boolean tipsHaveShownToday() {
			// Compares the date field of the file with today in yyyyMMdd.
			return getLastShowing()[0].equals(today());
		}

		// The texts of "Tip 1" up to the first number Lang has no text for
		static String[] getTips() {
			ArrayList<String> tips = new ArrayList<String>();
			// Stops at the first number whose text equals its own key. Numbers after a gap are
			// never read.
			for (int i = 1; !Lang.get("Tip " + i).equals("Tip " + i); i++)
				tips.add(Lang.get("Tip " + i));
			return tips.toArray(new String[tips.size()]);
		}

		// 0 if the tips have never been shown
		static int getLastTipNumber() {
			String[] last = getLastShowing();
			// An empty file splits to [""], which gives 0.
			if (last.length < 2)
				return 0;
			// A non-numeric second field throws NumberFormatException.
			return Integer.parseInt(last[1]);
		}

		static String[] getLastShowing() {
			return Files.getFileContents(tipDateFile, false).trim().split(" ");
		}

		static String today() {
			return new SimpleDateFormat("yyyyMMdd").format(new Date());
		}
	}
}
