package com.obvelor.excel.filter;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.ResultSetCache;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Filter that saves a step's result set into a sheet of an Excel file.
 * 
 */
public class FilterSaveResultSettoExcelFile extends FilterBaseImpl {

    private static final long serialVersionUID = 1L;
    public static final String FILTER_TITLE = "Save ResultSet Value to an Excel File";
    //Initializing the logger
    private static final Logger LOGGER = LoggerFactory
            .getLogger(FilterSaveResultSettoExcelFile.class);
    private static final String FILE_PARAM = "file";
    private static final String Sheet_PARAM = "sheet_name";
    private static final String FILE_PARAM_DESC = ModuleLegacy.resources.get(
            "test.fsavep2f.filedesc", new String[] { });
    private String sheet_name;
    private String file;
    private String prop;

    
    public String getFile() {
            return file;
    }
    
	public void setFile(String file) {
		this.file = file;
	}

    /**
     * getTypeName.
     * 
     * @return String
     */
    @Override
	public String getTypeName() {
        LOGGER.debug("In getTypeName");
        return "Save ResultSet to an Excel File";
    }

    /**
     * getParameters.
     * 
     * @return ParameterList
     */
    @Override
	public ParameterList getParameters() {
        LOGGER.debug("In getParameters");
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(FILE_PARAM_DESC, FILE_PARAM, this.file,
                OutputStream.class));
		p.addParameter(new Parameter("Sheet Name", Sheet_PARAM, this.sheet_name, String.class));

        return p;
    }

    @Override
	public void initialize(Element e) throws TestDefException {
        LOGGER.debug("In initialize");
        this.file = XMLUtils.getAttributeOrChildText(e, FILE_PARAM);
 		this.sheet_name = XMLUtils.getAttributeOrChildText(e, Sheet_PARAM);

        // The optional prop attribute picks which property the filter reads its value from.
        this.prop = XMLUtils.getAttributeOrChildText(e, "prop");
        if (!StrUtil.isEmpty(this.prop)) {
            setValueToFilterPropKey(this.prop);
        }
    }

    @Override
	public boolean subPostFilter(TestExec testExec) {
        try{
        	String StepName = (String) testExec.getStateValue("LISA_LAST_STEP");
        	String StepNameResponse = "lisa." + StepName + ".rsp";
        	try
        	{
        		String StepNameResponseValue = (String) testExec.getStateValue(StepNameResponse);
	        	Object o = getValueToFilter(testExec);
	        	// When the last step produced no response, the filtered value is taken as the step
	        	// name whose response key is used instead.
	        	if(StepNameResponseValue == null || StepNameResponseValue.isEmpty())
	    		{
	        		StepName = o.toString();
	    		}
        		StepNameResponse = "lisa." + StepName + ".rsp";
        	}
        	catch(Exception e)
        	{
        		// keep the last step's response key
        	}
        	String sheet_name = testExec.parseInState(this.sheet_name);
        	Cell cell1=null;
        	String fname = testExec.parseInState(this.file);
        	File file = new File(fname);
        	// An empty workbook is written first so the read below always has a valid file to
        	// parse.
        	if(!file.exists()){
    			HSSFWorkbook wb = new HSSFWorkbook();
    			FileOutputStream fileOut = new FileOutputStream(file);
    			wb.write(fileOut);
    			fileOut.close();
    		}
        	ResultSetCache rsc = (ResultSetCache) testExec.getStateObject(StepNameResponse);
        	int rowCount = rsc.getRowCount();
        	int colcount = rsc.getColumnCount();
        	   FileInputStream fis = new FileInputStream(file);
                Boolean sheetFound = false;
            	
                HSSFWorkbook wb;
                try {
                    wb = new HSSFWorkbook(fis);
                } finally {
                    fis.close();
                }
                HSSFSheet sheet = null;

                for(int sheetNo=0; sheetNo<wb.getNumberOfSheets();sheetNo++){
                    sheet = wb.getSheetAt(sheetNo);
                    // Sheet names are matched after trimming and ignoring case; if none match, a
                    // new sheet with the given name is created.
                    if(sheet.getSheetName().trim().equalsIgnoreCase(sheet_name)){
                    	sheet = wb.getSheetAt(sheetNo);                    
                 		sheetFound = true;
                        break;
                    }
                }
               if(!sheetFound)
               {
            	   sheet = wb.createSheet(sheet_name);  
               }            	
           	// The header is rewritten at row 0 on every run, and data rows are recreated from row
           	// 1, so an existing sheet is overwritten row by row rather than appended to.
           	HSSFRow row = sheet.createRow((short) 0);
            	   for(int j=1;j<=colcount;j++)
            	    {
            		   String colname = rsc.getColumnNameFromIdx(j-1);
            		   cell1 = row.createCell(j-1);
                         // Set the cell data type
                         cell1.setCellType(Cell.CELL_TYPE_STRING);
                         // set some text in the cell
                         cell1.setCellValue(colname);
                         }
            	
            	for (int i=0;i<rowCount;i++)
        		{
            	// Row i of the result set lands on sheet row i+1, so for three data rows the sheet
            	// holds rows 0 (header) through 3.
            	HSSFRow row2 = sheet.createRow(i+1);	// data rows start below the header row
            	
            	for(int j=1;j<=colcount;j++)
            		{
            		// Result set rows are 0-based here while columns are 1-based, which is why j
            		// runs from 1 to colcount and cells use j-1.
            		String rscvalue = rsc.getValue(i, j);
            		cell1 = row2.createCell(j-1);
	                // Set the cell data type
	                cell1.setCellType(Cell.CELL_TYPE_STRING);
	                // set some text in the cell
	                cell1.setCellValue(rscvalue);
	            	}
        	}
            // Rows left over from a longer previous run are removed.
            for (int r = sheet.getLastRowNum(); r > rowCount; r--) {
                HSSFRow old = sheet.getRow(r);
                if (old != null) {
                    sheet.removeRow(old);
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            wb.write(fos);
            fos.close();
	            
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
        		  
        return true;
    }

	@Override
	public boolean subPreFilter(TestExec arg0) throws TestRunException {
		// Nothing is done before the step runs.
		return false;
	}

  
}
