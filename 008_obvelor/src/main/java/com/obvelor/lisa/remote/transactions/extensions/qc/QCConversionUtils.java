package com.obvelor.lisa.remote.transactions.extensions.qc;

import com.obvelor.lisa.remote.instrument.Rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**This class converts raw XML structures coming from the QualityCenter REST APIs into
 * HTML snippets that will later be used by the web extension.
 * 
 *     
 */
public class QCConversionUtils {

	/**
	 * Converts an arbitrary Map of elements into a QC-compatible rest defect submission.
	 * In practice it will be used to submit the contents of the HTTP form submitted from the QCExtensionPage
	 * @param submitValues a Map of Strings, containing the elements to be submitted
	 * @return field names and values are written as escaped XML text. The responsibility to check if it's valid or not should be in the caller.
	 */
	public static String convertMapToXmlDefect(Map submitValues) {
		StringBuffer sb = new StringBuffer("");
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<Entity Type=\"defect\">\n<Fields>\n");
		String fieldName; Object fieldValue;
		for (Iterator iterator = submitValues.keySet().iterator(); iterator.hasNext();) {
			fieldName = (String) iterator.next();
			fieldValue = submitValues.get(fieldName);
			sb.append("     <Field Name=\"").append(escapeXml(fieldName)).append("\">\n");
			if (fieldValue instanceof String) {
				sb.append("          <Value>").append(escapeXml((String)fieldValue)).append("</Value>\n");
			} else {
				String[] fieldValues = (String[]) fieldValue;
				for(int v = 0; v < fieldValues.length; v++ ) {
					sb.append("          <Value>").append(escapeXml(fieldValues[v])).append("</Value>\n");
				}
			}
			sb.append("     </Field>\n");
		}
		sb.append("</Fields>\n</Entity>");
		
