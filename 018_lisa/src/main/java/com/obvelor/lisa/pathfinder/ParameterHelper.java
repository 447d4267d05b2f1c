/*
 * Static helpers for parameterizing test cases built from recorded transaction frames and for
 * attaching one-row data sets. calcRequestParameters chooses per test builder between REST/WS and
 * common request parameterization, and applyParameters makes the matching choice per step builder
 * for state. addDataset turns key/value pairs into table-file bytes, stores them in the PfiFile,
 * and registers a global data set that the given step refers to by name.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.pathfinder.builders.IStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.pathfinder.builders.StatefulTestCaseBuilder;
import com.obvelor.lisa.pathfinder.builders.TestCaseBuilder;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LargeDataDataSet;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class ParameterHelper {

	/**
	 * Prepended to the stored file name so the data-set path is relative to the project-root
	 * placeholder.
	 */
	private static final String FILE_PREFIX = "{{LISA_RELATIVE_PROJ_ROOT}}/";

	public static void calcRequestParameters( StatefulTestCaseBuilder testBuilder ) {
		TransactionFrame key = testBuilder.getKeyFrame();
		List<IStatefulStepBuilder> sbs = testBuilder.getStepBuilders();

		// 关键Frame为REST API或Web Services（类别24、22、23），或存在REST步骤时，且启用参数化，才参数化请求
		boolean containRestOrWS = ((null == key) ? false : ((key.getCategory() == TransactionFrame.CATEGORY_REST_HTTP || key.getCategory() == TransactionFrame.CATEGORY_WS_HTTP || key.getCategory() == TransactionFrame.CATEGORY_WS_HTTPS)));
		// There are three outcomes. REST/WS parameterization runs when the key frame is REST/WS or
		// any WAS REST step builder exists and parameterization is enabled. Common-value
		// parameterization runs only when neither exists. Nothing runs when one exists but
		// parameterization is disabled; a null key frame counts as not REST/WS.
		if ((containRestOrWS || PathfinderAssetBuilderHelper.getWASRESTStatefulBuilderCount(sbs) > 0) && TestCaseBuilder.isParameterizedEnabled()) {
			// Sets up the parameter control with the step builders before the REST/WS
			// parameterization runs.
			testBuilder.getParameterControl().initParameterControl( sbs );
			PathfinderAssetBuilderHelper.parameterizeCommonRequestValue4RestWS( testBuilder, sbs, TestCaseBuilder.getOperationFlags() );
		}
		else {
			// 没有REST API和Web Services时，只参数化公共请求值
			if (!containRestOrWS && PathfinderAssetBuilderHelper.getWASRESTStatefulBuilderCount( sbs ) <= 0) {
				PathfinderAssetBuilderHelper.parameterizeCommonRequestValue( testBuilder, sbs );
			}
		}
	}

	public static void applyParameters( StatefulTestCaseBuilder testBuilder, IStatefulStepBuilder sb ) {
		boolean isRestWsStatefulBuilder = false;
		// Only the step's own source frame category decides, not the test's key frame.
		if (sb.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_REST_HTTP || sb.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTP || sb.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTPS) {
			isRestWsStatefulBuilder = true;
		}

		// 对于REST API和Web Services，若启用参数化
		if (isRestWsStatefulBuilder && TestCaseBuilder.isParameterizedEnabled()) {
			PathfinderAssetBuilderHelper.parameterizeState4RestWS( testBuilder, sb );
		}
		else if (!isRestWsStatefulBuilder) {
			PathfinderAssetBuilderHelper.parameterizeState( testBuilder, sb );
		}
	}

	/**
	 * 添加测试DataSet,如果有数据
	 * 
	 * @param tc 测试用例
	 * @param ts 测试步骤
	 * @param pfiFile PFIfile
	 * @param dataSetName 要创建的dataSet名称
	 * @param dataSetList 要往数据集内添加的数据
	 */
	public static void addDataset( TestCase tc, TestNode ts, PfiFile pfiFile, String dataSetName, List<Map.Entry<String, String>> dataSetList ) {
		try {
			byte[] b = generateBytesOfBackingFile( dataSetList );
			// Zero-length output registers no data set.
			if (b != null && b.length > 0) {
				// The name returned by addDataFile, not the requested one, is used for the
				// definition.
				String sFileName = pfiFile.addDataFile( dataSetName + ".lds", b );
				addDataSetDefinition( tc, ts, sFileName );
			}
		}
		catch (IOException e) {
			// Wraps the checked IOException so callers need not declare it.
			throw new IllegalStateException( "Failed to add data set " + dataSetName, e );
		}
	}

	/**
	 * Creates a local data set named after the stored file, registers it globally on the test
	 * case, and makes the step refer to it.
	 */
	private static void addDataSetDefinition( TestCase tc, TestNode ts, String sFileName ) {
		try {
			LargeDataDataSet ds = new LargeDataDataSet();
			ds.setName( sFileName );
			ds.setAtend( "end" );
			ds.setLocal( true );
			ds.setFileName( FILE_PREFIX + sFileName );
			tc.addGlobalDataSet( ds );

			// The step refers to the data set by name, so this must be the same name given to
			// addGlobalDataSet.
			ts.getDataSets().add( ds.getName() );
		}
		catch (RemoteException e) {
			throw new IllegalStateException( "Failed to add data set " + sFileName, e );
		}
	}

	/**
	 * 生成数据集文件内容（一行数据，列名为各项的键）
	 * 
	 * @param list 列名和值
	 * @return 文件内容
	 * @throws IOException
	 */
	private static byte[] generateBytesOfBackingFile( List<Map.Entry<String, String>> list ) throws IOException {
		// One column per entry and a single row of values. Example: [user=bob, id=7] gives columns
		// user and id and one row holding bob and 7.
		String[] strVector = new String[list.size()];

		LargeDataTableFile tableFile = new LargeDataTableFile( list.size() );
		for (int index = 0, size = list.size(); index < size; index++) {
			Map.Entry<String, String> e = list.get( index );
			tableFile.setColumnName( index, e.getKey() );
			strVector[index] = e.getValue();
		}
		tableFile.addRow( true, strVector );

		// 10240 is only the starting capacity; the stream grows as needed.
		ByteArrayOutputStream dataFileTemp = new ByteArrayOutputStream( 10240 );
		if (tableFile != null) {
			tableFile.finalizeContent( dataFileTemp );
		}
		byte[] data = dataFileTemp.toByteArray();
		return data;
	}

}
