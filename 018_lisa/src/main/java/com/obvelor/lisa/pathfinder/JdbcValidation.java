/*
 * Turns a captured INSERT, UPDATE or DELETE statement into a SELECT that can later check the
 * statement's effect on its table. createSqlQuery parses the source SQL and hands the statement to
 * a builder for its type. Each builder wraps clauses in a Parenthesis and passes them to
 * getExpressionValue, which rewrites the parse tree in place. That walk swaps the literals it
 * visits for ids from getValueId and records id-to-original text in the value map. It also prunes
 * conditions that cannot be reproduced, such as driver-specific clock or sequence values and
 * columns the UPDATE itself writes. The builders then print the surviving tree, format string
 * comparisons per driver through generateCondition, and store the result with setValidtionSql.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.pathfinder.builders.JdbcFrameInfo;
import com.obvelor.lisa.pathfinder.exception.ErrorCode;
import com.obvelor.lisa.pathfinder.exception.PathfinderException;
import com.obvelor.lisa.remote.utils.Log;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.update.Update;

public class JdbcValidation {
	
	/**
	 * Shared by all calls; this one parser manager parses every source statement.
	 */
	public static CCJSqlParserManager parserManager = new CCJSqlParserManager();
	/**
	 * These driver class names are compared with getDriverClass() to choose vendor-specific
	 * pruning in getExpressionValue and vendor-specific date formatting in generateCondition.
	 */
	public static final String SQLServerDriverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String DerbyDriverClass = "org.apache.derby.jdbc.ClientDriver";
	public static final String DB2DriverClass = "com.ibm.db2.jcc.DB2Driver";
	public static final String OracleDriverClass = "oracle.jdbc.driver.OracleDriver";
	
	private static final Log log = Log.getLogger(JdbcValidation.class.getName());
	
	//create validation query
	public static void createSqlQuery(JdbcFrameInfo jdbcFrameInfo)  {
		// Only UPDATE, INSERT and DELETE are handled; any other parsed statement leaves
		// jdbcFrameInfo untouched. A parse failure is only logged, so the validation SQL stays
		// unset and supportSql is not changed. A PathfinderException thrown by a builder marks the
		// statement as unsupported.
		Statement statement = null;
		
		try {
			statement = parserManager.parse(new StringReader(jdbcFrameInfo.getSourceSql()));
		} catch (JSQLParserException e) {
			log.error("Parse sql failed : "+ jdbcFrameInfo.getSourceSql() );
			return;
		}
		try {
			if (statement instanceof Update) {
				Update update = (Update)statement;
				createUpdateQuery( update, jdbcFrameInfo);
			} else if (statement instanceof Insert) {
				Insert insert = (Insert)statement;
				createInsertQuery(insert, jdbcFrameInfo);
			} else if (statement instanceof Delete){
				Delete delete = (Delete)statement;
				createDeleteQuery(delete, jdbcFrameInfo);
			} 
		} catch (PathfinderException e) {
			jdbcFrameInfo.setSupportSql(false);
			log.error( e.getMessage() );
		}
	}
	
	/**
	 * Builds SELECT * FROM <table> [WHERE <rewritten condition>]. The WHERE clause is wrapped in a
	 * Parenthesis so getExpressionValue has a parent to splice into when an AND/OR side is pruned.
	 * Example under the Oracle driver: for WHERE x = 5 AND ts = sysdate, when ts itself is kept,
	 * sysdate prunes the right side. The wrapper then holds only x = <id>.
	 */
	public static void createDeleteQuery(Delete delete, JdbcFrameInfo jdbcFrameInfo) throws PathfinderException  {
		jdbcFrameInfo.setTableName(delete.getTable().getName());
		jdbcFrameInfo.setSqlType("DELETE");
		StringBuffer validationSql = new StringBuffer("SELECT * FROM ");
		validationSql.append(jdbcFrameInfo.getTableName());
		if (delete.getWhere() != null) {
			Parenthesis whereExpress = new Parenthesis();
			whereExpress.setExpression(delete.getWhere());
			Expression where = getExpressionValue(delete.getWhere(), jdbcFrameInfo, whereExpress);
			// If the whole condition is pruned, no WHERE is written, so the check covers the
			// entire table.
			if (where != null ) {
				validationSql.append(" WHERE ");
				// The wrapper's inner expression is printed rather than delete.getWhere(), because
				// pruning may have replaced the top node.
				validationSql.append(whereExpress.getExpression().toString());
			}
		}
		jdbcFrameInfo.setValidtionSql(validationSql.toString());
	}

	/**
	 * Two INSERT forms are supported. A VALUES list becomes equality tests on each inserted
	 * column, and INSERT ... SELECT becomes an EXISTS over the source table that matches each
	 * target column to the selected one; anything else throws. Without a column list, columns are
	 * named by placeholders {{<table>_column<i>}} kept in getInsertColumnParameters.
	 */
	public static void createInsertQuery(Insert insert, JdbcFrameInfo jdbcFrameInfo) throws PathfinderException {
		List<Column> columns = insert.getColumns();
		ItemsList items = insert.getItemsList();
		Select select = insert.getSelect();
		jdbcFrameInfo.setTableName(insert.getTable().getName());
		jdbcFrameInfo.setSqlType("INSERT");
		StringBuffer validationSql = new StringBuffer("SELECT * FROM ");
		validationSql.append(jdbcFrameInfo.getTableName());
		// " WHERE " is added up front and cut off again below if no condition follows it.
		validationSql.append(" WHERE ");
		
		if (items instanceof ExpressionList) {
			ExpressionList express = (ExpressionList) items;
			
			for (int i = 0; i < express.getExpressions().size(); i++) {
				// The placeholder is read back by index i, so this relies on the parameter list
				// being empty on entry.
				if (columns == null) {
					jdbcFrameInfo.getInsertColumnParameters().add(insert.getTable().getName() + "_column" + i);
				}
				Parenthesis valueExpress = new Parenthesis();
				valueExpress.setExpression(express.getExpressions().get(i));
				// Each value is wrapped so a pruned AND/OR inside it can be spliced out. A null
				// result means the value depends on something that cannot be reproduced, and that
				// column is left out of the check.
				Expression value = getExpressionValue(express.getExpressions().get(i), jdbcFrameInfo, valueExpress);
				if (value != null) {
					String columnName ="";
					if (columns == null) {
						columnName = "{{" + jdbcFrameInfo.getInsertColumnParameters().get(i) + "}}";
					} else {
						columnName = columns.get(i).getColumnName();
					}
					// Columns whose name contains "password" and literal NULL values add no
					// condition.
					if (!excludedColumn(columnName) && !(valueExpress.getExpression() instanceof NullValue)) {
						// After the walk the StringValue holds its id, not the text, so
						// generateCondition receives the id and looks up the original. Example for
						// a driver other than Oracle or SQL Server: INSERT INTO T VALUES (5, 'x'),
						// with ids 1 then 2, gives SELECT * FROM T WHERE {{T_column0}} = 1 AND
						// {{T_column1}} = '2'.
						if ( valueExpress.getExpression() instanceof  StringValue ) {
							String valueKey = ((StringValue)valueExpress.getExpression()).getValue();
							validationSql.append(generateCondition(columnName, valueKey, jdbcFrameInfo));
						} else {
							String realValue = valueExpress.getExpression().toString();
							validationSql.append(columnName);
							validationSql.append(" = ");
							validationSql.append(realValue);
						}
						validationSql.append(" AND ");
					}
				}
			}
			
			String sql = validationSql.toString();
			// Trims the last " AND ", or, when no value produced a condition, the bare " WHERE ",
			// which leaves SELECT * FROM <table>.
			if (sql.endsWith(" AND ")) {
				sql = sql.substring(0, sql.length() - " AND ".length());
			} else {
				sql = sql.substring(0, sql.length() - " WHERE ".length());
			}
			jdbcFrameInfo.setValidtionSql(sql);
		} else if (select != null) {
			// Resulting shape: SELECT * FROM T WHERE EXISTS (SELECT * FROM S WHERE [(cond) AND
			// ](T.a = S.x AND ...)). The "))" appended at the end closes it.
			validationSql.append("EXISTS (SELECT * FROM ");
			SelectBody selectbody = select.getSelectBody();
			if (selectbody instanceof PlainSelect) {
				// The FROM item's printed form is also reused below as the qualifier of every
				// selected column.
				validationSql.append(((PlainSelect) selectbody).getFromItem());
				validationSql.append(" WHERE ");
				
				Expression condition = null;
				Expression where = ((PlainSelect) selectbody).getWhere();
				if (where != null ) {
					Parenthesis whereExpress = new Parenthesis();
					whereExpress.setExpression(where);
					// The source SELECT's WHERE is rewritten in place like any other condition, so
					// its literals also become ids.
					Expression whereEpr = getExpressionValue(where, jdbcFrameInfo, whereExpress);
					if (whereEpr != null) {
						condition = whereExpress;
					}
				}
				if (condition != null) {
					// condition is the Parenthesis wrapper, so it prints with its own parentheses.
					validationSql.append(condition.toString());
					validationSql.append(" AND (");
				} else {
					validationSql.append(" (");
				}
				
				List<SelectItem> selectItems = ((PlainSelect) selectbody).getSelectItems();
				// A column list whose length differs from the select list is rejected, unless the
				// select list starts with *, in which case AllColumns expands to the listed
				// columns.
				if (columns != null && selectItems.size() > 0 && columns.size() != selectItems.size() && !selectItems.get(0).toString().equals("*") )
					throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unsupport insert " + jdbcFrameInfo.getSourceSql());
				for (int i = 0; i < selectItems.size(); i++) {
					if (selectItems.get(i) instanceof SelectExpressionItem ){
						validationSql.append(jdbcFrameInfo.getTableName());
						validationSql.append(".");
						// Placeholders are added here as items are visited, again assuming an
						// empty parameter list on entry.
						if (columns == null) {
							jdbcFrameInfo.getInsertColumnParameters().add(insert.getTable().getName() + "_column" + i);
							validationSql.append("{{");
							validationSql.append(jdbcFrameInfo.getInsertColumnParameters().get(i));
							validationSql.append("}} = ");
						} else {
							validationSql.append(columns.get(i).getColumnName());
							validationSql.append(" = ");
						}
						SelectExpressionItem selectColumn = (SelectExpressionItem) selectItems.get(i);
						validationSql.append(((PlainSelect) selectbody).getFromItem());
						validationSql.append(".");
						// The select item's text is used verbatim; for example, INSERT INTO T (a)
						// SELECT x FROM S yields T.a = S.x.
						validationSql.append(selectColumn.toString());
						validationSql.append(" AND ");
					} else if (selectItems.get(i) instanceof AllColumns) {
						// SELECT * can be matched column by column only when the INSERT names its
						// columns; the same name is then used on both sides.
						if (columns == null){
							throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unsupport insert " + jdbcFrameInfo.getSourceSql());
						}
						for (int j = 0; j < columns.size(); j++ ){
							validationSql.append(jdbcFrameInfo.getTableName());
							validationSql.append(".");
							validationSql.append(columns.get(j).getColumnName());
							validationSql.append(" = ");
							validationSql.append(((PlainSelect) selectbody).getFromItem());
							validationSql.append(".");
							validationSql.append(columns.get(j).getColumnName());
							validationSql.append(" AND ");
						}
					} else {
						throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unsupport insert " + jdbcFrameInfo.getSourceSql());
					}
				}
				String sql = validationSql.toString();
				
				// No trailing " AND " means no select item produced a condition, which is treated
				// as unsupported.
				if (sql.endsWith(" AND ")) {
					sql = sql.substring(0, sql.length() - " AND ".length());
				} else {
					throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unsupport insert " + jdbcFrameInfo.getSourceSql());
				}
				
				// Closes the inner "(" of the column conditions and the EXISTS parenthesis.
				jdbcFrameInfo.setValidtionSql(sql + "))");
			} else {
				throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unsupport insert " + jdbcFrameInfo.getSourceSql());
			}
		} else {
			throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unsupport insert " + jdbcFrameInfo.getSourceSql());
		}
	}
	
	/**
	 * Builds SELECT * FROM <table> WHERE (<col = new value> AND ...) AND (<kept where>), which
	 * matches rows that already carry the new values. Only the first table of the UPDATE is used.
	 */
	public static void createUpdateQuery(Update update, JdbcFrameInfo jdbcFrameInfo) throws PathfinderException {
		jdbcFrameInfo.setTableName(update.getTables().get(0).getName());
		jdbcFrameInfo.setSqlType("UPDATE");
		// Set before any rewriting so that isConflict prunes conditions reading a column this
		// UPDATE writes, since after the update that column holds the new value.
		jdbcFrameInfo.setCheckConflict(true);
		// Update columns are recorded before the values are walked because isConflict reads this
		// list.
		for (Iterator iter = update.getColumns().iterator(); iter.hasNext();){
			Column col = (Column) iter.next();
			jdbcFrameInfo.getUpdateColumn().add(col.getColumnName());
		}
		for (Iterator iter = update.getExpressions().iterator(); iter.hasNext();) {
			Expression value = (Expression) iter.next();
			
			Parenthesis valueExpress = new Parenthesis();
			valueExpress.setExpression(value);
			
			// A value that reads an updated column, such as b + 1 in SET b = b + 1, is pruned and
			// stored as null so that column is skipped later. Storing null keeps list positions
			// aligned with getUpdateColumn.
			Expression realValue = getExpressionValue(value, jdbcFrameInfo, valueExpress);
			if (realValue == null) {
				jdbcFrameInfo.getUpdateSetValue().add(null);
			} else {
				jdbcFrameInfo.getUpdateSetValue().add(valueExpress.getExpression().toString());
			}
		}
		
		if (update.getWhere() != null) {
			Parenthesis condition = new Parenthesis();
			condition.setExpression(update.getWhere());
			Expression where = getExpressionValue(update.getWhere(), jdbcFrameInfo, condition);
			// The surviving condition replaces the statement's WHERE as a Parenthesis, so it
			// prints wrapped; a fully pruned WHERE is removed.
			if (where != null) {
				update.setWhere(condition);
			} else {
				update.setWhere(null);
			}
		}
		StringBuffer validationSql = new StringBuffer("SELECT * FROM ");
		validationSql.append(jdbcFrameInfo.getTableName());
		// Conditions are built only when every column has a value entry; otherwise the query stays
		// SELECT * FROM <table> with no WHERE.
		if (jdbcFrameInfo.getUpdateColumn().size() != 0 && jdbcFrameInfo.getUpdateColumn().size() == jdbcFrameInfo.getUpdateSetValue().size()) {
			validationSql.append(" WHERE (");
			for (int i = 0; i < jdbcFrameInfo.getUpdateColumn().size(); i++ ) {
				// The original SET expression is tested for its type, and after the walk a
				// StringValue holds its id. Example with ids 1 then 2 and a generic driver: UPDATE
				// T SET a = 'v', b = b + 1 WHERE id = 3 ends as SELECT * FROM T WHERE (a = '1')
				// AND (id = 2).
				if (!excludedColumn(jdbcFrameInfo.getUpdateColumn().get(i)) && jdbcFrameInfo.getUpdateSetValue().get(i) != null) {
					if ( update.getExpressions().get(i) instanceof  NullValue ) {
						validationSql.append(jdbcFrameInfo.getUpdateColumn().get(i));
						validationSql.append(" IS NULL");
					} else if ( update.getExpressions().get(i) instanceof  StringValue ) {
						String valueKey = ((StringValue)update.getExpressions().get(i)).getValue();
						validationSql.append(generateCondition(jdbcFrameInfo.getUpdateColumn().get(i), valueKey, jdbcFrameInfo));
					} else {
						validationSql.append(jdbcFrameInfo.getUpdateColumn().get(i));
						validationSql.append(" = ");
						validationSql.append(jdbcFrameInfo.getUpdateSetValue().get(i));
					}
					validationSql.append(" AND ");
				}
			}
			String sql = validationSql.toString();
			// At least one column condition was written, so the group is closed and the kept WHERE
			// is ANDed onto it.
			if (sql.endsWith(" AND ")) {
				sql = sql.substring(0, sql.length() - " AND ".length());
				validationSql.delete(0, validationSql.length());
				validationSql.append(sql);
				validationSql.append(")");
				if (update.getWhere() != null) {
					validationSql.append(" AND ");
					validationSql.append(update.getWhere());
				}
			} else {
				
				// No column condition survived: the "(" is dropped and the kept WHERE is used
				// alone, or " WHERE (" is dropped when there is no WHERE.
				if (update.getWhere() != null) {
					sql = sql.substring(0, sql.length() - "(".length());
					validationSql.delete(0, validationSql.length());
					validationSql.append(sql);
					validationSql.append(update.getWhere());
				} else {
					sql = sql.substring(0, sql.length() - " WHERE (".length());
					validationSql.delete(0, validationSql.length());
					validationSql.append(sql);
				}
			}
		}
		jdbcFrameInfo.setValidtionSql(validationSql.toString());
	}
	
	/**
	 * Walks an expression tree depth first, rewriting it in place. Returns the possibly replaced
	 * expression, or null when the subtree must be pruned. parent is the node that holds express;
	 * when an AND/OR loses one side, the other side is spliced into parent, which must be an
	 * AND/OR or a Parenthesis, else the walk throws. Node types not listed below also throw.
	 */
	@SuppressWarnings("unchecked")
	private static Expression getExpressionValue(Expression express, JdbcFrameInfo jdbcFrameInfo, Expression parent) throws PathfinderException {
		if ( express instanceof AndExpression || express instanceof OrExpression ) {
			   BinaryExpression binaryExpress = (BinaryExpression) express;
			   Expression left = getExpressionValue(binaryExpress.getLeftExpression(), jdbcFrameInfo, binaryExpress);
			   Expression right = getExpressionValue(binaryExpress.getRightExpression(), jdbcFrameInfo, binaryExpress);
			   // If one side was pruned, the AND/OR is replaced by the survivor. If both sides
			   // were pruned, or there is no parent to splice into, the whole node is pruned. When
			   // both sides survive, the node falls through and is returned unchanged.
			   if (left == null || right == null) {
				   if (left == null && right == null)
					   return null;
				   if (parent == null)
					   return null;
				   Expression child = null;
				   if (left == null) {
					   child = right;
				   } else {
					   child = left;
				   }
				   // A Parenthesis parent takes the survivor directly, unwrapping a survivor that
				   // is itself parenthesized so no double parentheses appear.
				   if (!(parent instanceof AndExpression) && !(parent instanceof OrExpression)) {
					   if (parent instanceof Parenthesis) {
						   if (child instanceof Parenthesis) {
							   ((Parenthesis)parent).setExpression(((Parenthesis)child).getExpression());
							   return ((Parenthesis)child).getExpression();
						   }
						   ((Parenthesis)parent).setExpression(child);
						   return child;
					   }
					   throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unexpected remove " + parent.getClass() + jdbcFrameInfo.getSourceSql() );
				   }
				   // The node is found among the parent's operands by identity, so the survivor
				   // replaces exactly this subtree.
				   if (((BinaryExpression)parent).getLeftExpression() == express) {
					   ((BinaryExpression)parent).setLeftExpression(child);
				   }
				   if (((BinaryExpression)parent).getRightExpression() == express) {
					   ((BinaryExpression)parent).setRightExpression(child);
				   }
				   return child;
			   }
		} else if (express instanceof Parenthesis) {
			Parenthesis parenthesis = (Parenthesis)express;
			// The recursion may already have swapped the inner expression, so the code below reads
			// parenthesis.getExpression() again.
			Expression expression = getExpressionValue(parenthesis.getExpression(), jdbcFrameInfo, express);
			if (expression == null) {
				parenthesis.setExpression(null);
				return null;
			}
			if (expression instanceof AndExpression || expression instanceof OrExpression) {
				// a nested AND/OR keeps its parentheses
			} else if ( parent instanceof AndExpression || parent instanceof OrExpression ) {
				if (((BinaryExpression)parent).getLeftExpression() == express) {
					((BinaryExpression)parent).setLeftExpression(parenthesis.getExpression());
				}
				if (((BinaryExpression)parent).getRightExpression() == express) {
					((BinaryExpression)parent).setRightExpression(parenthesis.getExpression());
				}
				return parenthesis.getExpression() ;
			} else if (parent instanceof Parenthesis) {
				((Parenthesis) parent).setExpression(parenthesis.getExpression());
				return parenthesis.getExpression() ;
			}
		} else if (express instanceof Between) {
			Between expression = (Between) express;
			// A BETWEEN is pruned whole if its operand or either bound is pruned. All three are
			// walked first, so their literals are all rewritten.
			Expression left = getExpressionValue(((Between)express).getLeftExpression(), jdbcFrameInfo, express);
			Expression start = getExpressionValue(expression.getBetweenExpressionStart(), jdbcFrameInfo, express);
			Expression end = getExpressionValue(expression.getBetweenExpressionEnd(), jdbcFrameInfo, express);
			if (left == null || start == null || end == null) {
				return null;
			}
		} else if (express instanceof ExistsExpression) {
			ExistsExpression expression = (ExistsExpression) express;
			Expression notexist = getExpressionValue(expression.getRightExpression(), jdbcFrameInfo, express);
			if (notexist == null) {
				return null;
			}
		} else if (express instanceof IsNullExpression) {
			IsNullExpression expression = (IsNullExpression) express;
			Expression left = getExpressionValue(expression.getLeftExpression(), jdbcFrameInfo, express);
			if (left == null) {
				return null;
			}
		} else if (express instanceof EqualsTo 			|| express instanceof GreaterThan
				|| express instanceof GreaterThanEquals || express instanceof LikeExpression
				|| express instanceof MinorThan 		|| express instanceof MinorThanEquals
				|| express instanceof NotEqualsTo 		|| express instanceof Multiplication
				|| express instanceof Division 			|| express instanceof Addition
				|| express instanceof Subtraction 		|| express instanceof Modulo
				|| express instanceof BitwiseAnd 		|| express instanceof BitwiseOr
				|| express instanceof BitwiseXor 		|| express instanceof Concat ) {
			
		   // Comparisons, LIKE and arithmetic are pruned if either operand is. The right operand
		   // is walked only when the left one survives, so otherwise its literals are not
		   // rewritten.
		   BinaryExpression equals = (BinaryExpression) express;
		   Expression left = getExpressionValue(equals.getLeftExpression(), jdbcFrameInfo, express);
		   if (left == null) {
			   return null;
		   }
		   Expression right = getExpressionValue(equals.getRightExpression(), jdbcFrameInfo, express);
		   if (right == null) {
			   return null;
		   }
		} else if (express instanceof InExpression) {
			InExpression in = (InExpression) express;
			Expression left = getExpressionValue(in.getLeftExpression(), jdbcFrameInfo, express);
			if (left == null) {
			   return null;
			}
			
			ItemsList itemlist = in.getRightItemsList();
			if (itemlist instanceof ExpressionList) {
				// Pruned IN-list items are removed from the list itself, and the IN is pruned only
				// when no item remains. A subquery on the right is walked as a SubSelect.
				for (Iterator<Expression> itemIter = ((ExpressionList)itemlist).getExpressions().iterator(); itemIter.hasNext();) {
					Expression item = itemIter.next();
					Expression expressValue = getExpressionValue(item, jdbcFrameInfo, express);
					if (expressValue == null) {
						itemIter.remove();
					}
				}
				
				if (((ExpressionList)itemlist).getExpressions().size() == 0)
					return null;
			} else if (itemlist instanceof SubSelect) {
				Expression expressValue = getExpressionValue((SubSelect)itemlist, jdbcFrameInfo, express);
				if (expressValue == null) {
					return null;
				}
			} else {
				throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unexpected in clause " + itemlist.getClass() + jdbcFrameInfo.getSourceSql());
			}
			
		} else if (express instanceof SubSelect) {
			// Only a plain SELECT is accepted. It is pruned if any selected expression or its
			// WHERE is pruned. Join ON conditions are walked for their rewriting, but their result
			// does not prune the subquery.
			SubSelect subSelect = (SubSelect) express;
			SelectBody selectbody = subSelect.getSelectBody();
			if (!(selectbody instanceof PlainSelect)) {
				throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unexpected SubSelect selectbody " + selectbody.getClass() + jdbcFrameInfo.getSourceSql());
			}
			List<SelectItem> selectItems = ((PlainSelect) selectbody).getSelectItems();
			for (SelectItem selectItem : selectItems) {
				if (selectItem instanceof SelectExpressionItem ) {
					Expression selectColumn = getExpressionValue(((SelectExpressionItem) selectItem).getExpression(), jdbcFrameInfo, express);
					if (selectColumn == null) {
						return null;
					}
				} else if (selectItem instanceof AllColumns) {
					;
				} else {
					throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unexpected SubSelect item " + selectItem.getClass() + jdbcFrameInfo.getSourceSql());
				}
			}
			Expression where = ((PlainSelect) selectbody).getWhere();
			if ( where != null) {
				Expression whereEpr = getExpressionValue(where, jdbcFrameInfo, express);
				if (whereEpr == null) {
					return null;
				}
			}
			
			List<Join> joins = ((PlainSelect) selectbody).getJoins();
			if (joins != null && joins.size() > 0) {
				for (Join join : joins) {
					if (join.getOnExpression() != null) {
						getExpressionValue(join.getOnExpression(), jdbcFrameInfo, express);
					}
				}
			}
		} else if (express instanceof Column) {
			
			// Oracle nextval, currval and sysdate, and Derby or DB2 CURRENT_TIMESTAMP,
			// CURRENT_DATE and CURRENT_TIME, reach this branch as Column nodes and are pruned.
			String columnName = ((Column)express).getColumnName();
			if (OracleDriverClass.equals(jdbcFrameInfo.getDriverClass()) && ("nextval".equalsIgnoreCase(columnName) || "currval".equalsIgnoreCase(columnName) || "sysdate".equalsIgnoreCase(columnName))) {
				return null;
			}
			if ((DerbyDriverClass.equals(jdbcFrameInfo.getDriverClass()) || DB2DriverClass.equals(jdbcFrameInfo.getDriverClass())) &&
					("CURRENT_TIMESTAMP".equalsIgnoreCase(columnName) || "CURRENT_DATE".equalsIgnoreCase(columnName) || "CURRENT_TIME".equalsIgnoreCase(columnName))) {
				return null;
			}
			
			// While an UPDATE is being built, a column that it writes is pruned as well.
			if (isConflict((Column)express, jdbcFrameInfo)) {
				return null;
			}
		} else if (express instanceof LongValue) {
			// The literal's value becomes the id, and the map stores the printed id against the
			// original text; for example, 42 rewritten to id 7 stores "7" -> "42".
			String realValue = express.toString();
			long key = jdbcFrameInfo.getValueId();
			((LongValue)express).setValue(key);
			((LongValue)express).setStringValue(String.valueOf(key));
			String valueId = express.toString();
			jdbcFrameInfo.getValueMap().put(valueId, realValue);
		} else if (express instanceof StringValue) {
			String realValue = ((StringValue)express).getValue();
			// Empty strings are left as they are and get no map entry; the map key is the id's
			// decimal text.
			if (realValue.length() > 0) {
				String key = String.valueOf(jdbcFrameInfo.getValueId());
				((StringValue)express).setValue(key);
				jdbcFrameInfo.getValueMap().put(key, realValue);
			}
		} else if (express instanceof DoubleValue) {
			String realValue = express.toString();
			// The id is stored as a double, and the printed text is set through reflection on the
			// stringValue field, with any failure ignored. The map key is whatever toString prints
			// afterwards.
			double key = jdbcFrameInfo.getValueId();
			((DoubleValue)express).setValue(key);
			try {
				Field field = DoubleValue.class.getDeclaredField("stringValue");
				field.setAccessible(true);
				field.set(express, String.valueOf(key));
			} catch (Exception e) {
			}
			String valueId = express.toString();
			jdbcFrameInfo.getValueMap().put(valueId, realValue);
		} else if (express instanceof NullValue) {
			// NULL is kept unchanged; the builders handle it by checking its type.
			; 
		} else if (express instanceof Function) {
			// Function arguments are not walked; only the SQL Server GETUTCDATE and newid calls
			// are pruned.
			Function expression = (Function) express;
			String functionName = expression.getName();
			if (SQLServerDriverClass.equals(jdbcFrameInfo.getDriverClass()) && ("GETUTCDATE".equalsIgnoreCase(functionName) || "newid".equalsIgnoreCase(functionName))) {
				return null;
			}
		} else {
			throw new PathfinderException(ErrorCode.ERR_JDBC_PARSE_ERROR, "unexpected expression " + express.getClass() + jdbcFrameInfo.getSourceSql());
		}
		
		return express;
	}
	
	/**
	 * Builds "column = 'valueKey'", or for Oracle and SQL Server a comparison of the column
	 * formatted as text when the original value looks like a timestamp, a time or, for Oracle
	 * only, a date. valueKey is normally an id whose original is looked up in the value map; a key
	 * with no entry is taken as the literal itself.
	 */
	private static String generateCondition(String columnName, String valueKey, JdbcFrameInfo jdbcFrameInfo) {
		StringBuffer validationSql = new StringBuffer();
		if (OracleDriverClass.equals(jdbcFrameInfo.getDriverClass())) {
			String realValue = jdbcFrameInfo.getValueMap().get(valueKey);
			if (realValue == null) {
				realValue = valueKey;
			}
			// Checks run timestamp first, then time, then date. DateFormat.parse(String) needs
			// only a leading part of the text to fit, so the first format that parses wins.
			if (isTimestampStr(realValue)) {
				//realValue format: YYYY-MM-DD HH:MI:SS.FF
				//remove accuracy
				realValue = removeTimestampAccuracy(realValue);
				// A mapped id gets the trimmed value written back to the map, while an unmapped
				// literal is itself replaced by the trimmed text in the output.
				if (jdbcFrameInfo.getValueMap().get(valueKey) != null) {
					jdbcFrameInfo.getValueMap().put(valueKey, realValue);
				} else {
					valueKey = realValue;
				}
				validationSql.append("TO_CHAR(");
				validationSql.append(columnName);
				validationSql.append(",'yyyy-MM-dd HH24:mi:ss') = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			} else if (isTimeStr(realValue)) {
				validationSql.append("TO_CHAR(");
				validationSql.append(columnName);
				validationSql.append(",'HH24:mi:ss') = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			} else if (isDateStr(realValue)) {
				validationSql.append("TO_CHAR(");
				validationSql.append(columnName);
				validationSql.append(",'yyyy-MM-dd') = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			} else {
				validationSql.append(columnName);
				validationSql.append(" = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			}
		} else if (SQLServerDriverClass.equals(jdbcFrameInfo.getDriverClass())) {
			String realValue = jdbcFrameInfo.getValueMap().get(valueKey);
			if (realValue == null) {
				realValue = valueKey;
			}
			if (isTimestampStr(realValue)) {
				//realValue format: YYYY-MM-DD HH:MI:SS.FF
				//remove accuracy
				realValue = removeTimestampAccuracy(realValue);
				if (jdbcFrameInfo.getValueMap().get(valueKey) != null) {
					jdbcFrameInfo.getValueMap().put(valueKey, realValue);
				} else {
					valueKey = realValue;
				}
				// CONVERT style 21 cut to varchar(19) keeps date and time to whole seconds; below,
				// style 114 cut to varchar(8) keeps hours, minutes and seconds.
				validationSql.append("CONVERT(varchar(19) ,");
				validationSql.append(columnName);
				validationSql.append(", 21 ) = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			} else if (isTimeStr(realValue)) {
				validationSql.append(" CONVERT(varchar(8) ,");
				validationSql.append(columnName);
				validationSql.append(", 114 ) = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			} else {
				validationSql.append(columnName);
				validationSql.append(" = '");
				validationSql.append(valueKey);
				validationSql.append("'");
			}
		} else {
			// Other drivers compare the column to the quoted key directly.
			validationSql.append(columnName);
			validationSql.append(" = '");
			validationSql.append(valueKey);
			validationSql.append("'");
		}
		return validationSql.toString();
	}
	
	/**
	 * Returns true when the pattern "HH:mm:ss" parses the text. Each call builds its own
	 * formatter, so no SimpleDateFormat is shared between calls.
	 */
	private static boolean isTimeStr(String text) {
		boolean parsed = false;
		DateFormat format = new SimpleDateFormat("HH:mm:ss");
		try
		{
			format.parse(text);
			parsed = true;
		}
		catch (Exception e)
		{
			// do nothing
		}
		return parsed;
	}
	
	/**
	 * Same check, using the pattern exactly as written here.
	 */
	private static boolean isTimestampStr(String text) {
		boolean parsed = false;
		DateFormat format = new SimpleDateFormat("YYYY-MM-dd HH:mm:ss");
		try
		{
			format.parse(text);
			parsed = true;
		}
		catch (Exception e)
		{
			// do nothing
		}
		return parsed;
	}
	
	/**
	 * Same check with the pattern "yyyy-MM-dd".
	 */
	private static boolean isDateStr(String text) {
		boolean parsed = false;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			format.parse(text );
			parsed = true;
		}
		catch (Exception e)
		{
			// do nothing
		}
		return parsed;
	}
	
	/**
	 * Cuts from the last '.' onward, so "...:45.123" becomes "...:45"; text without a dot is
	 * returned unchanged.
	 */
	private static String removeTimestampAccuracy(String text) {
		int index = text.lastIndexOf('.');
		if (index != -1)
			return text.substring(0, index);
		return text;
	}
	
	/**
	 * Returns false unless checkConflict was set, which createUpdateQuery does. A column conflicts
	 * when its name matches an update column ignoring case and it is either unqualified or
	 * qualified with the target table's name; a column qualified with another table never
	 * conflicts.
	 */
	private static boolean isConflict(Column column, JdbcFrameInfo jdbcFrameInfo) {
		if (!jdbcFrameInfo.isCheckConflict()) {
			return false;
		}
		for (int i = 0; i < jdbcFrameInfo.getUpdateColumn().size(); i++ ) {
			if (column.getTable().getName() != null && column.getTable().getName().equalsIgnoreCase(jdbcFrameInfo.getTableName()) && column.getColumnName().equalsIgnoreCase(jdbcFrameInfo.getUpdateColumn().get(i))) {
				return true;
			}
			if ( column.getTable().getName() == null && column.getColumnName().equalsIgnoreCase(jdbcFrameInfo.getUpdateColumn().get(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Case-insensitive substring test, so "user_password" or "PASSWORD_HASH" is excluded. A
	 * placeholder name matches only if its table name contains the word.
	 */
	private static boolean excludedColumn(String columnName) {
		if (columnName.toLowerCase().contains("password")) {
			return true;
		}
		return false;
	}

}
