/*
 * Runs SQL against connections obtained from DbBean. Each public method opens one connection,
 * prepares and runs a statement or a single transaction, and turns the result into strings. It
 * then calls close() in a finally block, so every call releases its own connection. Errors are
 * logged and reported as false or null instead of being thrown. The connection, statement and
 * result set live in instance fields shared by all methods, so calls on one instance are expected
 * to run one after another. The paged queries first call getCount, which sets COUNT, and only then
 * run the real query; COUNT and EOF stay on the instance for the caller to read.
 */
package com.sylarix.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * 功能：数据访问类
 */

public class DBAccess {
	/**
	 * Written by getCount from the count(*) wrapper query. It keeps its last value between calls
	 * and is 0 until a paged query has run.
	 */
	public int COUNT = 0; // 查询分页时,总纪录数

	/**
	 * True when the requested page reaches the last row. For example, COUNT 25, pageSize 10 and
	 * pageIndex 3 give 25 > 30 false, so EOF is true. It is only updated when COUNT > 0, so an
	 * empty result leaves the earlier value in place.
	 */
	public boolean EOF = false; // 查询分页时,是否到集合结尾

	private Connection conn = null;

	private ResultSet rs = null;

	private PreparedStatement prepstmt = null;

	private static Logger log = Logger.getLogger(DBAccess.class);

    /**
     * 执行非查询的sql语句
     * 
     * @param sql
     *            sql语句（如果sql中有占位符?,该方法时不可用的）
     * @return 执行成功与否
     */
	public boolean execute(String sql) {
		// An empty list binds no parameters.
		return execute(sql, new ArrayList());
	}

    /**
     * 执行非查询的sql语句
     * 
     * @param sql
     *            sql语句
     * @param co
     *            sql语句中的占位符的值的集合,如果没有占位符,该值为null
     * @return 执行成功与否
     */
	public boolean execute(String sql, IndexMap co) {
		// Copies values by position 0..size-1; a null map gives an empty list.
		List l = new ArrayList();
		for (int i = 0; co != null && i < co.size(); i++) {
			l.add(co.get(i));
		}

		return execute(sql, l);
	}

    /**
     * 执行非查询的sql语句
     * 
     * @param sql
     *            sql语句
     * @param l
     *            sql语句中的占位符的值的集合,如果没有占位符,该值为null
     * @return 执行成功与否
     */
	public boolean execute(String sql, List l) {
		try {
			if (l == null) {
				l = new ArrayList();
			}

			// If the pool returns null, prepareStatement throws a NullPointerException, which the
			// catch logs before returning false.
			conn = DbBean.getConnectionByPool();
			prepstmt = conn.prepareStatement(sql);
            
			String colType;
			for (int i = 0; i < l.size(); i++) {
				// The binding is chosen by runtime class name: Date and Timestamp keep their types
				// and every other value is cast to String. A non-String value such as an Integer
				// therefore throws ClassCastException, and a null element throws at getClass; both
				// make the method return false.
				colType = l.get(i).getClass().getName();
				if ("java.sql.Date".equals(colType)) {
					// JDBC parameter indexes start at 1, hence i + 1.
					prepstmt.setDate(i + 1, (java.sql.Date) l.get(i));
				} else if ("java.sql.Timestamp".equals(colType)) {
					prepstmt.setTimestamp(i + 1, (java.sql.Timestamp) l.get(i));
				} else {
					prepstmt.setString(i + 1, (String) l.get(i));
				}
			}
			// execute() accepts both updates and statements that return rows; its result is not
			// read.
			prepstmt.execute();
			return true;
		} catch (Exception e) {
			log.error("DBAccess执行sql语句时出错，sql=" + sql, e);
			return false;
		} finally {
			close();
		}
	}

