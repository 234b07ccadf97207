/*
 * Supplies JDBC connections to DBAccess, choosing the source from DbConfigData's environment
 * number. Environment 0 uses a c3p0 pool built lazily from the configured driver, URL, credentials
 * and sizes. Environments 1 and 3 use a DataSource looked up once through JNDI, and 2 uses
 * WebLogic's pool driver. The pool and DataSource are cached in static fields, and
 * getConnectionByPool is synchronized, so the lazy setup happens under the class lock. A failure
 * or an environment number above 3 yields a null connection, and callers must close what they
 * receive.
 */
package com.sylarix.common;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.Driver;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 功能：数据库操作相关公用类
 */

public class DbBean {
	private static Logger log = Logger.getLogger(DbBean.class);
	
	/**
	 * Cached after the first JNDI lookup and shared by the Tomcat and WebSphere paths.
	 */
	private static DataSource dataSource = null;
	private static InitialContext ctx;

	/**
	 * Built on the first c3p0 request and reused for every later one.
	 */
	private static ComboPooledDataSource cpds;		
		
	private DbBean() {
	};

	/**
	 * 从连接池获得一个Connection，使用完需要close
	 * @returns Connection
	 */
	 protected synchronized static Connection getConnectionByPool(){				
			try{
				Connection con = null;
				// The environment is read on every call; no branch matches above 3, so con stays
				// null.
				if(DbConfigData.getEnvironment() == 0){
					con = getConnectionFromC3P0();//独立服务器,使用c3p0
				}else if(DbConfigData.getEnvironment() == 1){					
					con = getConnectionFromTomcat();
				}else if(DbConfigData.getEnvironment() == 2){
					con = getConnectionFromWeblogic();
				}else if(DbConfigData.getEnvironment() == 3){
					con = getConnectionFromWebsphere();
				}					
				return con;
			}catch (Exception e) {
				log.error("从连接池获取连接出错", e);
				return null;
			}
		}
	
		/**
		 * 使用c3p0连接池
		 * @return
		 * @throws Exception
		 */
		private static Connection getConnectionFromC3P0() throws Exception{			
			//初始化c3p0连接池
			if(cpds == null){
			    // Setup runs only while cpds is null, inside the synchronized getConnectionByPool.
			    cpds = new ComboPooledDataSource();
			    cpds.setDriverClass(DbConfigData.getDriver());
			    cpds.setJdbcUrl(DbConfigData.getURL());
			    cpds.setUser(DbConfigData.getUser());
			    cpds.setPassword(DbConfigData.getPassword());
			    
				cpds.setMinPoolSize(DbConfigData.getMinimumCapacity());
				cpds.setInitialPoolSize(DbConfigData.getInitialCapacity());
				cpds.setAcquireIncrement(DbConfigData.getCapacityIncrement());
				cpds.setMaxPoolSize(DbConfigData.getMaximumCapacity());
				
			    cpds.setMaxStatements(DbConfigData.getMaxStatements());
			}
			return cpds.getConnection();
		}
		
		/**
		 * 使用Tomcat环境下的连接池
		 * @return
		 * @throws Exception
		 */
		private static Connection getConnectionFromTomcat() throws Exception{
			// Tomcat takes the same JNDI DataSource route as WebSphere.
			return getConnectionFromWebsphere();
		}
		
		/**
		 * 使用weblogic环境下的连接池
		 * @return
		 * @throws Exception
		 */
		private static Connection getConnectionFromWeblogic() throws Exception{
			Driver myDriver = (Driver) Class.forName("weblogic.jdbc.pool.Driver").newInstance();
			// The pool is named by JndiName after the URL prefix, and no connection properties are
			// passed.
			return myDriver.connect("jdbc:weblogic:pool:"+ DbConfigData.getJndiName(), null); 
		}
		
		/**
		 * 使用Websphere环境下的连接池
		 * @return
		 * @throws Exception
		 */
		private static Connection getConnectionFromWebsphere() throws Exception{
			if(dataSource == null){
				ctx =  new InitialContext();
				dataSource = (DataSource)ctx.lookup(DbConfigData.getJndiName());
			}
			return dataSource.getConnection();
		}
				
}
