/*
 * Runs the replacement server as a child java process, using the test JVM's own java binary and
 * passing the data file and key store as arguments, then blocks until all three ports take
 * connections. The static process and the synchronized start keep it to one launch per JVM.
 */
package com.telvavio;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the replacement server (stubs/server, compiled by the build into target/stub-server) in its own
 * process, once per JVM, waits until its ports 80, 443 and 7531 accept, and stops it when the JVM exits.
 * A server already listening there (e.g. one the start command runs) is used as it is.
 */
public class StubServer {
	private static Process process;

	public static synchronized void start() {
		// process stays set after a failed wait below, so a later call in the same JVM returns
		// here without probing the ports.
		if (process != null || accepts(80))
			return;
		String target = new File("target/stub-server").getAbsolutePath();
		ProcessBuilder builder = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", target + "/classes" + File.pathSeparator + target + "/lib/*",
				"stubserver.Server",
				new File("stubs/server/data.json").getAbsolutePath(),
				new File("stubs/stub.p12").getAbsolutePath());
		builder.redirectErrorStream(true);
		// stderr is merged into stdout and appended, so the log keeps the output of earlier runs
		// too.
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(target, "server.log")));
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the replacement server", e);
		}
		final Process started = process;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				started.destroy();
			}
		});
		long deadline = System.currentTimeMillis() + 30000;
		while (!(accepts(80) && accepts(443) && accepts(7531))) {
			// A dead process fails at once instead of waiting out the full 30 s.
			if (!process.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("the replacement server did not start; see " + target + "/server.log");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static boolean accepts(int port) {
		Socket socket = new Socket();
		try {
			// Each probe waits at most 500 ms, so one round over the three ports takes up to 1.5
			// s.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to close
			}
		}
	}
}
