/*
 * Shows DBAccess from the caller's side: creates the book table, inserts four rows whose IndexMap
 * values fill the markers in insertion order, prints page one with the COUNT and EOF fields the
 * paged query leaves set, then reads record b3 by key.
 */
import com.sylarix.common.DBAccess;
import com.sylarix.common.IndexMap;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 功能：示例，调用方如何使用DBAccess：建表、带参数插入、分页查询和按主键读取一条记录
 */
public class Example {
	public static void main(String[] args) {
		DBAccess db = new DBAccess();
		db.execute("CREATE TABLE IF NOT EXISTS book (id VARCHAR(10) PRIMARY KEY, title VARCHAR(50))");
		String[] titles = {"Dream of the Red Chamber", "Journey to the West", "Water Margin", "Romance of the Three Kingdoms"};
		for (int i = 0; i < titles.length; i++) {
			IndexMap row = new IndexMap();
			row.put("id", "b" + (i + 1));
			row.put("title", titles[i]);
			db.execute("INSERT INTO book (id, title) VALUES (?, ?)", row);
		}

		// Page size 2, page 1: the ids sort b1 to b4, so b1 and b2 print.
		String[][] page = db.executeQueryAll("SELECT id, title FROM book ORDER BY id", null, 2, 1);
		System.out.println("Page 1 of " + db.COUNT + " books (last page: " + db.EOF + "):");
		for (String[] book : page) {
			System.out.println("  " + Arrays.toString(book));
		}

		IndexMap book = db.init("SELECT id, title FROM book WHERE id = ?", "b3", new HashSet<>(Arrays.asList("id", "title")));
		System.out.println("Record b3: " + book.get("id") + " " + book.get("title"));
	}
}
