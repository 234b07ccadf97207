/*
 * Runs DBAccess under two Environment settings, each from a fresh web-application directory
 * holding its own DbConfig.properties and loaded through a child-first loader. Methods are called
 * by reflection because the loaded class differs from the one this test compiles against.
 */
package com.sylarix.common;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * 功能：测试Environment 1(Tomcat的JNDI DataSource，与3共用JNDI查找)和2(WebLogic连接池驱动的替身)。
 * DbConfigData每个类加载器只读一次配置，所以每个Environment有自己的web应用目录和类加载器
 */
public class EnvironmentTest {
	/**
	 * 先从web应用目录加载com.sylarix.common的类和资源，再问父加载器
	 */
	private static class WebAppLoader extends URLClassLoader {
		WebAppLoader(URL classes) {
			// The parent is the test's own loader, so JDBC, JNDI and JUnit classes stay shared.
			super(new URL[] { classes }, EnvironmentTest.class.getClassLoader());
		}

		/**
		 * Package classes are defined here before the parent is asked, giving each loader its own
		 * copies and static state; findLoadedClass stops a second definition of the same class.
		 */
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c == null && name.startsWith("com.sylarix.common.")) {
				c = findClass(name);
			}
			return c != null ? c : super.loadClass(name, resolve);
		}

		public URL getResource(String name) {
			// Only names under the package path are searched here first; any other name takes the
			// usual parent-first path.
			URL u = name.startsWith("com/sylarix/common/") ? findResource(name) : null;
			return u != null ? u : super.getResource(name);
		}
	}

	/**
	 * 在target/envN/WEB-INF/classes下放编译好的类和Environment=N的配置，执行语句和查询
	 */
	private void statementAndQuery(int environment) throws Exception {
		Path classes = Paths.get("target", "env" + environment, "WEB-INF", "classes");
		Path pkg = Files.createDirectories(classes.resolve("com/sylarix/common"));
		try (DirectoryStream<Path> compiled = Files.newDirectoryStream(Paths.get("target/WEB-INF/classes/com/sylarix/common"))) {
			for (Path f : compiled) {
				// REPLACE_EXISTING lets a rerun overwrite the copies from an earlier build.
				Files.copy(f, pkg.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Files.write(classes.resolve("DbConfig.properties"), ("Environment=" + environment + "\nJndiName=jdbc/backend\n").getBytes());
		Object db = new WebAppLoader(classes.toUri().toURL()).loadClass("com.sylarix.common.DBAccess").newInstance();

		String table = "env" + environment;
		Method execute = db.getClass().getMethod("execute", String.class, List.class);
		// A null list runs the statement with no parameters.
		assertEquals(true, execute.invoke(db, "CREATE TABLE " + table + " (id VARCHAR(10))", null));
		assertEquals(true, execute.invoke(db, "INSERT INTO " + table + " VALUES (?)", Arrays.asList("row")));
		Method query = db.getClass().getMethod("mulparseSQL", String.class, List.class);
		// The row prints as the IndexMap's toString, keyed by the upper-case label ID.
		assertEquals("[{ID=row}]", query.invoke(db, "SELECT id FROM " + table, null).toString());
	}

	@Test
	public void tomcatTakesTheJndiDataSource() throws Exception {
		statementAndQuery(1);
	}

	@Test
	public void weblogicTakesThePoolDriver() throws Exception {
		statementAndQuery(2);
	}
}
