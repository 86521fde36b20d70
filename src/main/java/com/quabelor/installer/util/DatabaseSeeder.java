/*
 * Reads seed definition files from the root of the classpath and parses them in order, then
 * optionally creates the database, user and grants over an admin connection. After that it logs in
 * as the application user and runs the parsed statements one phase at a time. Each parser after
 * the first starts from the context object of the one before it, so the seed files form a single
 * chain. Each phase gathers every statement of one query type from all parsers and runs them in a
 * fixed order. The ProgressIndicator is told each step's size up front and is ticked once per unit
 * of work.
 */
package com.quabelor.installer.util;

import static com.quabelor.installer.util.QueryType.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seeds a database with a starter data and creates a database & user if necessary.
 */
public class DatabaseSeeder {
	/**
	 * Each executed command is logged at debug level through this logger, so turning on debug here
	 * traces the whole seed run.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSeeder.class);

	public static final int DEFAULT_WEB_PORT = 8888;

	/**
	 * Default seed resources, parsed in this order. Each one must exist at the classpath root or
	 * parsing fails. Reordering them changes which context each parser inherits.
	 */
	public static final String[] DEFAULT_SEED_NAMES = {
		"base.xml",
		"seed.xml",
		"meta.xml",
		"nonexported.xml",
		"sqlServerDML.xml",
		"sqlServerData.xml",
		"postgresDML.xml",
		"db2DML.xml"
		};

	/**
	 * This is a plain prefix test against the installer version, so both "5.5.2" and "5.50"
	 * trigger the applications domain insert.
	 */
	private static final String PAAS_VERSION_PREFIX = "5.5";
	
	/**
	 * If DBA user is set to null, no database is created, just data is seeded in the database.
	 */
	public void seedDatabase(ProgressIndicator progressIndicator,
	                         boolean webServerSelected,
	                         int webserverPort,
	                         DatabaseType database,
	                         String dbaUrl,
	                         String userUrl,
	                         String dbaUser,
	                         String dbaPass,
	                         String user,
	                         String pass,
                             String installerVersion) throws Exception {
		// Delegates using DEFAULT_SEED_NAMES, so the default seed set is parsed in that array's
		// order.
		seedDatabase(progressIndicator, webServerSelected, webserverPort, database, dbaUrl, userUrl, dbaUser, dbaPass,
		             user, pass, installerVersion, DEFAULT_SEED_NAMES);
	}

	/**
	 * If DBA user is set to null, no database is created, just data is seeded in the database.
	 */
	public void seedDatabase(ProgressIndicator progressIndicator,
	                         boolean webServerSelected,
	                         int webserverPort,
	                         DatabaseType database,
	                         String dbaUrl,
	                         String userUrl,
	                         String dbaUser,
	                         String dbaPass,
	                         String user,
	                         String pass,
                             String installerVersion,
	                         String[] seedNames) throws Exception {
		// The step is sized to one sub-step per seed file, which matches the single
		// subStepStarting call in parse.
		progressIndicator.stepStarting("Parsing database seed", seedNames.length);
		final SeedParser[] parsers = new SeedParser[seedNames.length];
		for (int i = 0, length = seedNames.length; i < length; i++) {
			// Only the first parser gets a fresh context with an empty list and map. Every later
			// parser reuses the previous parser's context object, chaining state through all files
			// in order.
			final SeedParserContext context = (i == 0) ? new SeedParserContext(new ArrayList<>(), new HashMap<>())
			                                           : parsers[i - 1].getContext();
			parsers[i] = this.parse(progressIndicator, database, seedNames[i], context);
		}
		// Creation runs only when a DBA user is given and the DBA URL is non-empty. Every file is
		// parsed before this point, so a missing seed file fails before anything is created.
		if (dbaUser != null && !dbaUrl.isEmpty()) {
			createDatabase(progressIndicator, database, dbaUrl, dbaUser, dbaPass, user, pass);
		}
		seedDatabase(progressIndicator, database, parsers, webServerSelected, webserverPort, userUrl, user, pass, installerVersion);
	}

