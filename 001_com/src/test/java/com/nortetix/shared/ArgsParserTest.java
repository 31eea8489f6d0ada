package com.nortetix.shared;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArgsParserTest {

	/** The program the class Javadoc describes, run in its own JVM so that exit can end it. */
	public static class Example {
		@Arg(shortFlag = "-n", longFlag = "--name")
		static String name;
		@Arg(longFlag = "--verbose")
		static boolean verbose;
		@Arg(helpText = "b_field")
		static String b;
		@Arg(required = false)
		static String[] rest;

		public static void main(String[] args) {
			new ArgsParser().parse(Example.class, args);
			System.out.println(name + " " + verbose + " " + b + " " + Arrays.toString(rest));
		}
	}

	static class Opts {
		enum Mode {FAST, SLOW}

		@Arg(shortFlag = "-c", longFlag = "--count")
		int count;
		@Arg(shortFlag = "-q")
		Boolean quiet;
		@Arg(longFlag = "--mode")
		Mode mode;
		@Arg
		File first;
		@Arg
		BigDecimal second;
		@Arg(required = false)
		List<String> rest;
	}

	static class Strict {
		@Arg
		String only;
	}

	private static String[] run(String... args) throws Exception {
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Example.class.getName()));
		command.addAll(List.of(args));
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[]{String.valueOf(process.waitFor()), output};
	}

	@Test
	void staticFieldsFromMainAndHelpExits() throws Exception {
		final String[] ok = run("-n", "hello", "--verbose", "world", "x", "y");
		assertEquals("0", ok[0], ok[1]);
		assertEquals("hello true world [x, y]", ok[1].trim());

		final String[] help = run("--help");
		assertEquals("1", help[0]);
		assertTrue(help[1].startsWith("Usage: [--name name] [--verbose] b_field [rest...]"), help[1]);
	}

	@Test
	void instanceFieldsAreConvertedAndTrailingListCollectsTheRest() {
		final Opts opts = new Opts();
		final String[] unknown = new ArgsParser().setExitOnFailure(false)
				.parse(opts, new String[]{"in.txt", "-c", "3", "--mode", "SLOW", "-q", "2.50", "a", "b"});
		assertEquals(0, unknown.length);
		assertEquals(3, opts.count);
		assertTrue(opts.quiet);
		assertEquals(Opts.Mode.SLOW, opts.mode);
		assertEquals(new File("in.txt"), opts.first);
		assertEquals(new BigDecimal("2.50"), opts.second);
		assertEquals(List.of("a", "b"), opts.rest);
	}

	@Test
	void unknownArgsComeBackWhenIgnored() {
		final Strict strict = new Strict();
		final String[] unknown = new ArgsParser().setIgnoreUnknownParams(true).parse(strict, new String[]{"a", "-x", "b"});
		assertEquals("a", strict.only);
		assertEquals(List.of("-x", "b"), List.of(unknown));
	}

	private static ArgParsingException failure(Object target, String... args) {
		return assertThrows(ArgParsingException.class, () -> new ArgsParser().setExitOnFailure(false).parse(target, args));
	}

	@Test
	void failuresThrowWithUsageWhenNotExiting() {
		final ArgParsingException help = failure(new Opts(), "--help");
		assertNull(help.getMessage());
		assertEquals("Usage: [--count count] [-q] [--mode mode] first second [rest...]", help.getUsage());

		assertEquals("Argument flag '--Count' is invalid. Argument flags are case-sensitive, did you mean '--count'?",
				failure(new Opts(), "--Count", "3").getMessage());
		assertEquals("No value specified for count", failure(new Opts(), "in", "1", "-c").getMessage());
		assertEquals("Missing required parameters for class " + Opts.class.getName() + ": [second]",
				failure(new Opts(), "in").getMessage());
		assertEquals("Too many parameters were supplied", failure(new Strict(), "a", "b").getMessage());

		// instance fields need a target object
		assertThrows(IllegalArgumentException.class, () -> new ArgsParser().parse(Strict.class, new String[]{"a"}));
	}
}
