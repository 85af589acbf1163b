/*
 * Command-line tool that records which tickets belong to which product versions in a history
 * table, and lists those links. main hands the argument array to an instance, and executeCommand
 * pulls the arguments front to back: first the command word, then the values that command needs,
 * in order. Each list, assign or unassign call opens its own database connection through
 * openConnection, runs one parameterized statement and closes the connection. A four-part version
 * A.B.C.D is stored split into a version column A.B and a build column C.D, and the listings
 * rejoin them with ||.
 */
package com.torvano.ant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TicketHistory {
	
	/**
	 * Any exception from a command is printed and gives exit status 1, while success exits with 0,
	 * so scripts can test the result.
	 */
	public static void main(String[] args) {
		try {
			// With no arguments there is no command word to read, so usage is shown and the run
			// fails before an instance is built.
			if (args.length == 0) {
				System.err.println("Illegal number of command line arguments!");
				printUsage();
				System.exit(1);
			}
			
			// execute command
			new TicketHistory(args).executeCommand();
			
			// done - exit with success
			System.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Remaining command-line arguments; pullArgument consumes them from the head, so the order of
	 * calls in executeCommand fixes which position feeds which parameter.
	 */
	private List<String> arguments = null;
	
	private TicketHistory(String[] args) {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
		// reject remove.
		this.arguments = new ArrayList<String>(Arrays.asList(args));
	}
	
	public void executeCommand() throws Exception {
		String command = pullArgument();
		if (command.equals("help")) {
			printUsage();
		}
		// RUN sub commands ---------------------------------------------
		// show version details for tickets
		else if (command.equals("tickets")) {
			// Version is optional here: with no further argument pullArgument yields null and
			// every row is listed.
			listTickets(pullArgument());
		}
		// show ticket details for versions
		else if (command.equals("versions")) {
			listVersions(pullArgument("ticket"));
		}
		// assign ticket to version
		else if (command.equals("assign")) {
			assignTicket(pullArgument("ticket"), pullArgument("version"), pullArgument("commit"), pullArgument());
		}
		// unassign ticket from version
		else if (command.equals("unassign")) {
			unassignTicket(pullArgument("ticket"), pullArgument("version"));
		}
		else {
			throw new Exception("Unsupported command: " + command);
		}
	}
	
	/**
	 * Returns null instead of failing when the arguments run out, which lets callers treat
	 * trailing values as optional.
	 */
	private String pullArgument() throws Exception {
		String value = null;
		if (this.arguments.size() > 0) {
			value = this.arguments.remove(0);
		}
		return value;
	}
	
	/**
	 * Variant for required values; name is used only in the error message.
	 */
	private String pullArgument(String name) throws Exception {
		String value = pullArgument();
		if (value == null) {
			throw new Exception("Missing value for argument: " + name);
		}
		return value;
	}
	
	// database connection ----------------------------------------------------
	private static String url = System.getProperty("ant.url", "jdbc:mysql://dbhost.example/ant");
	/**
	 * Connection settings come from the system properties ant.url, ant.uid and ant.pwd, and fall
	 * back to the built-in defaults when a property is unset.
	 */
	private static String uid = System.getProperty("ant.uid", "ant");
	private static String pwd = System.getProperty("ant.pwd", "<password>");
	
	private static void printUsage() {
		System.err.println();
		System.err.println("Usage: TicketHistory command [options ...]");
		System.err.println();
		System.err.println("Where commands are:");
		System.err.println();
		System.err.println("    tickets {version}");
		System.err.println("           version    is the four digit version identification");
		System.err.println("                      (ex. 6.1.0.0)");
		System.err.println();
		System.err.println("    versions {ticket}");
		System.err.println("           ticket     is the ticket number to look up the versions for");
		System.err.println();
		System.err.println("    assign {ticket} {version} {commit} [mode]");
		System.err.println("           ticket     is the ticket number (ex. TSI-1234)");
		System.err.println("           version    is the four digit version identification");
		System.err.println("                      (ex. 6.1.0.0)");
		System.err.println("           commit     commit number of implementation/merge");
		System.err.println("           mode       either 'public' or 'private'");
		System.err.println();
		System.err.println("    unassign {ticket} {version}");
		System.err.println("           ticket     is the ticket number (ex. TSI-1234)");
		System.err.println("           version    is the four digit version identification");
		System.err.println("                      (ex. 6.1.0.0)");
	}

	/**
	 * Each call opens a new connection that the caller owns and must close.
	 */
	public Connection openConnection() throws Exception {
		// establish database connection
		Class.forName("com.mysql.jdbc.Driver");
		Connection con = DriverManager.getConnection(url, uid, pwd);
		// let || concatenate as the statements expect; MariaDB and MySQL read it as OR by default
		Statement stmnt = con.createStatement();
		// Appending to @@sql_mode keeps the session's existing modes instead of replacing them.
		stmnt.execute("set sql_mode = concat(@@sql_mode, ',PIPES_AS_CONCAT')");
		stmnt.close();
		return (con);
	}

	public void listTickets(String version) throws Exception {
		// dissect version, depending on request
		String versionPart = null;
		String buildPart = null;
		if (version != null) {
			String[] segments = version.split("\\.");
			if (segments.length != 4) {
				throw new Exception("Illegal version number -- version number must consist of four components: A.B.C.D");
			}
			versionPart = segments[0] + "." + segments[1];
			buildPart = segments[2] + "." + segments[3];
		}
		// assemble SQL grammar
		String sql = "select ticket, version||'.'||build, commit, assigned_by, assigned_on, publishable from history";
		if (version != null) {
			// The where clause is added only when a version is given, and parameters 1 and 2 are
			// bound below under the same condition, so the placeholder count always matches.
			sql += "  where version=? and build=?";
		}
		sql += " order by ticket";
		// open connection to database server
		Connection con = this.openConnection();
		PreparedStatement stmnt = con.prepareStatement(sql);
		// determine values to be inserted
		if (version != null) {
			stmnt.setString(1, versionPart);
			stmnt.setString(2, buildPart);
		}
		ResultSet result = stmnt.executeQuery();
		while (result.next()) {
			// retrieve individual values
			String ticket = result.getString(1);
			String fullVersion = result.getString(2);
			String commit = result.getString(3);
			String assignedBy = result.getString(4);
			String assignedOn = result.getString(5);
			// publishable is stored as 1 or 0; any value other than 1 prints private, and public
			// rows leave this field empty.
			String publishable = result.getInt(6) == 1 ? "" : "private";
			// nulls
			if (commit == null) {
				commit = "unknown";
			}
			if (assignedBy == null) {
				assignedBy = "unknown";
			}
			if (assignedOn == null) {
				assignedOn = "unknown";
			}
			// output
			System.out.println(ticket + "\t" + fullVersion + "\t" + commit + "\t" + assignedBy + "\t" + assignedOn + "\t" + publishable);
		}
		// close connection
		result.close();
		stmnt.close();
		con.close();
	}

	public void listVersions(String ticketPattern) throws Exception {
		// assemble statement
		String sql = "select ticket, version||'.'||build, publishable, commit, assigned_by, assigned_on from history where ticket like ? order by 2";
		// open connection to database
		Connection con = this.openConnection();
		PreparedStatement stmnt = con.prepareStatement(sql);
		// set ticket pattern
		stmnt.setString(1, ticketPattern);
		ResultSet result = stmnt.executeQuery();
		while (result.next()) {
			// retrieve individual values
			String ticket = result.getString(1);
			String fullVersion = result.getString(2);
			// The select order differs from listTickets, but the printed line uses the same field
			// order.
			String publishable = result.getInt(3) == 1 ? "" : "private";
			String commit = result.getString(4);
			String assignedBy = result.getString(5);
			String assignedOn = result.getString(6);
			// nulls
			if (commit == null) {
				commit = "unknown";
			}
			if (assignedBy == null) {
				assignedBy = "unknown";
			}
			if (assignedOn == null) {
				assignedOn = "unknown";
			}
			// output
			System.out.println(ticket + "\t" + fullVersion + "\t" + commit + "\t" + assignedBy + "\t" + assignedOn + "\t" + publishable);
		}
		result.close();
		stmnt.close();
		con.close();
	}
	
	/**
	 * Checks mode and version before any database work, then deletes any existing row for this
	 * ticket and version and inserts a fresh one. Assigning twice therefore replaces the entry
	 * instead of duplicating it. The delete and the insert run on separate connections.
	 */
	public void assignTicket(String ticket, String version, String commit, String mode) throws Exception {
		// determine visibility
		if (mode == null) {
			// With no mode argument the assignment is public.
			mode = "public";
		}
		if (!mode.equals("public") && !mode.equals("private")) {
			throw new Exception("Invalid mode: " + mode + " -- valid modes are: public | private");
		}
		// validate version specification
		String[] segments = version.split("\\.");
		if (segments.length != 4) {
			throw new Exception("Illegal version number -- version number must consist of four components: A.B.C.D");
		}
		// first unassign ticket from version
		unassignTicket(ticket, version);
		// dissect version
		String versionPart = segments[0] + "." + segments[1];
		String buildPart = segments[2] + "." + segments[3];
		// public maps to 1 and private to 0, the same encoding that listTickets and listVersions
		// read back.
		int publishable = mode.equals("public") ? 1 : 0;
		// assemble SQL grammar
		String sql = "insert into history ( version, build, ticket, commit, publishable, assigned_by, assigned_on ) values ( ?, ?, ?, ?, ?, ?, current_date )";
		// open a connection to the database
		Connection con = openConnection();
		// prepare statement
		PreparedStatement stmnt = con.prepareStatement(sql);
		// set values
		stmnt.setString(1, versionPart);
		stmnt.setString(2, buildPart);
		stmnt.setString(3, ticket);
		stmnt.setString(4, commit);
		stmnt.setInt(5, publishable);
		// assigned_by is the operating-system user running the tool, and assigned_on comes from
		// the database's current_date, not the client clock.
		stmnt.setString(6, currentUser());
		// execute and close
		stmnt.executeUpdate();
		stmnt.close();
		con.close();
	}

	/**
	 * Removes the row that matches ticket, version and build exactly; deleting a pair that does
	 * not exist affects no rows and raises no error. assignTicket also calls this to clear a
	 * previous entry.
	 */
	public void unassignTicket(String ticket, String version) throws Exception {
		// validate version specification
		String[] segments = version.split("\\.");
		if (segments.length != 4) {
			throw new Exception("Illegal version number -- version number must consist of four components: A.B.C.D");
		}
		// dissect version
		String versionPart = segments[0] + "." + segments[1];
		String buildPart = segments[2] + "." + segments[3];
		// assemble SQL Grammar
		String sql = "delete from history where version=? and build=? and ticket=?";
		// open a connection to the database
		Connection con = openConnection();
		// prepare statement
		PreparedStatement stmnt = con.prepareStatement(sql);
		// set values
		stmnt.setString(1, versionPart);
		stmnt.setString(2, buildPart);
		stmnt.setString(3, ticket);
		// execute and close
		stmnt.executeUpdate();
		stmnt.close();
		con.close();
	}
	
	private String currentUser() {
		// Reads the JVM's user.name property, the account the process runs under.
		return(System.getProperty("user.name"));
	}
	
}