    /**
     * 查询分页
     * 
     * @param sql
     *            sql语句
     * @param co
     *            sql语句中的占位符的值的集合,如果没有占位符,该值为null
     * @param pageSize
     *            页面大小
     * @param pageIndex
     *            当前页码
     * @return 主键值的集合,主键之间用逗号隔开,如：col1,col2,col3,col4
     *         注意：该方法需要sql字段中的第一个字段为主键，并且是唯一的。
     */
	public String executeQuery(String sql, IndexMap co, int pageSize,
			int pageIndex) {
		try {
			if (co == null) {
				co = new IndexMap();
			}

			// 得到ResultSet的总行数
			getCount(sql, co, true);

			conn = DbBean.getConnectionByPool();
			// A scrollable result set is needed so that rs.absolute can jump straight to the first
			// row of the page.
			prepstmt = conn.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			StringBuffer result = new StringBuffer();

			// Null or empty values are skipped and j counts only bound placeholders, so the SQL
			// may hold a ? only for non-empty values. For example, values "a", "", "b" bind "a" to
			// 1 and "b" to 2. getCount is called with skipEmpty true so that it binds the same
			// set.
			for (int i = 0, j = 1; i < co.size(); i++) {
				String para = (String) co.get(i);
				if (para == null || para.equals("")) {
					continue;
				} else {
					prepstmt.setString(j, para);
					j++;
				}
			}

			rs = prepstmt.executeQuery();
			int i;
			if (pageSize == 0) {
				// A pageSize of 0 returns the whole result as one page.
				pageSize = COUNT;
			}
			if (COUNT > 0) {
				// The first row of the page is (pageIndex-1)*pageSize+1; pageSize 10 and pageIndex
				// 2 give row 11. That row's first column is taken, then rs.next() appends up to
				// pageSize-1 more, separated by commas.
				rs.absolute((pageIndex - 1) * pageSize + 1);
				result.append(rs.getString(1));
				for (i = 1; rs.next() && i < pageSize; i++) {
					result.append(",");
					result.append(rs.getString(1));
				}
				if (COUNT > pageIndex * pageSize) {
					EOF = false;
				} else {
					EOF = true;
				}
			}
			// With COUNT 0 this is an empty string; null is returned only after an error.
			return result.toString();
		} catch (Exception e) {
			log.error("DBAccess执行sql语句时出错，sql=" + sql, e);
			return null;
		} finally {
			close();
		}
	}
	
	/**
     * 查询多个表字段名，可通过键值把IndexMap转化为HashMap
     * 
     * @param sql
     *            sql语句
     * @param pk
     *            主键值
     * @param hs
     *            字段名的集合
     * @return IndexMap
     */
	public IndexMap init(String sql,String pk,HashSet hs){
		
		try {
			conn = DbBean.getConnectionByPool();
			prepstmt = conn.prepareStatement(sql);
			IndexMap co = new IndexMap();
			// The SQL must hold exactly one placeholder, which receives pk.
			prepstmt.setString(1, pk);
			rs = prepstmt.executeQuery();
			// Only the first row is used; with no row, an empty IndexMap is returned.
			if (rs.next()) {
				String col ;
				for (Iterator it = hs.iterator(); it.hasNext();) {
					col = (String) it.next();
					// The column is looked up by its upper-cased name, while the key is stored as
					// spelled in hs.
					co.put(col,rs.getString(col.toUpperCase()));					
				}
			}
			return co;
			
		} catch (Exception e) {
			log.error("DBAccess执行sql语句时出错，sql=" + sql, e);
			return null;
		} finally {
			close();
		}
	}

