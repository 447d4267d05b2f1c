package com.obvelor.lisa.vse.observed.apm;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.observed.DataProviderEditor;
import com.obvelor.lisa.vse.observed.ObservedSystemDataProvider;
import com.obvelor.lisa.vse.observed.ObservedSystemMappingStrategy;
import com.obvelor.lisa.vse.observed.Sample;
import com.obvelor.util.XMLUtils;
import com.wily.introscope.server.webservicesapi.IntroscopeWebServicesException;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

import webservices.introscope.wily.ca.ExtendedMetricData;
import webservices.introscope.wily.ca.IMetricsDataService;
import webservices.introscope.wily.ca.MetricData;
import webservices.introscope.wily.ca.MetricsDataServiceLocator;
import webservices.introscope.wily.ca.TimesliceGroupedExtendedMetricData;
import webservices.introscope.wily.ca.TimesliceGroupedMetricData;

/**
 * Data provider implementation for CA APM observed system model.  Sample data
 * is fetched via a SOAP web service. Support BASIC auth.
 * 
 * The end point for the service must be specified
 * as well as a regular expression which identifies which agents you are interested in.
 */
public class APMDataProvider extends ObservedSystemDataProvider
{
	/**
	 * Metric type code that marks distribution statistics in the extended data; only these carry
	 * the sum, count and sum of squares used for samples.
	 */
	private static final int DISTRIBUTION_STATISTICS_METRIC_TYPE = 32770;
	private static final Log log = LogFactory.getLog(APMDataProvider.class);
	private static final String DEBUG_MSG = ModuleLegacy.resources.get("com.obvelor.lisa.vse.observed.apm.APMDataProvider.samplesProcessed", new String[] {});
	/**
	 * Formatted with the simple class name and the sample count when test debugging is on.
	 */
	private static final MessageFormat MESSAGE_FORMAT = new MessageFormat(DEBUG_MSG);
	private static final String TAG_APM_DATA_PROVIDER = "APMDataProvider";
	private static final String TAG_SERVICE_URL = "serviceUrl";
	private static final String TAG_AGENT_REGEX = "agentRegex";
	private static final String TAG_METRIC_REGEX = "metricRegex";
	private static final String TAG_USER_NAME = "username";
	private static final String TAG_PASSWORD = "password";
	private static final String TAG_PASSWORD_ENC = "password_enc";
	private static final String DISTRIBUTION_STATISTICS = "distribution statistics";
	
	private String agentRegex;
	private String metricRegex;
	private String username;
	private String password;
	private String serviceUrl;
	private MetricsDataServiceLocator serviceLocator;

	/**
	 * The default constructor builds its own locator and a simple TestExec, so fetchNextData can
	 * resolve state properties without further setup.
	 */
	public APMDataProvider() {
		super();
		this.serviceLocator = new MetricsDataServiceLocator();
		setTestExec(TestExec.makeSimpleTestExec());
	}
	
	/**
	 * The locator given here is used as is, and no TestExec is set, so one must be supplied
	 * through setTestExec before fetchNextData runs.
	 */
	public APMDataProvider(MetricsDataServiceLocator serviceLocator) {
		super();
		this.serviceLocator = serviceLocator;
	}
	
	public String getAgentRegex() {return agentRegex;}
	public void setAgentRegex(String regex) {agentRegex = regex;}

	public String getMetricRegex() {return metricRegex;}
	public void setMetricRegex(String regex) {metricRegex = regex;}
	
	public String getUsername() {return username;}
	public void setUsername(String username) {this.username=username;}

	public String getPassword() {return this.password;}
	public void setPassword(String password) {this.password=password;}
	
	public String getServiceUrl() {return serviceUrl;}
	public void setServiceUrl(String url) {serviceUrl=url;}
		
	@Override
	public DataProviderEditor getEditor(TestCaseInfo tci) {
		return new APMDataProviderEditor();
	}

	@Override
	public void initialize(Element dataProviderElement) throws TestDefException {
		String textValue = XMLUtils.findChildGetItsText(dataProviderElement, TAG_SERVICE_URL);
		setServiceUrl(textValue);

		textValue = XMLUtils.findChildGetItsText(dataProviderElement, TAG_AGENT_REGEX);
		setAgentRegex(textValue);

		textValue = XMLUtils.findChildGetItsText(dataProviderElement, TAG_METRIC_REGEX);
		setMetricRegex(textValue);

		textValue = XMLUtils.findChildGetItsText(dataProviderElement, TAG_USER_NAME);
		setUsername(textValue);

		// The password is read from its encrypted child tag; writeSubXML writes it back through
		// the matching encrypted form.
		textValue = XMLUtils.findEncryptedChildGetItsText(dataProviderElement,
				TAG_PASSWORD_ENC, TAG_PASSWORD);
		setPassword(textValue);
	}

