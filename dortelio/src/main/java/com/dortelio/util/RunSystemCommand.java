package com.dortelio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RunSystemCommand {
	/**
	 * Blocks until the command's output has ended.
	 */
	public RunSystemCommand(String command) {
		runCommand(command);
	}
	/**
	 * Runs args[0], so args needs at least one element.
	 */
	public void main(String args[]) {
		runCommand(args[0]);
	}
	private void runCommand(String command) {
		try {
			Process p = Runtime.getRuntime().exec(splitCommand(command));
			try {
				String sin = null;
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				// the error stream is read meanwhile: a child that fills it would wait and never end its output
				Thread errors = new Thread(() -> stdError.lines().forEach(serr -> System.out.println("ERROR: " + serr)));
				errors.start();
				while ((sin = stdInput.readLine()) != null) {
					System.out.println(sin);
				}
				errors.join();
			} catch(IOException | InterruptedException e) {
				System.out.println("Error running system command:");
				e.printStackTrace(System.err);
			}
		} catch(IOException e) {
			System.out.println("Error running system command:");
			e.printStackTrace(System.err);
		}
	}
	// Splits a command line at white space; text in double quotes stays one argument, without the quotes.
	public static String[] splitCommand(String command) {
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false, inArg = false;
		for (char c : command.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				// Setting inArg here makes an empty pair of quotes count as an argument. Quoted
				// text joins the letters beside it: ab"c d" gives abc d.
				inArg = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArg) args.add(arg.toString());
				arg.setLength(0);
				inArg = false;
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		// Closes the last argument, which has no white space after it to end it. An unclosed quote
		// keeps the rest of the line as one argument.
		if (inArg) args.add(arg.toString());
		return args.toArray(new String[args.size()]);
	}
}
