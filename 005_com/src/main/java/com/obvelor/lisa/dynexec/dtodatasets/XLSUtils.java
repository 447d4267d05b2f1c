package com.obvelor.lisa.dynexec.dtodatasets;

import java.text.DecimalFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads cell values of a workbook as text: numbers in the given format, formulas by their
 * result.
 */
public class XLSUtils {
	private final Workbook workbook;
	private final DecimalFormat numberFormat;

	public XLSUtils(Workbook workbook, DecimalFormat numberFormat) {
		this.workbook = workbook;
		this.numberFormat = numberFormat;
	}

	public String convertXLSNumber2String(double d) {
		return numberFormat.format(d);
	}

	/**
	 * The result of the formula in the cell as text; the formula itself when it cannot be
	 * evaluated.
	 */
	public String getFormulaResult(Sheet sheet, Cell cell, int row) {
		CellValue v;
		try {
			v = workbook.getCreationHelper().createFormulaEvaluator().evaluate(cell);
		} catch (RuntimeException ex) {
			return cell.getCellFormula();
		}
		if (v == null)
			return null;
		switch (v.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			return convertXLSNumber2String(v.getNumberValue());
		case Cell.CELL_TYPE_STRING:
			return v.getStringValue();
		case Cell.CELL_TYPE_BOOLEAN:
			return String.valueOf(v.getBooleanValue()).toUpperCase();
		case Cell.CELL_TYPE_BLANK:
			return null;
		default:
			return cell.getCellFormula();
		}
	}
}