	@Override
	public void writeSubXML(PrintWriter writer) {
		XMLUtils.streamTagAndChild(writer, TAG_SERVICE_URL, serviceUrl);
		XMLUtils.streamTagAndChild(writer, TAG_AGENT_REGEX, agentRegex);
		XMLUtils.streamTagAndChild(writer, TAG_METRIC_REGEX, metricRegex);
		XMLUtils.streamTagAndChild(writer, TAG_USER_NAME, username);
		// Element names must stay in step with initialize, or saved providers will not load back.
		XMLUtils.streamTagAndEncryptedChild(writer, TAG_PASSWORD_ENC, TAG_PASSWORD, password);
	}
	
	/**
	 * For an appropriate time slice, collects metric averages and associated
	 * standard deviation and returns them as samples.
	 */
	@Override
	public List<Sample> fetchNextData(Date startTime, final long duration) 
	{
		final List<Sample> samples = new ArrayList<Sample>();
		final long startMillis = startTime.getTime();
		// The query window is [startTime, startTime + duration] in milliseconds, and the same
		// duration is also passed to the service as its data frequency, cast to int.
		final Date endTime = new Date(startMillis + duration);
		TestExec testExec = getTestExec();

		// Configured values may hold state property references and are resolved against the
		// current test state on every fetch.
		String serviceUrl = testExec.parseInState(this.serviceUrl);
		final String agentRegex = testExec.parseInState(this.agentRegex);
		String metricRegex = testExec.parseInState(this.metricRegex);

		// the configured metric is wrapped into the web service average response time path
		String PREFIX = ".*WebServices\\|Server\\|";
		String SUFFIX = ":Average Response Time.*";
		// A blank metric regex matches any web service server metric; otherwise the configured
		// text is placed between the path prefix and the Average Response Time suffix, so
		// "Order.*" becomes ".*WebServices\|Server\|Order.*:Average Response Time.*".
		if (StringUtils.isBlank(metricRegex)) {
			metricRegex = ".*WebServices\\|Server\\|.*:Average Response Time.*";
		} else {
			metricRegex = PREFIX + metricRegex + SUFFIX;
		}

		if(log.isDebugEnabled()){
			log.debug("new metric is : "+metricRegex);
		}
		final String username = testExec.parseInState(this.username);
		final String password = testExec.parseInState(this.password);

		final GregorianCalendar startValue = new GregorianCalendar();
		final GregorianCalendar endValue = new GregorianCalendar();
		startValue.setTime(startTime);
		endValue.setTime(endTime);
		
		// The endpoint is set on each call because the resolved URL may change between fetches.
		serviceLocator.setMetricsDataServiceEndpointAddress(serviceUrl);
		
		IMetricsDataService metricDataService = null;
		try {
			metricDataService = serviceLocator.getMetricsDataService();
		} catch (final ServiceException e) {
			final String msg = ModuleVSE.resources.get("autogen.vse.observed.apm.APMDataProvider.str.0", new String[] { IMetricsDataService.class.getName()});
			log.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		try {
			// Credentials are set both on the Axis stub and as JAX-RPC properties; a null value
			// leaves that part unset, while an empty string is still applied.
			if (username!=null) {
				((Stub) metricDataService)._setUsername(username);
				((Stub) metricDataService)._setProperty("javax.xml.rpc.security.auth.username", username);
			}
			if (password!=null) {
				((Stub) metricDataService)._setPassword(password);
				((Stub) metricDataService)._setProperty("javax.xml.rpc.security.auth.password", password);
			}
			
			TimesliceGroupedExtendedMetricData[] extendedMetricData = null;
			try {
				//it might not be possible to get the extended metrics data
				//if that is the case, we'll use the general metric data
				extendedMetricData  = metricDataService.getExtendedMetricData(agentRegex, metricRegex, startValue, endValue, (int)duration);
			}
			catch(final Throwable throwable) {
				log.info("We were unable to get the extended metrics data. So, we'll fall back to the older style metrics data");
			}
			finally {
				// An empty extended result is treated like a failure, so the plain metric query
				// runs in both cases; errors from that query reach the catches below.
				if(null == extendedMetricData || extendedMetricData.length <= 0) {
					final TimesliceGroupedMetricData[] groupedMetricData = metricDataService.getMetricData(agentRegex, metricRegex, startValue, endValue, (int)duration);
					processMetricData(samples, groupedMetricData);
				}
				else {
					processMetricData(samples, extendedMetricData, startValue);
				}
			}
			
			if (testExec.debug()) {
				final Object[] args=new Object[]{APMDataProvider.class.getSimpleName(),samples.size()};
				String msg = MESSAGE_FORMAT.format(args);
				testExec.log(msg);
			}
		} catch (final IntroscopeWebServicesException e) {
			final String msg = ModuleVSE.resources.get("autogen.vse.observed.apm.APMDataProvider.str.1", new String[] { IMetricsDataService.class.getName()});
			log.error(msg, e);
			throw new RuntimeException(msg, e);
		} catch (final RemoteException e) {
			final String msg = ModuleVSE.resources.get("autogen.vse.observed.apm.APMDataProvider.str.1", new String[] { IMetricsDataService.class.getName()});
			log.error(msg, e);
			throw new RuntimeException(msg, e);
		}

		return samples;
	}
	
	/**
	 * Private helper which takes the data structures returned by doing a query
	 * of the CA APM introscope server and processes them into uniform POJOs.
	 * Each sample's offset is the start of its time slice relative to startCalendar,
	 * its value is sum / count and its deviation is the sample standard deviation.
	 * 
	 * @param samples
	 * @param metricsData
	 * @param startCalendar
	 */
	private void processMetricData(List<Sample> samples, TimesliceGroupedExtendedMetricData[] metricsData, Calendar startCalendar) 
	{
		// Offsets are measured from the requested start and clamped at zero for slices that begin
		// before it.
		long currentMillis = 0;
		
		for(TimesliceGroupedExtendedMetricData data : metricsData) {
			// offset of this time slice from the requested start, never negative
			currentMillis = data.getTimesliceStartTime().getTimeInMillis() - startCalendar.getTimeInMillis();
			if (currentMillis < 0) {
				currentMillis = 0;
			}
			ExtendedMetricData[] metricDatas = data.getExtendedMetricData();
			if (metricDatas != null) {
				for (int i=0; i<metricDatas.length; i++) {
					// only distribution statistics metrics carry sum, count and sum of squares
					if (metricDatas[i].getMetricType() == DISTRIBUTION_STATISTICS_METRIC_TYPE) {
						// no values in this slice, so no average can be computed
						if (metricDatas[i].getCount() == 0) {
							continue;
						}
						long deviation = findStandardDeviation(metricDatas[i]);
						Sample sample = new Sample(metricDatas[i].getMetricName(), currentMillis, 
								(metricDatas[i].getSum().longValue() / metricDatas[i].getCount().longValue()), deviation);
						samples.add(sample);
					}
				}
			}
		}
	}
	
	/**
	 * Private helper which takes the data structures returned by doing a query
	 * of the CA APM introscope server and processes them into uniform POJOs.
	 * Only metrics with a plain numeric value are kept.
	 */
	private void processMetricData(final List<Sample> samples, final TimesliceGroupedMetricData[] metricsData) {
		// The offset stays zero here, so every sample from plain metric data is placed at the
		// start of the window.
		long currentMillis = 0;
		String regex = "\\d+";
		Pattern p = Pattern.compile(regex);
		for (final TimesliceGroupedMetricData data : metricsData) {
			final MetricData[] metricDatas = data.getMetricData();
			for (final MetricData metricData : metricDatas) {
				final Matcher matcher = p.matcher(metricData.getMetricValue());
				// Only values made entirely of digits are kept; negative, decimal or empty values
				// are dropped.
				if (matcher.matches()) {
					final Sample sample = new Sample(metricData.getMetricName(), currentMillis, Long.parseLong(metricData.getMetricValue()));
					samples.add(sample);
				}
			}
		}
	}

	/**
	 * Uses a relation of standard deviation to the sum of data to expected size
	 * of sample, sum and sum of squares, that allows us to work out the sum of
	 * squares of all the deviations that have occured, and mean of the sum of
	 * squares of deviations, which leads to standard deviation.
	 */
	private long findStandardDeviation(ExtendedMetricData data) 
	{
		BigInteger sumSq = data.getSumOfSquares();
		BigInteger sum = data.getSum();
		long N = data.getCount();
		long tmp = 0;

		// For a count of 7 or less the deviation is returned as 0. Otherwise the sample variance
		// is (sumSq - sum^2/N) / (N - 1) in integer arithmetic; for example sumSq 1000, sum 80 and
		// N 8 give (1000 - 800) / 7 = 28, then sqrt gives 5.
		if (N > 7) {
			// Sample variance from the sum of squares of deviations
			tmp = (sumSq.subtract((sum.multiply(sum)).divide(BigInteger.valueOf(N)))).divide(BigInteger.valueOf(N - 1)).longValue();
			// The square root is truncated to a whole number.
			tmp = (long) Math.sqrt(tmp);
		}
		return tmp;
	}

	@Override
	public ObservedSystemMappingStrategy getMappingStrategy() {
		ObservedSystemMappingStrategy strategy = new WebServiceMappingStrategy();
		return strategy; 
	}

}