    /**
     * 执行批量sql语句
     * 
     * @param sql
     *            sql语句的集合
     * @param l
     *            每条sql语句对应的占位符的值(String[])的集合
     * @return 执行成功与否
     */
	public boolean mulExecuteListSQL(List sql, List l) {
		try {
			conn = DbBean.getConnectionByPool();
			// All statements run in one transaction that commits only after every one has
			// executed.
			conn.setAutoCommit(false);

			int i, j;
			for (i = 0; i < sql.size(); i++) {
				prepstmt = conn.prepareStatement((String) sql.get(i));
				// Element i of l holds the String[] for sql.get(i). If l is shorter, get throws
				// and everything rolls back; extra elements are ignored.
				String[] a = (String[]) l.get(i);
				for (j = 0; j < a.length; j++) {
					prepstmt.setString(j + 1, a[j]);
				}
				prepstmt.execute();
				// Each statement is closed before the next is prepared, because the field holds
				// only one at a time.
				prepstmt.close();
				prepstmt = null;
			}

			conn.commit();
			conn.setAutoCommit(true);
			return true;
		} catch (Exception e) {
			log.error("DBAccess执行批量sql语句时出错", e);
			try {
				// Any failure, including a failed prepare, rolls back the whole list. If conn is
				// null, rollback throws and the second catch logs it; false is returned either
				// way.
				conn.rollback();
				log.error("DBAccess执行批量sql语句时出错，conn回滚成功");
				return false;
			} catch (Exception ex) {
				log.error("DBAccess执行批量sql语句时出错，conn回滚失败", ex);
				return false;
			}
		} finally {
			close();
		}
	}

    /**
     * 使用PreparedStatement的批量执行功能,该方法执行全部成功返回true,如其中有失败,则回滚并返回false <br>
     * 注：返回值中的-2(SUCCESS_NO_INFO)视为执行成功
     * 
     * @param sql
     *            sql语句
     * @param l
     *            每组占位符的值(String[])的集合
     * @return 执行成功与否
     */
	public boolean mulExecute(String sql, List l) {
		try {

			conn = DbBean.getConnectionByPool();
			conn.setAutoCommit(false);
			// One prepared statement is reused for every parameter set, each added as one batch
			// entry.
			prepstmt = conn.prepareStatement(sql);
			for (int i = 0; i < l.size(); i++) {
				String[] a = (String[]) l.get(i);
				for (int j = 0; j < a.length; j++) {
					prepstmt.setString(j + 1, a[j]);
				}
				prepstmt.addBatch();
			}

			// A BatchUpdateException thrown here also reaches the catch and rolls back.
			int[] result = prepstmt.executeBatch();

			for (int i = 0; i < result.length; i++) {
				// SUCCESS_NO_INFO counts as success. Any other negative count, such as
				// EXECUTE_FAILED, rolls back the whole batch.
				if (result[i] < 0 && result[i] != Statement.SUCCESS_NO_INFO) {
					throw new Exception("批量执行失败。");
				}
			}
			conn.commit();
			conn.setAutoCommit(true);
			return true;
		} catch (Exception e) {
			log.error("DBAccess执行sql语句时出错，sql=" + sql, e);
			try {
				conn.rollback();
				log.error("DBAccess使用mulExecute执行批量sql语句时出错，conn回滚成功");
				return false;
			} catch (Exception ex) {
				log.error("DBAccess使用mulExecute执行批量sql语句时出错，conn回滚失败", ex);
				return false;
			}
		} finally {
			close();
		}
	}

    /**
     * 解析sql语句
     * 
     * @param sql
     *            sql语句
     * @param l
     *            sql语句中的占位符的值的集合,如果没有占位符,该值为null
     * @return List（由IndexMap组成）,例如：List(indexMap1,indexMap2,indexMap3)
     *         indexMap的key为查询结果的列名
     */
	public List mulparseSQL(String sql, List l) {
		try {
			if (l == null) {
				l = new ArrayList();
			}

			conn = DbBean.getConnectionByPool();
			prepstmt = conn.prepareStatement(sql);
			List result = new ArrayList();

			for (int i = 0; i < l.size(); i++) {
				// All parameters are bound as strings, so a non-String value throws
				// ClassCastException and the method returns null.
				prepstmt.setString(i + 1, (String) l.get(i));
			}

			rs = prepstmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int length = md.getColumnCount();
			while (rs.next()) {
				IndexMap hm = new IndexMap();
				for (int i = 0; i < length; i++) {
					// Each row becomes one IndexMap keyed by the column names from the metadata,
					// in column order.
					String ColName = md.getColumnName(i + 1);
					hm.put(ColName, rs.getString(ColName));
				}
				result.add(hm);
			}
			// Nulling rs lets close() skip it.
			rs.close();
			rs = null;
			// No rows yields an empty list; null means an error.
			return result;
		} catch (Exception e) {
			log.error("DBAccess执行sql语句时出错，sql=" + sql, e);
			return null;
		} finally {
			close();
		}
	}

