package com.obvelor.lisa.mobile.testdroid;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.testdroid.impl.function.PredicateAvailable;
import com.obvelor.lisa.mobile.testdroid.impl.function.PredicateInUse;
import com.obvelor.lisa.mobile.testdroid.impl.function.PredicateIosDeviceFamily;
import com.obvelor.lisa.mobile.testdroid.impl.function.PredicateOs;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

/**
 * Handset source for Testdroid
 *
 */
public interface TestdroidHandsetSource extends Source<TestdroidHandset>, TestdroidConstants {

    /**
     * Shared stateless filters; IsAndroid and IsIos compare against the OS string stored on each
     * handset.
     */
    static final Predicate<TestdroidHandset> IsAndroid = new PredicateOs(OS_ANDROID);
    /**
     * Matches handsets that are online and not in use, per isAvailable.
     */
    static final Predicate<TestdroidHandset> IsAvailable = new PredicateAvailable();
    static final Predicate<TestdroidHandset> IsInUse = new PredicateInUse();
    static final Predicate<TestdroidHandset> IsIos = new PredicateOs(OS_IOS);
    /**
     * Family filters; IosDeviceFamily.ANY accepts both iPhone and iPad.
     */
    static final Predicate<TestdroidHandset> IsIPad = new PredicateIosDeviceFamily(IosDeviceFamily.IPAD);
    static final Predicate<TestdroidHandset> IsIPhone = new PredicateIosDeviceFamily(IosDeviceFamily.IPHONE);
    static final Predicate<TestdroidHandset> IsIPhoneOrIPad = new PredicateIosDeviceFamily(IosDeviceFamily.ANY);

    /**
     * Gets the URL for the source
     *
     * @return String
     */
    String getHostName();

    /**
     * Gets the password to use when connecting to the API (only applicable for Testdroid sources)
     *
     * @return String
     */
    String getPassword();

    /**
     * Gets the user name to use when connecting to the API (only applicable for Testdroid sources)
     *
     * @return String
     */
    String getUserName();

    /** @see com.obvelor.lisa.mobile.utils.model.Source#query() */
    @Override
    List<TestdroidHandset> query() throws TestdroidException;

}
