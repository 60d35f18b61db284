/*
 * Runs an external process on its own thread, optionally after a delay, and echoes its output and
 * error streams to System.out. The String constructors start the thread themselves; the String[]
 * ones only store the arguments, and the caller must call start(), as OS does.
 */
package com.dortelio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class RunSystemCommandThreaded extends Thread {
	String command;
	int wait = 0;
	String[]args;
	/**
	 * The thread starts inside the constructor, so calling start() again throws
	 * IllegalThreadStateException.
	 */
	public RunSystemCommandThreaded(String command) {
		this.runCommand(command);
	}
	public RunSystemCommandThreaded(String command, int wait) {
		this.wait = wait;
		this.runCommand(command);
	}
	public RunSystemCommandThreaded(String command, int wait, String[] args) {
		this.wait = wait;
		this.args = args;
		this.runCommand(command);
	}
	public RunSystemCommandThreaded(String[]args) {
		init(args, 0);
	}
	public RunSystemCommandThreaded(String[]args, int wait) {
		init(args, wait);
	}
	/**
	 * Echoes each argument with a "->" prefix when built.
	 */
	private void init(String[]args, int wait) {
		this.args = args;
		this.wait = wait;
		for(String s:args) System.out.println("->" + s);
	}
	private void runCommand(String cmd) {
		command = cmd;
		start();
	}
	/**
	 * The delay, in milliseconds, runs on the new thread, so the caller is not blocked. Any
	 * failure, such as a missing program, is printed, not thrown.
	 */
	public void run() {
		try {
			if(wait > 0) {
				sleep(wait);
			}
			String sin = null;
			// args holds the arguments that follow the command string, or without one the command and its arguments
			ArrayList<String> cmd = new ArrayList<String>();
			if(command != null) cmd.addAll(Arrays.asList(RunSystemCommand.splitCommand(command)));
			if(args != null) cmd.addAll(Arrays.asList(args));
			Process p = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			// the error stream is read meanwhile: a child that fills it would wait and never end its output
			Thread errors = new Thread(() -> stdError.lines().forEach(System.out::println));
			errors.start();
			while ((sin = stdInput.readLine()) != null) {
				System.out.println(sin);
			}
			errors.join();
		} catch(Exception e) {
			System.out.println("Error running system command: ");
			e.printStackTrace(System.err);
		} 
	}
}
