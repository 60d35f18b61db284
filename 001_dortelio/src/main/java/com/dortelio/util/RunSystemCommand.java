package com.dortelio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RunSystemCommand {
	public RunSystemCommand(String command) {
		runCommand(command);
	}
	public void main(String args[]) {
		runCommand(args[0]);
	}
	private void runCommand(String command) {
		try {
			Process p = Runtime.getRuntime().exec(command);
			try {
				String sin = null;
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				while ((sin = stdInput.readLine()) != null) {
					System.out.println(sin);
				}
				while ((sin = stdError.readLine()) != null) {
					System.out.println("ERROR: " + sin);
				}
			} catch(IOException e) {
				System.out.println("Error running system command:");
				e.printStackTrace(System.err);
			}
		} catch(IOException e) {
			System.out.println("Error running system command:");
			e.printStackTrace(System.err);
		}
	}
}
