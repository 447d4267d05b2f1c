package com.obvelor.lisa.mobile.testdroid.impl;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.appium.testdroid.TestdroidHelper;
import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;
import com.testdroid.api.APIDeviceQueryBuilder;
import com.testdroid.api.APIListResource;
import com.testdroid.api.DefaultAPIClient;
import com.testdroid.api.model.APIDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handset source; when the source is created within the test bed via a handsetSource tag, the tag will cause the proper
 * handset source to be created for us
 *
 * <pre>
 * <code>
 * &lt;handsetSource
 *  name="MyHandsetSource"
 *  handlerClass="com.obvelor.lisa.mobile.testdroid.impl.TestdroidHandsetSourceImpl"
 *  &gt;
 *  &lt;param name="HostName" value="https://cloud.testdroid.com" /&gt;
 * &lt;/handsetSource&gt;
 * </code>
 * </pre>
 *
 */
public class TestdroidHandsetSourceImpl extends SourceImpl<TestdroidHandset> implements TestdroidHandsetSource {

  /** a platform value constant */
  @NonNls
  private static final String ENC_CHARSET = "UTF-8";

  /** the query result limit */
  private static final int QUERY_RESULT_LIMIT = 100;

  /** Testdroid constant */
  private static final String MODE_ONLINE = "ONLINE";

  /** Testdroid constant */
  private static final String MODE_OFFLINE = "OFFLINE";

  /** Testdroid constant */
  private static final String MODE_LOCKED = "LOCKED";

  /** Testdroid constant */
  private static final String MODE_UNLOCKED = "UNLOCKED";

  /** the test droid handsets */
  private List<TestdroidHandset> handsets;

  /** the base URL */
  private String hostName;

  /** the user's password */
  private String password;

  /** the user name we are connecting */
  private String userName;

  /**
   * Creates a new instance of this type
   */
  public TestdroidHandsetSourceImpl(String hostName, String userName, String password) {
    this.hostName = hostName;
    this.userName = userName;
    this.password = password;
  }

  /** @see com.obvelor.lisa.mobile.utils.model.Source#clearCache() */
  @Override
  public void clearCache() {
    handsets = null;
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource#getHostName() */
  @Override
  public String getHostName() {
    return hostName;
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource#getPassword() */
  @Override
  public String getPassword() {
    return password;
  }

  /**
   * Validates the host name; no list URL is built, so this always returns null
   *
   * @return String
   *
   * @throws TestdroidException
   */
  protected String getUrlForList() throws TestdroidException {
    // Throws when the host name is empty; otherwise it returns null, because no list URL is built.
    AssertUtils.assertArgument(!StringUtils.isEmpty(hostName), "The hostName cannot be empty");

    return null;
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource#getUserName() */
  @Override
  public String getUserName() {
    return userName;
  }

  /** @see com.obvelor.lisa.mobile.utils.model.impl.SourceImpl#isCached() */
  @Override
  public boolean isCached() {
    // An empty list counts as not cached, so a query that finds no devices runs again on the next
    // call.
    return (handsets != null && handsets.size() > 0);
  }

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource#query() */
  @Override
  public List<TestdroidHandset> query() throws TestdroidException {
    debug("query: begin");
    // The cached path returns the modifiable list itself, while a fresh query returns a read-only
    // view.
    if (handsets != null && handsets.size() > 0) {
      debug("query: end, returning cached values");
      return handsets;
    }
    // The field is assigned before the call, so a failed query leaves an empty list that the next
    // call treats as not cached.
    handsets = new ArrayList<TestdroidHandset>();
    try {
      // get a list of handsets from Testdroid
      String s = "";

      AssertUtils.assertArgument(!StringUtils.isEmpty(hostName), "The base URL cannot be empty");
      AssertUtils.assertArgument(!StringUtils.isEmpty(userName), "The user name cannot be empty");
      AssertUtils.assertArgument(!StringUtils.isEmpty(password), "The password cannot be empty");

      DefaultAPIClient api = TestdroidHelper.getAPI(hostName, userName, password);
      // Asks for up to 1000 devices in one request with an empty search, so anything past the
      // first page is not listed.
      APIListResource<APIDevice> devicesResource = api.getDevices(new APIDeviceQueryBuilder().limit(1000L).search(""));

      List<APIDevice> devices = devicesResource.getEntity().getData();
      for (APIDevice device : devices) {
        System.out.format("located device: %s id:%s locked:%s online:%s release:%s \n", device.getDisplayName(), device.getId(),
            device.isLocked(), device.isOnline(), device.getSoftwareVersion().getReleaseVersion());
        TestdroidHandsetImpl bean = (TestdroidHandsetImpl) TestdroidHandsetFactory.INSTANCE.create();
        // isOnline and isLocked return Boolean, and a null would throw while unboxing in setOnline
        // or setInUse.
        Boolean online = device.isOnline();
        bean.setOnline(online);
        Boolean inuse = device.isLocked();
        bean.setInUse(inuse);
        bean.setName(device.getDisplayName());
        bean.setDeviceId(device.getId());
        bean.setManufacturer(TestdroidHelper.getManufacturerFromName(device.getDisplayName()));
        // Mode combines both flags, for example "ONLINE,UNLOCKED" or "OFFLINE,LOCKED".
        bean.setMode((device.isOnline() ? MODE_ONLINE : MODE_OFFLINE) + "," + (device.isLocked() ? MODE_LOCKED : MODE_UNLOCKED));
        bean.setModel(TestdroidHelper.getModelFromName(device.getDisplayName()));
        // The OS is stored as the enum name from the Testdroid API; PredicateOs matches only when
        // this equals its configured string.
        bean.setOs(device.getOsType().name());
        bean.setVersion(device.getSoftwareVersion().getReleaseVersion());
        debug(String.format("query: found %s", bean));
        handsets.add(bean);
      }

    } catch (Exception e) {
      debug("query: error");
      throw new TestdroidException(e);
    }

    debug(String.format("query: end, returning %d handsets", handsets.size()));
    // provide a read-only view of the handsets
    return Collections.unmodifiableList(handsets);
  }

}
