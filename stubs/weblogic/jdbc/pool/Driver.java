/*
 * Stand-in for WebLogic's pool driver (weblogic.jdbc.pool.Driver), for the tests only: WebLogic
 * can't be had here. jdbc:weblogic:pool:NAME connects to the DataSource bound as NAME in JNDI,
 * where WebLogic binds its pools; any other URL gives null, as a Driver does.
 */
package weblogic.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Driver implements java.sql.Driver {
	private static final String PREFIX = "jdbc:weblogic:pool:";

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		try {
			return ((DataSource) new InitialContext().lookup(url.substring(PREFIX.length()))).getConnection();
		} catch (NamingException e) {
			throw new SQLException(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
