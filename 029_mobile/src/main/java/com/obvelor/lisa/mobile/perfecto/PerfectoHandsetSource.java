package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.perfecto.impl.function.PredicateAvailable;
import com.obvelor.lisa.mobile.perfecto.impl.function.PredicateInUse;
import com.obvelor.lisa.mobile.perfecto.impl.function.PredicateIosDeviceFamily;
import com.obvelor.lisa.mobile.perfecto.impl.function.PredicateOs;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

/**
 * Handset listing for one host and credential set, plus shared filter predicates meant for its
 * query results.
 */
public interface PerfectoHandsetSource extends Source<PerfectoHandset>, PerfectoConstants {
    
    /** Predicate to check if the os is Android. */
    static Predicate<PerfectoHandset> IsAndroid = new PredicateOs(OS_ANDROID);
    /** Predicate to check if a handset is available. */
    static Predicate<PerfectoHandset> IsAvailable = new PredicateAvailable();
    /** Predicate to check if a handset is in use. */
    static Predicate<PerfectoHandset> IsInUse = new PredicateInUse();
    /** Predicate to check if the os is iOS. */
    static Predicate<PerfectoHandset> IsIos = new PredicateOs(OS_IOS);
    /** Predicate to check if the model is an iPad. */
    static Predicate<PerfectoHandset> IsIPad = new PredicateIosDeviceFamily(IosDeviceFamily.IPAD);
    /** Predicate to check if the model is an iPhone. */
    static Predicate<PerfectoHandset> IsIPhone = new PredicateIosDeviceFamily(IosDeviceFamily.IPHONE);
    /** Predicate to check if the model is an iPhone or iPad. */
    static Predicate<PerfectoHandset> IsIPhoneOrIPad = new PredicateIosDeviceFamily(IosDeviceFamily.ANY);
    
    /**
     * Get the host name from which this source is querying.
     * 
     * @return the host name
     */
    String getHostName();
    
    /**
     * Get the credential's password used to authenticate with the mobile service provider.
     * 
     * @return the password credential
     */
    String getPassword();
    
    /**
     * Get the credential's user name used to authenticate with the mobile service provider.
     * 
     * @return the user name
     */
    String getUserName();
    
    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.mobile.utils.model.Source#query()
     */
    @Override
    List<PerfectoHandset> query() throws PerfectoException;
}