	private SeedParser parse(ProgressIndicator progressIndicator, DatabaseType database, String name, SeedParserContext context) throws IOException, JDOMException {
		// The leading slash makes the name resolve from the classpath root instead of this class's
		// package.
		InputStream seedStream = getClass().getResourceAsStream("/" + name);
		
		// A missing resource is reported as an unchecked exception that names the file.
		if(seedStream == null) {
			throw new RuntimeException("Cannot locate database seed file " + name);
		}

		// No charset is given, so the seed text is decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(seedStream));
		try {
			progressIndicator.subStepStarting("");
			// The reader is closed as soon as the constructor returns, so the SeedParser must
			// consume all of its input during construction.
			return new SeedParser(reader, database, context);
		} finally {
			reader.close();
		}
	}

	private void createDatabase(ProgressIndicator progressIndicator, DatabaseType database, String url, String dbaUser, String dbaPass, String user, String pass) throws SQLException {
		// The two sub-steps cover the admin login. The next step's three sub-steps match the three
		// ticks in the inner createDatabase.
		progressIndicator.stepStarting("Logging in as admin", 2);
		progressIndicator.subStepStarting("");
		Connection dbaConn = database.getConnection(url, dbaUser, dbaPass);
		progressIndicator.subStepStarting("");
		try {
			progressIndicator.stepStarting("Creating the database", 3);
			createDatabase(dbaConn, database, progressIndicator, user, pass);
		} finally {
			// The admin connection is closed whether creation succeeds or throws.
			dbaConn.close();
		}
	}

	private void seedDatabase(ProgressIndicator progressIndicator, DatabaseType database, final SeedParser[] parsers, boolean installingWebserver, int webserverPort, String url, String user, String pass, String installerVersion) throws SQLException, IOException {
		progressIndicator.stepStarting("Logging in as the new user", 1);
		progressIndicator.subStepStarting("");
		// This logs in with the user URL and the user credentials, which the creation step above
		// is expected to have set up.
		Connection userConn = database.getConnection(url, user, pass);
		try {
			// Phase order: sequences, then tables and views, then base data. Primary, unique,
			// foreign and check constraints and indices come after the data, then types,
			// functions, procedures and triggers. Dialects without sequences, views, types,
			// functions or procedures skip those phases.
			if (database.sequencesSupported()) {
				execute(CREATE_SEQUENCE, "Creating sequences", parsers, userConn, progressIndicator);
			}
            execute(CREATE_TABLE, "Creating tables", parsers, userConn, progressIndicator);
			if (database.viewsSupported()) {
				execute(CREATE_VIEW, "Creating views", parsers, userConn, progressIndicator);
			}
			execute(INSERT, "Inserting base data", parsers, userConn, progressIndicator);
			execute(CREATE_PK, "Setting primary key constraints", parsers, userConn, progressIndicator);
			execute(CREATE_UK, "Creating unique key constraints", parsers, userConn, progressIndicator);
			execute(CREATE_FK, "Setting foreign key constraints", parsers, userConn, progressIndicator);
			execute(CREATE_CK, "Creating check constraints", parsers, userConn, progressIndicator);
			execute(CREATE_INDEX, "Creating indices", parsers, userConn, progressIndicator);

			if ( database.typesSupported() ) {
				// The type body phase runs after the type phase and only under the same capability
				// check.
				execute(CREATE_TYPE, "Adding Types", parsers, userConn, progressIndicator);
				execute(CREATE_TYPE_BODY, "Adding Type Body", parsers, userConn, progressIndicator);
			}
			if ( database.functionsSupported() ) {
				execute(CREATE_FUNCTION, "Adding Functions", parsers, userConn, progressIndicator);
			}
			if ( database.storedProceduresSupported() ) {
				execute(CREATE_STORED_PROCEDURE, "Adding stored procedures", parsers, userConn, progressIndicator);
			}
			// Triggers are created last, after the base data is in, so they do not fire for the
			// seed inserts.
			execute(CREATE_TRIGGER, "Adding triggers", parsers, userConn, progressIndicator);

            // This step declares one sub-step, which is ticked only after both configuration
            // inserts have finished.
            progressIndicator.stepStarting("Configuring the system", 1);
			addWebServerUrl(userConn, webserverPort, installingWebserver, database);

            // A null installer version skips the applications domain insert.
            if ((null != installerVersion) && installerVersion.startsWith(PAAS_VERSION_PREFIX)) {
                // The flag is passed as true here, so the check inside addApplicationDomain always
                // passes on this path.
                addApplicationDomain(database, userConn, true);
            }
			progressIndicator.subStepStarting("");
		} finally {
			userConn.close();
		}
	}

