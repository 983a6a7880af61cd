/*
 * Copies the etc, templates, scripts and webapps folders into a temporary home. It then starts
 * Runner there twice, each time as a separate JVM. On each start it waits for the run list, checks
 * that the example plan appears exactly once, that the log and the marker file exist, and that
 * creating .stop_request ends the process. The second start proves the marker stops the example
 * from being created again.
 */
package com.syrotor.bbq.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts Runner as a process of its own, in a copy of the test home, on port 18031.
 */
public class RunnerTest {

	private final HttpClient http = HttpClient.newHttpClient();

	@Test
	public void startsServesAndStopsOnRequestWithoutRepeatingTheExample() throws Exception {
		Path home = Files.createTempDirectory("bbq-home");
		for (String dir : new String[] { "etc", "templates", "scripts", "webapps" }) {
			try (Stream<Path> files = Files.walk(Path.of(dir))) {
				// Files.walk lists a folder before its contents, so each directory exists before
				// files are copied into it; the relative paths resolve under home.
				for (Path p : (Iterable<Path>) files::iterator) {
					if (Files.isDirectory(p)) {
						Files.createDirectories(home.resolve(p.toString()));
					} else {
						Files.copy(p, home.resolve(p.toString()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		for (int start = 0; start < 2; start++) {
			// The same java binary and classpath as the test are used, and the working directory
			// is home, so Runner's relative paths point into the copy.
			Process runner = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Djetty.port=18031", "-cp", System.getProperty("java.class.path"), Runner.class.getName())
					.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
			String page = waitForPage("http://localhost:18031/bbq/listScripts");
			// The count of matches is pieces minus one; for example, "a Example Test b" splits
			// into 2 pieces, meaning 1 match.
			assertEquals("the example plan is made once", 1, page.split("Example Test").length - 1);
			assertTrue(Files.readString(home.resolve("server.log")).contains("Started SelectChannelConnector"));
			assertTrue(Files.exists(home.resolve(".exampleCreated")));

			Files.createFile(home.resolve(".stop_request"));
			// Eight seconds leaves a margin over the roughly 5 s the stop should take.
			assertTrue("stops within about 5 s", runner.waitFor(8, TimeUnit.SECONDS));
		}
	}

	private String waitForPage(String url) throws Exception {
		// Up to 120 tries, 500 ms apart, gives about 60 s; an IOException means the port is not
		// yet open.
		for (int i = 0; i < 120; i++) {
			try {
				return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
			} catch (java.io.IOException notYet) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError("server did not start");
	}
}
