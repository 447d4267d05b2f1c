/*
 * Checks a cached JDBC result set against one sheet of an .xls workbook. The file path and sheet
 * name are read from the step's XML in initialize and shown as editable parameters. evaluate
 * expands both through the test state, loads the workbook and picks the sheet by trimmed,
 * case-insensitive name. It then checks the sizes and compares every cell, collecting mismatch
 * lines into a message. A non-empty message is stored in the state and fails the check, and any
 * exception returns errorWhenNotAppropriate instead.
 */
package com.obvelor.lisa.customAssert;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.ResultSetCache;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.w3c.dom.Element;

public class AssertJDBCWithExcel extends CheckResult {
	private static final String WARNING_FOUND = ModuleLegacy.resources.get("rset.chkresset.warningfound", new String[0]);

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.customAssert.AssertJDBCWithExcel");
	private static final String FILE_PARAM = "file";
	private static final String FILE_PARAM_DESC = ModuleLegacy.resources.get("test.fsavep2f.filedesc", new String[0]);

	private static final String Sheet_PARAM = "sheet_name";
	private String sheet_name;
	private String file;
	/**
	 * Returned by evaluate when any exception is thrown, so true by default lets a failed read
	 * pass.
	 */
	private boolean errorWhenNotAppropriate = true;
    
	public boolean isErrorWhenNotAppropriate() {
		return this.errorWhenNotAppropriate;
	}

	public void initialize(Element rNode) throws TestDefException {
		// Both values are stored raw here and expanded through the test state only when evaluate
		// runs.
		this.file = XMLUtils.getAttributeOrChildText(rNode, FILE_PARAM);
		this.sheet_name = XMLUtils.getAttributeOrChildText(rNode, Sheet_PARAM);

	}

	public void setErrorWhenNotAppropriate(boolean error) {
		this.errorWhenNotAppropriate = error;
	}

	public String getFile() {
		return this.file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getTypeName() {
		return "Compare JDBC Result Set with an Excel File ";
	}

	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(FILE_PARAM_DESC, FILE_PARAM, this.file, OutputStream.class));
		pl.addParameter(new Parameter("Sheet Name", Sheet_PARAM, this.sheet_name, String.class));
		return pl;
	}

	@SuppressWarnings("unused")
	protected boolean evaluate(TestExec ts, Object oresult) {
		try {
			ResultSetCache rsc=(ResultSetCache)oresult;
			int rowcount=rsc.getRowCount();
			int colcount=rsc.getColumnCount();
			
			String msg="";
			String sheet_name = ts.parseInState(this.sheet_name);
			String expValue=null;
			Row row1 = null;

			// Set only when a sheet name matches; otherwise sheet is left at the last sheet looped
			// over, and the not-found message is reported.
			Boolean flag= false;
			String fname = ts.parseInState(this.file);
			File file = new File(fname);
			@SuppressWarnings("resource")
			HSSFWorkbook wb;
			try (FileInputStream fis = new FileInputStream(file)) {
				wb = new HSSFWorkbook(fis);
			}
			HSSFSheet sheet=null;

			for (int sheetNo = 0; sheetNo < wb.getNumberOfSheets(); sheetNo++) {

				sheet = wb.getSheetAt(sheetNo);

				if (sheet.getSheetName().trim().equalsIgnoreCase(sheet_name)) {
					sheet = wb.getSheetAt(sheetNo);
					flag = true;
					break;
				}
			}
			int ex_rows=0,ex_cols=0;
			// With no sheets at all, sheet is null and this throws to the outer catch; a missing
			// header row instead leaves ex_cols at 0 through the inner catch.
			Row header = sheet.getRow(0);
			try{
				// getLastRowNum is the zero-based index of the last row, so with the header at row
				// 0 it equals the data row count: a header plus 3 data rows gives 3.
				ex_rows=sheet.getLastRowNum();
				// getLastCellNum is one past the last cell index, so a header filling A to D gives
				// 4, matching a four-column result set.
				ex_cols=header.getLastCellNum();
			}catch(Exception e){
				
			}
			if(!flag){
				msg+="Sheet "+sheet_name+" not found in workbook";
			}
			else if(ex_rows==0 || ex_cols==0){
				msg+="Number of rows or columns in sheet is 0";
			}
			else if(rowcount!=ex_rows || colcount!=ex_cols)
				msg+="Number of rows or columns in expected sheet doesn't match with Actual Result";
			else if(rowcount==ex_rows && colcount==ex_cols){
				FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
				DataFormatter formatter = new DataFormatter();
				// Sheet row 0 is the header, so data row i is compared with sheet row i + 1
				for(int i=0;i<rowcount && i<ex_rows;i++){
					// Result set columns are addressed 1 to colcount here, while the sheet cell
					// and the column name both use j-1.
					for(int j=1;j<=colcount && j<=ex_cols;j++){
						String rscValue=rsc.getValue(i, j).trim();
						row1 = sheet.getRow(i + 1);
						// Sheet cells are formatted as text (DataFormatter, formulas evaluated), and
						// values are compared trimmed and ignoring case; a missing cell reads as empty,
						// a missing row here throws, and the outer catch returns errorWhenNotAppropriate.
						expValue = formatter.formatCellValue(row1.getCell(j-1), evaluator).trim();
						if(!rscValue.equalsIgnoreCase(expValue)){
							// Every mismatch is appended with a newline rather than stopping, so
							// one run reports all differing cells.
							msg = msg +"Not Match at Row"+(i+1)+" and Column "+rsc.getColumnNameFromIdx(j-1)+
									" where Actual Valuse is: "+rscValue+" and Expected Value is: "+expValue+"\n";
						}
					}
				}
			}
			if (msg!= null && !msg.isEmpty()) {
				// The full mismatch text is kept in this state key so it can be read after the
				// check fails.
				ts.setStateValue("assertion.error.log",msg);
				return false;
			}

			return true;

		}

		catch (Exception e) {
			e.printStackTrace();
			return this.errorWhenNotAppropriate;
		}

	}
}