	private void addWebServerUrl(Connection userConn, int webserverPort, boolean installingWebserver, DatabaseType database) throws SQLException, SocketException {
		// Nothing is written unless a web server is being installed.
		if(installingWebserver) {
			Statement countSt = userConn.createStatement();
			ResultSet rs = countSt.executeQuery("select count(*) from GLB_CONST where name = 'WEBSERVERURL'");
			rs.next();
			int count = rs.getInt(1);
			countSt.close();
			// If a WEBSERVERURL row already exists, it is left as is, so a rerun does not add a
			// second one.
			if(count == 0) {
				// Dialect hook statements wrap the insert, because the row is written with an
				// explicit id. The base DatabaseType returns none.
				for(String statement : database.getPreInsertStatements("GLB_CONST")) {
					Statement st = userConn.createStatement();
					st.execute(statement);
					st.close();
				}
				// The row's id is fixed at 10.
				final PreparedStatement st = userConn.prepareStatement("insert into GLB_CONST (glb_const_id, name, value) values (10, 'WEBSERVERURL', ?)");
				String webServerUrl = "http://" + NetAddressFinder.getHostName() + ":" + webserverPort;
				st.setString(1, webServerUrl);
				st.execute();
				st.close();
				for(String statement : database.getPostInsertStatements("GLB_CONST")) {
					Statement postSt = userConn.createStatement();
					postSt.execute(statement);
					postSt.close();
				}
			}
		}
	}

    private void addApplicationDomain(DatabaseType database, Connection userConn, boolean isPaaSInstaller) throws SQLException {
        if (isPaaSInstaller) {
            final Statement lookup = userConn.createStatement();
            // Checks whether the 'applications' domain already exists for org 2. If it does,
            // nothing is inserted.
            final ResultSet rs = lookup.executeQuery("select * from ev_dmn where name = 'applications' and org_id = 2");
            if (!rs.next()) {
                final Statement statement = userConn.createStatement();
                try {
                    // A null sequence expression means the table uses an identity column. In that
                    // case the id column and its value are both left out of the inserts.
                    final String nextDmnSeq = database.getNextSequenceValue("EV_DMN_SEQ");
                    final boolean usesIdentity = nextDmnSeq == null;
                    String idColumn = usesIdentity ? "": "EV_DMN_ID, ";
                    String idValue = usesIdentity ? "" : nextDmnSeq + ", ";
                    // The org 2 row is inserted first with deleted_id -1, because the next insert
                    // copies from exactly that row.
                    String addToTemplate = "insert into EV_DMN (" + idColumn + "org_id, deleted_id, descrion, is_default, is_externally_owned, is_std, name) values (" + idValue + "2, -1, 'Internally used domain for Relevance Engines', 'N', 'N', 'N', 'applications')";
                    execute(addToTemplate, statement);
                    // This copies the org 2 'applications' row into org 1 with an insert-select,
                    // keeping every other column and taking a new id from the same sequence
                    // expression when one is used.
                    String addToDefault = "INSERT INTO EV_DMN (" + idColumn + "ORG_ID, DELETED_ID, DESCRION, IS_DEFAULT, IS_EXTERNALLY_OWNED, IS_STD, NAME) " +
                            "  SELECT " + idValue + "1, DELETED_ID, DESCRION, IS_DEFAULT, IS_EXTERNALLY_OWNED, IS_STD, NAME " +
                            "  FROM EV_DMN WHERE NAME = 'applications' and ORG_ID = 2 and DELETED_ID = -1";
                    execute(addToDefault, statement);
                    // Dialect post-insert hooks for EV_DMN run once, after both rows are written.
                    for (String stmtStr : database.getPostInsertStatements("EV_DMN")) {
                        final Statement st = userConn.createStatement();
                        st.execute(stmtStr);
                        st.close();
                    }
                } catch (SQLException e) {
                    // A failure is logged and then rethrown unchecked with the SQLException as its
                    // cause.
                    LOGGER.error("Could not add applications domain to template and default companies",e);
                    throw new RuntimeException("Could not add applications domain to template and default companies",e);
                } finally {
                    statement.close();
                }
            }
            lookup.close();
        }
    }

