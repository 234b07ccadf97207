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

/**
 * 功能：WebLogic连接池驱动的替身(stand-in)，只用于测试，WebLogic在此无法获得。
 * jdbc:weblogic:pool:NAME 返回JNDI中绑定为NAME的DataSource的连接(WebLogic把连接池绑定在JNDI中)，
 * 其他URL返回null
 */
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
