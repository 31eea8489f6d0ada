/*
 * Exercises ArgsParser on classes whose fields carry @Arg. It covers flags with short and long
 * forms, and conversion of text to int, Boolean, enum, File, lists and arrays. It also covers
 * positionals filled in field order with an optional trailing collector, and the errors the parser
 * raises. Static targets are parsed by class and instance targets by object. Because --help ends
 * the JVM by default, that case runs in a child process; the other failure cases turn exiting off,
 * so the parser throws an ArgParsingException carrying the message and usage text.
 */
package com.nortetix.shared;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArgsParserTest {

	/** The program the class Javadoc describes; its --help runs in its own JVM so that exit can end it. */
	public static class Example {
		@Arg(shortFlag = "-n", longFlag = "--name")
		static String name;
		@Arg(longFlag = "--verbose")
		static boolean verbose;
		/**
		 * A field with no flag is positional; its helpText replaces the field name in the usage
		 * line.
		 */
		@Arg(helpText = "b_field")
		static String b;
		/**
		 * required = false on the last positional lets it take all remaining arguments, or none.
		 */
		@Arg(required = false)
		static String[] rest;

		public static void main(String[] args) {
			new ArgsParser().parse(Example.class, args);
		}
	}

	static class Opts {
		enum Mode {FAST, SLOW}

		@Arg(shortFlag = "-c", longFlag = "--count")
		int count;
		/**
		 * This flag takes no value; giving -q sets the field to true.
		 */
		@Arg(shortFlag = "-q")
		Boolean quiet;
		@Arg(longFlag = "--mode")
		Mode mode;
		/**
		 * The flag may repeat, and each value is appended to this list in order.
		 */
		@Arg(shortFlag = "-i", longFlag = "--include")
		private List<String> includes = new ArrayList<>();
		@Arg
		File first;
		@Arg(required = false)
		List<String> rest;
	}

	static class Optional {
		@Arg(required = false)
		String first;
		@Arg(required = false)
		int[] numbers;
	}

	static class Strict {
		@Arg
		String only;
	}

	@Test
	void staticFieldsFromMainAndHelpExits() throws Exception {
		// Flags and positionals mix: hello goes to --name, world to b, and the leftover x and y
		// fill the array.
		Example.main(new String[]{"-n", "hello", "--verbose", "world", "x", "y"});
		assertEquals("hello", Example.name);
		assertTrue(Example.verbose);
		assertEquals("world", Example.b);
		assertArrayEquals(new String[]{"x", "y"}, Example.rest);

		final Process help = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Example.class.getName(), "--help").redirectErrorStream(true).start();
		final String usage = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Help prints the usage and exits with code 1.
		assertEquals(1, help.waitFor());
		assertTrue(usage.startsWith("Usage: [--name name] [--verbose] b_field [rest...]"), usage);
	}

	@Test
	void instanceFieldsAreConvertedAndTrailingListCollectsTheRest() {
		final Opts opts = new Opts();
		// The positional in.txt comes before the flags, and a and b after the last flag still go
		// to rest.
		new ArgsParser().setExitOnFailure(false).parse(opts, new String[]{"in.txt", "-c", "3", "--mode", "SLOW", "-i", "x", "-i", "y", "-q", "a", "b"});
		assertEquals(3, opts.count);
		assertTrue(opts.quiet);
		assertEquals(Opts.Mode.SLOW, opts.mode);
		assertEquals(new File("in.txt"), opts.first);
		assertEquals(List.of("a", "b"), opts.rest);
		assertEquals(List.of("x", "y"), opts.includes);
	}

	@Test
	void optionalPositionalsTakeWhatIsGiven() {
		final Optional one = new Optional();
		new ArgsParser().parse(one, new String[]{"a"});
		assertEquals("a", one.first);
		// An optional positional that gets no arguments stays null rather than an empty array.
		assertNull(one.numbers);
		final Optional three = new Optional();
		new ArgsParser().parse(three, new String[]{"a", "1", "2"});
		assertArrayEquals(new int[]{1, 2}, three.numbers);
	}

	@Test
	void unknownArgsComeBackWhenIgnored() {
		final Strict strict = new Strict();
		// With unknown parameters ignored, the parser fills what it can and returns the rest in
		// order: here the unknown flag -x and the surplus positional b.
		final String[] unknown = new ArgsParser().setIgnoreUnknownParams(true).parse(strict, new String[]{"a", "-x", "b"});
		assertEquals("a", strict.only);
		assertEquals(List.of("-x", "b"), List.of(unknown));
	}

	private static ArgParsingException failure(Object target, String... args) {
		return assertThrows(ArgParsingException.class, () -> new ArgsParser().setExitOnFailure(false).parse(target, args));
	}

	@Test
	void failuresThrowWithUsageWhenNotExiting() {
		// The usage lists flags in field order, using the long form where there is one and the
		// field name as the value placeholder.
		assertEquals("Usage: [--count count] [-q] [--mode mode] [--include includes] first [rest...]", failure(new Opts(), "--help").getUsage());

		// Flags are matched case-sensitively, and the message suggests the flag that differs only
		// in case.
		assertEquals("Argument flag '--Count' is invalid. Argument flags are case-sensitive, did you mean '--count'?",
				failure(new Opts(), "--Count", "3").getMessage());
		// A flag at the end with no value left is reported by its field name.
		assertEquals("No value specified for count", failure(new Opts(), "in", "-c").getMessage());
		assertEquals("Missing required parameters for class " + Opts.class.getName() + ": [first]", failure(new Opts()).getMessage());
		assertEquals("Too many parameters were supplied", failure(new Strict(), "a", "b").getMessage());
	}
}