    private void createDatabase(Connection dbaConn, DatabaseType dbType, ProgressIndicator progressIndicator, String user, String pass) throws SQLException {
		Statement statement = dbaConn.createStatement();
		try {
			progressIndicator.subStepStarting("");
			// Runs three sub-steps in order: the database, then the user, then the grants.
			execute(dbType.getCreateDatabaseStatement(user), statement);
			progressIndicator.subStepStarting("");
			String createUserStatement = dbType.getCreateUserStatement(user, pass);
			// A dialect that returns null for the user statement skips user creation.
			if(createUserStatement != null) {
				execute(createUserStatement, statement);
			}
			progressIndicator.subStepStarting("");
			// The user name is passed as both the grantee and the schema.
			for(String grantStatement : dbType.getGrantStatements(user, user)) {
				execute(grantStatement, statement);
			}
		} finally {
			statement.close();
		}
	}

	private void execute(QueryType type, String title, SeedParser[] parsers, Connection conn, ProgressIndicator progressIndicator) throws SQLException {
		// Statements of one type are collected from all parsers in seed-file order. The 100000
		// only sets the initial capacity of the list.
		final List<ExecutableStatement> statements = new ArrayList<ExecutableStatement>(100000);
		for(SeedParser parser : parsers) {
			statements.addAll(parser.collectStatementsByType(type));
		}
		// The step is sized to the number of collected statements, one tick each.
		progressIndicator.stepStarting(title, statements.size());
		execute(conn, statements, progressIndicator);
	}

	private void execute(Connection conn, List<ExecutableStatement> statements, ProgressIndicator progressIndicator) throws SQLException {
		// Each statement is ticked after it runs. An exception stops the loop, so later statements
		// in the phase are not executed.
		for(ExecutableStatement statement : statements) {
			execute(conn, statement);
			progressIndicator.subStepStarting("");
		}
	}

	private void execute(Connection conn, ExecutableStatement statement) throws SQLException {
		String command = statement.getCommand();
		// Commands without parameters run as plain statements. Others are prepared, and each
		// parameter is bound as a string at its 1-based position, for example two values go to
		// positions 1 and 2.
		if(statement.getBlobParameters().isEmpty()) {
			Statement st = conn.createStatement();
			try {
				execute(command, st);
			} catch (SQLException e) {
				// Failures are rethrown as unchecked exceptions that carry the failing command
				// text, so they escape even though the method declares SQLException.
				throw new RuntimeException("Could not run [" + command + "]", e);
			} finally {
				st.close();
			}
		} else {
			PreparedStatement st = conn.prepareStatement(command);
			try {
				final List<String> blobParameters = statement.getBlobParameters();
				for (int i = 0, length = blobParameters.size(); i < length; i++) {
					String blobParameter = blobParameters.get(i);
					st.setString(i + 1, blobParameter);
				}
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Executing: " + command);
				}
				st.execute();
			} catch (SQLException e) {
				throw new RuntimeException("Could not run [" + command + "]", e);
			} finally {
				st.close();
			}
		}
	}

	private void execute(String command, Statement st) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing: " + command);
		}
		// Both plain paths reach the database through this call, so each command is logged before
		// it runs.
		st.execute(command);
	}
}
