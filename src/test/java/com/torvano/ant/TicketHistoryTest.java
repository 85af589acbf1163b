/*
 * Tests the TicketHistory command-line tool end to end by launching it as a separate process and
 * checking its exit status, its stdout lines and its stderr text. The database connection settings
 * reach the child as system properties. Each test first empties the history table directly over
 * JDBC, so each one starts with no rows. Expected output rows are tab-separated: ticket, version,
 * commit, current OS user, a date matched by pattern, and mode.
 */
package com.torvano.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the tool in a child JVM against the local database that the README sets up, as a user
 * runs it, since main ends with System.exit.
 */
public class TicketHistoryTest {

	private static final String URL = "jdbc:mysql://localhost/ant";
	private static final String UID = "ant";
	private static final String PWD = "ant";
	private static final String USER = System.getProperty("user.name");
	/**
	 * Used as a regex: assertLinesMatch first tries plain equality and then a regex match, so
	 * unescaped dots in the versions also match any character.
	 */
	private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

	/**
	 * Holds the child's exit code with its full stdout and stderr, decoded with the default
	 * charset.
	 */
	private record Run(int status, String out, String err) {
		List<String> lines() {
			return out.lines().toList();
		}
	}

	private static Run run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dant.url=" + URL, "-Dant.uid=" + UID, "-Dant.pwd=" + PWD, TicketHistory.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).start();
		// Both streams are read to the end before waitFor, so the status is taken only after the
		// child has closed its output.
		String out = new String(process.getInputStream().readAllBytes());
		String err = new String(process.getErrorStream().readAllBytes());
		return new Run(process.waitFor(), out, err);
	}

	private static Run ok(String... args) throws Exception {
		Run run = run(args);
		// On a nonzero exit, the child's stderr becomes the assertion message, which shows why the
		// command failed.
		assertEquals(0, run.status(), run.err());
		return run;
	}

	@BeforeEach
	void emptyHistory() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, UID, PWD); Statement stmnt = con.createStatement()) {
			// The tests share the one local table, so leftover rows from an earlier test would
			// break the exact line lists below.
			stmnt.executeUpdate("delete from history");
		}
	}

	@Test
	void helpPrintsUsage() throws Exception {
		Run run = run("help");
		assertEquals(0, run.status());
		assertTrue(run.err().contains("Usage: TicketHistory command"), run.err());
	}

	@Test
	void noArgumentsPrintsUsageAndFails() throws Exception {
		Run run = run();
		assertEquals(1, run.status());
		assertTrue(run.err().contains("Illegal number of command line arguments!"), run.err());
		assertTrue(run.err().contains("Usage: TicketHistory command"), run.err());
	}

	@Test
	void assignRecordsModeAndUserAndReplaces() throws Exception {
		ok("assign", "TSI-1", "6.1.0.0", "abc123");
		ok("assign", "TSI-2", "6.1.0.0", "def456", "private");
		// Without a mode argument the row ends in an empty last field, hence the trailing tab on
		// the TSI-1 line.
		assertLinesMatch(List.of(
				"TSI-1\t6.1.0.0\tabc123\t" + USER + "\t" + DATE + "\t",
				"TSI-2\t6.1.0.0\tdef456\t" + USER + "\t" + DATE + "\tprivate"), ok("tickets").lines());
		// the same ticket and version again replaces the row
		ok("assign", "TSI-1", "6.1.0.0", "fff999", "private");
		assertLinesMatch(List.of(
				"TSI-1\t6.1.0.0\tfff999\t" + USER + "\t" + DATE + "\tprivate",
				"TSI-2\t6.1.0.0\tdef456\t" + USER + "\t" + DATE + "\tprivate"), ok("tickets").lines());
	}

	@Test
	void ticketsListsAllOrOneVersion() throws Exception {
		ok("assign", "TSI-1", "6.1.0.0", "abc123");
		ok("assign", "TSI-2", "6.2.0.1", "def456");
		assertLinesMatch(List.of("TSI-1\t6.1.0.0\tabc123\t.*", "TSI-2\t6.2.0.1\tdef456\t.*"), ok("tickets").lines());
		// With a version argument, only the rows for that version are listed.
		assertLinesMatch(List.of("TSI-2\t6.2.0.1\tdef456\t" + USER + "\t" + DATE + "\t"), ok("tickets", "6.2.0.1").lines());
	}

	@Test
	void versionsMatchesTicketPattern() throws Exception {
		ok("assign", "TSI-1", "6.2.0.0", "abc123");
		ok("assign", "TSI-1", "6.1.0.0", "def456", "private");
		ok("assign", "ABC-1", "6.1.0.0", "fff999");
		assertLinesMatch(List.of(
				"TSI-1\t6.1.0.0\tdef456\t" + USER + "\t" + DATE + "\tprivate",
				"TSI-1\t6.2.0.0\tabc123\t" + USER + "\t" + DATE + "\t"), ok("versions", "TSI-%").lines());
	}

	@Test
	void unassignRemovesRow() throws Exception {
		ok("assign", "TSI-1", "6.1.0.0", "abc123");
		ok("assign", "TSI-2", "6.1.0.0", "def456");
		ok("unassign", "TSI-1", "6.1.0.0");
		assertLinesMatch(List.of("TSI-2\t6.1.0.0\tdef456\t.*"), ok("tickets").lines());
	}

	@Test
	void badCallsFailWithMessage() throws Exception {
		// In each row, the first entry is text expected in stderr and the rest are the arguments
		// passed to the tool.
		String[][] calls = {
				{ "Invalid mode: secret", "assign", "TSI-1", "6.1.0.0", "abc123", "secret" },
				{ "Illegal version number", "assign", "TSI-1", "6.1.0", "abc123" },
				{ "Illegal version number", "tickets", "6.1" },
				{ "Illegal version number", "unassign", "TSI-1", "6.1.0.0.0" },
				{ "Missing value for argument: commit", "assign", "TSI-1", "6.1.0.0" },
				{ "Unsupported command: list", "list" } };
		for (String[] call : calls) {
			Run run = run(Arrays.copyOfRange(call, 1, call.length));
			// The command name is used as the failure message.
			assertEquals(1, run.status(), call[1]);
			assertTrue(run.err().contains(call[0]), run.err());
		}
		// None of the rejected calls may leave a row behind.
		assertTrue(ok("tickets").out().isEmpty());
	}
}