		return sb.toString();
	}

	private static String escapeXml(String value) {
		if (value == null) return null;
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeQuotes(String value) {
		if (value == null) return null;
		return value.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	
	

	/**
	 * Transforms an XML-based snippet of definition of a list of select options into a collection
	 * of string-based select elements, one for each QC LookupList returned by the REST API.
	 *
	 * @param dataXml an XML description of the select to be generated. Must be in the form of 
	 * the elements part of a &lt;Lists&gt; descriptor in valid qc REST API. The caller must check both
	 * characteristics.
	 * @return a map of String html select descriptions, the key of each entry is calculated by
	 * joining the word "list" with the LookupList Id.
	 * */
	public static Map convertXmlToHtmlSelects(String dataXml) {
		Map result = new HashMap();
		String startToken = "<List>";
		String endToken = "</List>";
		String[][] fieldInfo = {
				// jsonFieldName	start token		end token
				{"listId",			"<Id>", 		"</Id>",},
				{"name",			"<Name>", 		"</Name>",},
				{"items",			"<Items>", 		"</Items>",},
			};
		
		String header = "\n<div style=\"padding: 2px; width: 95%; height: %height%;\" id=\"qc_%name%_wrap\">%label%(%name%):\n\t<select %multiple% id='qc_%name%' name='qc_%name%' style=\"width:100%; font-size: 11px;\">";
		String footer = "</select></div>";
		
		int endInd = 0, startInd = 0;
		while ((startInd = dataXml.indexOf(startToken, endInd)) >= 0) {
			StringBuffer selectHtml = new StringBuffer();
			endInd = dataXml.indexOf(endToken, startInd) + endToken.length();
			
			String fieldChunkXml = dataXml.substring(startInd, endInd);
			String id = "", itemsStr = "";
			// extract data now
			
			for (int i = 0; i < fieldInfo.length; i++) {
				String tokenStart = fieldInfo[i][1];
				String tokenEnd = fieldInfo[i][2];
				String extractedValue = QCXmlUtils.extractFieldValue(fieldChunkXml, tokenStart, tokenEnd);
				switch (i) {
				case 0: id = extractedValue; break;
				case 2: 
					itemsStr = extractedValue; 
					itemsStr = convertXmlToHtmlOptions(itemsStr, "<Item ", "/>", new String[]{"value", " value=\"", "\""});
					break;
				}
			}

			String template =  "<option value='%value%'>%label%</option>\n";
			// append all 
			selectHtml.append(header);
			selectHtml.append(itemsStr);
			selectHtml.append(footer);
			result.put("list-" + id, selectHtml.toString());
		}
		
		return result;
	}	
	
	/**
	 * Transforms an XML-based definition of a list of items into the HTML option elements of a single select,
	 * preceded by an empty option.
	 * 
	 * @param dataXml an XML description of the options to be generated. Must be in the form of 
	 * the elements part of a &lt;List&gt; descriptor in valid qc REST API. The caller must check both
	 * characteristics.
	 * @return a String with the html option elements, each one using the extracted value as both value and label.
	 * */
	public static String convertXmlToHtmlOptions(String dataXml, String startToken, String endToken, String[] fieldInfo) {
		int endInd = 0, startInd = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("<option value=''></option>");
		while ((startInd = dataXml.indexOf(startToken, endInd)) >= 0) {
			endInd = dataXml.indexOf(endToken, startInd) + endToken.length();
			String chunkXml = dataXml.substring(startInd, endInd);
			String fieldName = fieldInfo[0];
			String tokenStart = fieldInfo[1];
			String tokenEnd = fieldInfo[2];
			String extractedValue = escapeQuotes(QCXmlUtils.extractFieldValue(chunkXml, tokenStart, tokenEnd));
			//ignore the array elements.. the option value will be the same as the label
			sb.append("<option value='").append(extractedValue).append("' >").append(extractedValue).append("</option>\n");
		}
		return sb.toString();
	}	

	
	/**
	 * Transforms an XML-based definition of a list of fields into a String based HTML Form
	 * @param dataXml is a String representing a valid StatusDescriptor in QC REST API form
	 * @param dictionary is a Map<String->String> with every lookuplist precached to display inside
	 * the generated HTML form
	 * */
	public static String convertXmlToHtmlForm(String dataXml, Map dictionary) {
		String startToken = "<Field";
		String endToken = "</Field>";
		String[][] fieldInfo = {
				// jsonFieldName	start token		end token
				{"label",			" Label=\"", 	"\"",},
				{"name",			" Name=\"", 	"\"",},
				{"size",			"<Size>", 		"</Size>",},
				{"type",			"<Type>", 		"</Type>",},
				{"required",		"<Required>", 	"</Required>",},
				{"multiple",		"<SupportsMultivalue>", 	"</SupportsMultivalue>",}
			};
		
		
		String fieldHeader = "<div style=\"padding: 2px; width: 99%; height: 400px; overflow-y:scroll; overflow-x: hidden; border: 1px solid grey;\" id=\"qcsection\"><div id=\"qcErrorPlaceholder\" style=\"display:none;\"></div>";
		String fieldFooter = "</div>";
		String fieldItemTemplate = "\n<div style=\"padding: 2px; width: 95%; height: 45px;\" id=\"qc_%name%_wrap\">%label% (%name%):\n\t<input name=\"qc_%name%\" id=\"qc_%name%\" style=\"width:100%; font-size: 11px;\" value=\"\" type=\"%type%\"></div>"; 

		StringBuffer sb = new StringBuffer();
		int endInd = 0, startInd = 0;
		sb.append(fieldHeader);
		
		while ((startInd = dataXml.indexOf(startToken, endInd)) >= 0) {
			endInd = dataXml.indexOf(endToken, startInd) + endToken.length();
			
			String fieldChunkXml = dataXml.substring(startInd, endInd);
			String label = "", name = "", size = "", type = "", required = "", multiple = "";
			// extract data now
			
			for (int i = 0; i < fieldInfo.length; i++) {
				String jsonFieldName = fieldInfo[i][0];
				String tokenStart = fieldInfo[i][1];
				String tokenEnd = fieldInfo[i][2];
				String extractedValue = QCXmlUtils.extractFieldValue(fieldChunkXml, tokenStart, tokenEnd);
				
				switch (i) {
				case 0: label = extractedValue;; break;
				case 1: name = extractedValue;; break;
				case 2: size = extractedValue; break;
				case 3: type = extractedValue; break;
				case 4: required = extractedValue; break;
				case 5: multiple = extractedValue; break;
				}
			}

			String height = "35px";
			String template =  fieldItemTemplate;
			if (type.equals("LookupList") && dictionary != null) {
				String listId = QCXmlUtils.extractFieldValue(fieldChunkXml, "<List-Id>", "</List-Id>");
				
				if (dictionary.containsKey("list-" + listId)) {
					template = (String) dictionary.get("list-" + listId);
					
					if (multiple.equalsIgnoreCase("true")) {
						height = "80px";
						template = template.replaceAll("%multiple%", "multiple size='4'");
					} else {
						template = template.replaceAll("%multiple%", "");							
					}
				}
			} else if (type.equals("Date")) {
				label += " <i>" + Rules.qc_rest_dateformat + "</i>";
			}
			
			String fieldItem = template
			.replace("%label%", escapeQuotes(label))
			.replace("%name%", escapeQuotes(name))
			.replace("%size%", escapeQuotes(size))
			.replace("%type%", escapeQuotes(type))
			.replace("%required%", escapeQuotes(required))
			.replace("%height%", height);

			// append all fields
			sb.append(fieldItem);
		}
		sb.append(fieldFooter);
		return sb.toString();
	}
}