    /**
     * 分页查询，返回查询结果的二维数组
     * 
     * @param sql
     *            sql语句
     * @param l
     *            sql语句中的占位符的值的集合,如果没有占位符,该值为null
     * @param pageSize
     *            页面大小（一页的记录数）
     * @param pageIndex
     *            当前页码
     * @return String[][]，行为记录，列为字段
     */
	public String[][] executeQueryAll(String sql, List l, int pageSize,
			int pageIndex) {
		try {
			String result[][] = null;
			if (l == null) {
				l = new ArrayList();
			}
			// getCount takes an IndexMap, so the values are copied in order with keys "0", "1" and
			// so on. skipEmpty is false so that every value is bound, matching the loop below that
			// binds all of l.
			IndexMap co = new IndexMap();
			for (int i = 0; i < l.size(); i++) {
				co.put(i + "", l.get(i));
			}

			// 得到ResultSet的总行数
			getCount(sql, co, false);

			conn = DbBean.getConnectionByPool();
			prepstmt = conn.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

			for (int i = 0; i < l.size(); i++) {
				prepstmt.setString(i + 1, (String) l.get(i));
			}

			rs = prepstmt.executeQuery();

			ResultSetMetaData md = rs.getMetaData();
			int length = md.getColumnCount();

			if (pageSize == 0) {
				pageSize = COUNT;
			}

			// A pageIndex below 1 is treated as page 1; executeQuery does not do this.
			if (pageIndex <= 0) {
				pageIndex = 1;
			}

			if (COUNT > 0) {
				int i, count = 0;
				int rows = 0;
				// The row count of the last page is what remains after the earlier pages. For
				// example, COUNT 25, pageSize 10 and pageIndex 3 give rows 25-20=5. A page past
				// the end, such as 4, gives -5, so the array allocation throws and null is
				// returned.
				if (COUNT > pageIndex * pageSize) {
					EOF = false;
					rows = pageSize;
				} else {
					EOF = true;
					rows = COUNT - (pageIndex - 1) * pageSize;
				}
				result = new String[rows][length];
				rs.absolute((pageIndex - 1) * pageSize + 1);
				// The do-while first copies the row that absolute positioned on, then advances
				// until the page holds pageSize rows or the rows run out.
				do {
					for (i = 0; i < length; i++) {
						result[count][i] = rs.getString(i + 1);
					}
					count++;
				} while (rs.next() && count < pageSize);

			}
			// This stays null when COUNT is 0.
			return result;
		} catch (Exception e) {
			log.error("DBAccess执行sql语句时出错，sql=" + sql, e);
			return null;
		} finally {
			close();
		}
	}

