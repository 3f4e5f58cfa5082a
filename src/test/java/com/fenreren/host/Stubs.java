package com.fenreren.host;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Host part: starts a stand-in server from stubs/ (`java stubs/NAME.java PORT`) on 127.0.0.1 and
 * points the given setting (a system property) at it. One process per name, stopped when the JVM ends.
 */
public final class Stubs {
	private Stubs() {
	}

	public static synchronized String start(String name, String... settings) throws Exception {
		String base = System.getProperty("stubs." + name);
		if (base == null) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			final Process p = new ProcessBuilder(java, "stubs/" + name + ".java", String.valueOf(port))
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; ; i++) {
				try (Socket c = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					if (i > 300 || !p.isAlive()) {
						throw new IllegalStateException(name + " did not start");
					}
					Thread.sleep(100);
				}
			}
			base = "http://127.0.0.1:" + port + "/";
			System.setProperty("stubs." + name, base);
		}
		for (String setting : settings) {
			System.setProperty(setting, base);
		}
		return base;
	}
}