	/**
	 * Wraps the query in select count(*) and stores the count in COUNT, binding parameters by
	 * position. Errors go to the caller, which turns them into its own failure result.
	 */
	private void getCount(String sql, IndexMap co, boolean skipEmpty) throws Exception {
		try {
			String tmpSql = sql.toLowerCase(); // 不区分大小写查找order by

			// Everything from the first "order by" is cut, whatever its case, because ordering
			// does not change a count. An "order by" inside a subquery or a string literal also
			// cuts there.
			int x = tmpSql.indexOf("order by");
			if (x > -1) {
				sql = sql.substring(0, x);
			}

			// The derived table is given an alias, which databases such as MySQL require.
			sql = "select count(*) from (" + sql + ") derivedtbl";

			conn = DbBean.getConnectionByPool();
			prepstmt = conn.prepareStatement(sql);

			// 添加传递的参数
			String str;
			for (int i = 0, j = 1; i < co.size(); i++) {
				str = (String) co.get(i);
				if (skipEmpty && (str == null || "".equals(str))) {
					continue;
				} else {
					prepstmt.setString(j, str);
					j++;
				}
			}

			rs = prepstmt.executeQuery();
			// count(*) always yields exactly one row.
			rs.next();
			COUNT = rs.getInt(1);
		} catch (Exception e) {
			throw e;
		} finally {
			close();
		}
	}

    /**
     * 更新BLOB字段
     * 
     * @param table
     *            表名
     * @param field
     *            字段名
     * @param key
     *            主键名
     * @param keyValue
     *            主键值
     * @param b
     *            更新字段，如果是更新为null，传入null即可
     * @return 执行成功与否
     */
	public boolean updateBLOB(String table, String field, String key,
			String keyValue, byte b[]) {
		try {
			conn = DbBean.getConnectionByPool();
			// Only the bytes and keyValue are bound; the table, field and key names go into the
			// SQL text as given.
			String sql = "UPDATE " + table + " set " + field + "=? where "
					+ key + "=?";
			prepstmt = conn.prepareStatement(sql);
			// Passing null for b sets the column to null.
			prepstmt.setBytes(1, b);
			prepstmt.setString(2, keyValue);
			prepstmt.execute();
		} catch (Exception e) {
			log.error("DBAccess更新BLOB字段时出错", e);
			return false;
		} finally {
			close();
		}
		// Reached only on success, since the catch returns false.
		return true;
	}

    /**
     * 读取BLOB字段
     * 
     * @param table
     *            表名
     * @param field
     *            字段名
     * @param key
     *            主键名
     * @param keyValue
     *            主键值
     * @return BLOB字段的内容，InputStream对象
     */
	public InputStream readBLOB(String table, String field, String key,
			String keyValue) {
		InputStream in = null;
		try {
			conn = DbBean.getConnectionByPool();
			String sql = "SELECT " + field + " from " + table + " where " + key
					+ "=?";
			prepstmt = conn.prepareStatement(sql);
			prepstmt.setString(1, keyValue);
			rs = prepstmt.executeQuery();
			if (rs.next()) {
				Blob bb = (Blob) rs.getObject(field);
				// The bytes are read before close(): a Blob is only valid while its connection is open.
				in = new ByteArrayInputStream(bb.getBytes(1, (int) bb.length()));
			}
			// A key with no matching row also yields null, the same as an error.
			return in;
		} catch (Exception e) {
			log.error("DBAccess读取BLOB字段时出错", e);
			return null;
		} finally {
			close();
		}
	}
	
	
	/**
	 * Closes the result set, the statement and then the connection, each in its own try so that
	 * one failure does not stop the rest. Nulling the fields makes a second call do nothing.
	 */
	private void close() {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			log.error("DBAccess关闭rs时出错", e);
		}
		try {
			if (prepstmt != null) {
				prepstmt.close();
				prepstmt = null;
			}
		} catch (Exception e) {
			log.error("DBAccess关闭prepstmt时出错", e);
		}
		try {
			if (conn != null) {
				if (!conn.getAutoCommit()) { // 关闭连接前恢复自动提交
					try {
						conn.setAutoCommit(true);
					} catch (Exception ex) {
						log.error("DBAccess设置conn为自动提交时出错", ex);
						// If restoring auto-commit fails, pending work is rolled back before
						// retrying.
						conn.rollback();
						conn.setAutoCommit(true);
					}
				}
				conn.close();
				conn = null;			                   
			}
		} catch (Exception e) {
			log.error("DBAccess关闭conn时出错", e);
		}
	}
}
