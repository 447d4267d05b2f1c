/*
 * Defines a JPA entity that holds one row of TESTDATA, a person record with address, contact,
 * birthday and card details, keyed by an int id. It also implements EclipseLink's weaving
 * interfaces by hand. Each public getter, plus equals, hashCode and toString, reads through a
 * _persistence_get_* accessor. That accessor first asks whether the attribute is in the current
 * fetch group and, if not, hands the instance to EntityManagerImpl before returning the field. The
 * _persistence_set_* setters do the same check and then report old and new values to the attached
 * PropertyChangeListener before writing. Session, cache key, primary key and fetch group are all
 * state that EclipseLink attaches to the instance through setters and clears after cloning.
 */
package com.obvelor.lisa.test.data;

import com.obvelor.lisa.annotations.NonNls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Entity mapped to the TESTDATA table.
 */
@Entity
@Table( name = "TESTDATA" )
public class TestData implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

  /**
   * Builds a fully populated instance by writing the fields directly, not through the
   * _persistence_set_* setters. No fetch-group check runs and no change event is fired, even if a
   * listener were attached.
   */
  public TestData( final int id,
                   final String gender,
                   final String givenName,
                   final String middleInitial,
                   final String surname,
                   final String streetAddress,
                   final String city,
                   final String stateCode,
                   final String zipCode,
                   final String country,
                   final String email,
                   final String telephone,
                   final String mothersMaiden,
                   final Date birthday,
                   final String ccType,
                   final String ccNumber,
                   final String ccVerification,
                   final String ccExpires,
                   final String ssn,
                   final String ups ) {

    this.id = id;
    this.gender = gender;
    this.givenName = givenName;
    this.middleInitial = middleInitial;
    this.surname = surname;
    this.streetAddress = streetAddress;
    this.city = city;
    this.stateCode = stateCode;
    this.zipCode = zipCode;
    this.country = country;
    this.email = email;

    // An e-mail address given as only "@domain" gets the given name as its local part.
    if ( this.email != null && this.email.startsWith( "@" ) ) {
      // This depends on givenName having been assigned above, so moving this block earlier would
      // prefix an unset name. For example, given name "Ann" and email "@host" store "Ann@host",
      // while an email without a leading "@" is kept unchanged.
      this.email = this.givenName + this.email;
    }

    this.telephone = telephone;
    this.mothersMaiden = mothersMaiden;
    this.birthday = birthday;
    this.ccType = ccType;
    this.ccNumber = ccNumber;
    this.ccVerification = ccVerification;
    this.ccExpires = ccExpires;
    this.ssn = ssn;
    this.ups = ups;
  }

  /**
   * Like every public getter below, this goes through the matching _persistence_get_* accessor
   * rather than the field. A read of an attribute outside the current fetch group is therefore
   * handed to EntityManagerImpl first.
   */
  public int getId() {

    return this._persistence_get_id();
  }

  public String getGender() {

    return this._persistence_get_gender();
  }

  public String getGivenName() {

    return this._persistence_get_givenName();
  }

  public String getMiddleInitial() {

    return this._persistence_get_middleInitial();
  }

  public String getSurname() {

    return this._persistence_get_surname();
  }

  public String getStreetAddress() {

    return this._persistence_get_streetAddress();
  }

  public String getCity() {

    return this._persistence_get_city();
  }

  public String getStateCode() {

    return this._persistence_get_stateCode();
  }

  public String getZipCode() {

    return this._persistence_get_zipCode();
  }

  public String getCountry() {

    return this._persistence_get_country();
  }

  public String getEmail() {

    return this._persistence_get_email();
  }

  public String getTelephone() {

    return this._persistence_get_telephone();
  }

  public String getMothersMaiden() {

    return this._persistence_get_mothersMaiden();
  }

  public Date getBirthday() {

    return this._persistence_get_birthday();
  }

  public String getCcType() {

    return this._persistence_get_ccType();
  }

  public String getCcNumber() {

    return this._persistence_get_ccNumber();
  }

  public String getCcVerification() {

    return this._persistence_get_ccVerification();
  }

  public String getCcExpires() {

    return this._persistence_get_ccExpires();
  }

  public String getSsn() {

    return this._persistence_get_ssn();
  }

  public String getUps() {

    return this._persistence_get_ups();
  }

  @NonNls
  public String toString() {

    // The identity hash code is included so that two instances with equal field values can still
    // be told apart in logs. Each value is read through a fetch-checking accessor, so printing a
    // partially fetched entity can trigger handling of its unfetched attributes.
    return "TestData [" + System.identityHashCode( this ) + "]{" +
           "id=" + _persistence_get_id() +
           ", gender='" + _persistence_get_gender() + '\'' +
           ", givenName='" + _persistence_get_givenName() + '\'' +
           ", middleInitial='" + _persistence_get_middleInitial() + '\'' +
           ", surname='" + _persistence_get_surname() + '\'' +
           ", streetAddress='" + _persistence_get_streetAddress() + '\'' +
           ", city='" + _persistence_get_city() + '\'' +
           ", stateCode='" + _persistence_get_stateCode() + '\'' +
           ", zipCode='" + _persistence_get_zipCode() + '\'' +
           ", country='" + _persistence_get_country() + '\'' +
           ", email='" + _persistence_get_email() + '\'' +
           ", telephone='" + _persistence_get_telephone() + '\'' +
           ", mothersMaiden='" + _persistence_get_mothersMaiden() + '\'' +
           ", birthday=" + _persistence_get_birthday() +
           ", ccType='" + _persistence_get_ccType() + '\'' +
           ", ccNumber='" + _persistence_get_ccNumber() + '\'' +
           ", ccVerification='" + _persistence_get_ccVerification() + '\'' +
           ", ccExpires='" + _persistence_get_ccExpires() + '\'' +
           ", ssn='" + _persistence_get_ssn() + '\'' +
           ", ups='" + _persistence_get_ups() + '\'' +
           '}';
  }

  /**
   * Compares the id and then all nineteen other fields for value equality, with two nulls counting
   * as equal. All reads go through fetch-checking accessors on both objects, so comparing
   * partially fetched entities can reach EntityManagerImpl for any attribute missing from either
   * fetch group.
   */
  public boolean equals( final Object other ) {

    if ( this == other ) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of any subclass is never equal to a
    // plain TestData, and the reverse holds as well.
    if ( other == null || getClass() != other.getClass() ) {
      return false;
    }

    final TestData testData = (TestData) other;

    // The int id is compared first because it is the cheapest check and ends most mismatches
    // before any string is compared.
    if ( _persistence_get_id() != testData._persistence_get_id() ) {
      return false;
    }
    // Each remaining field follows the same null-safe pattern: if this side is non-null, compare
    // with equals, otherwise require the other side to be null too.
    if ( _persistence_get_birthday() != null ? !_persistence_get_birthday().equals(
            testData._persistence_get_birthday() ) : testData._persistence_get_birthday() != null ) {
      return false;
    }
    if ( _persistence_get_ccExpires() != null ? !_persistence_get_ccExpires().equals(
            testData._persistence_get_ccExpires() ) : testData._persistence_get_ccExpires() != null ) {
      return false;
    }
    if ( _persistence_get_ccNumber() != null ? !_persistence_get_ccNumber().equals(
            testData._persistence_get_ccNumber() ) : testData._persistence_get_ccNumber() != null ) {
      return false;
    }
    if ( _persistence_get_ccType() != null ? !_persistence_get_ccType().equals(
            testData._persistence_get_ccType() ) : testData._persistence_get_ccType() != null ) {
      return false;
    }
    if ( _persistence_get_ccVerification() != null ? !_persistence_get_ccVerification().equals(
            testData._persistence_get_ccVerification() ) : testData._persistence_get_ccVerification() != null ) {
      return false;
    }
    if ( _persistence_get_city() != null ? !_persistence_get_city().equals(
            testData._persistence_get_city() ) : testData._persistence_get_city() != null ) {
      return false;
    }
    if ( _persistence_get_country() != null ? !_persistence_get_country().equals(
            testData._persistence_get_country() ) : testData._persistence_get_country() != null ) {
      return false;
    }
    if ( _persistence_get_email() != null ? !_persistence_get_email().equals(
            testData._persistence_get_email() ) : testData._persistence_get_email() != null ) {
      return false;
    }
    if ( _persistence_get_gender() != null ? !_persistence_get_gender().equals(
            testData._persistence_get_gender() ) : testData._persistence_get_gender() != null ) {
      return false;
    }
    if ( _persistence_get_givenName() != null ? !_persistence_get_givenName().equals(
            testData._persistence_get_givenName() ) : testData._persistence_get_givenName() != null ) {
      return false;
    }
    if ( _persistence_get_middleInitial() != null ? !_persistence_get_middleInitial().equals(
            testData._persistence_get_middleInitial() ) : testData._persistence_get_middleInitial() != null ) {
      return false;
    }
    if ( _persistence_get_mothersMaiden() != null ? !_persistence_get_mothersMaiden().equals(
            testData._persistence_get_mothersMaiden() ) : testData._persistence_get_mothersMaiden() != null ) {
      return false;
    }
    if ( _persistence_get_ssn() != null ? !_persistence_get_ssn().equals(
            testData._persistence_get_ssn() ) : testData._persistence_get_ssn() != null ) {
      return false;
    }
    if ( _persistence_get_stateCode() != null ? !_persistence_get_stateCode().equals(
            testData._persistence_get_stateCode() ) : testData._persistence_get_stateCode() != null ) {
      return false;
    }
    if ( _persistence_get_streetAddress() != null ? !_persistence_get_streetAddress().equals(
            testData._persistence_get_streetAddress() ) : testData._persistence_get_streetAddress() != null ) {
      return false;
    }
    if ( _persistence_get_surname() != null ? !_persistence_get_surname().equals(
            testData._persistence_get_surname() ) : testData._persistence_get_surname() != null ) {
      return false;
    }
    if ( _persistence_get_telephone() != null ? !_persistence_get_telephone().equals(
            testData._persistence_get_telephone() ) : testData._persistence_get_telephone() != null ) {
      return false;
    }
    if ( _persistence_get_ups() != null ? !_persistence_get_ups().equals(
            testData._persistence_get_ups() ) : testData._persistence_get_ups() != null ) {
      return false;
    }
    if ( _persistence_get_zipCode() != null ? !_persistence_get_zipCode().equals(
            testData._persistence_get_zipCode() ) : testData._persistence_get_zipCode() != null ) {
      return false;
    }

    return true;
  }

  /**
   * Combines the id and the same nineteen fields that equals compares, so objects that are equal
   * always get the same hash. Because every field takes part, changing any of them after the
   * object is placed in a hash-based collection moves it to a different bucket.
   */
  public int hashCode() {

    // Starting from the id, each step multiplies by 31 and adds the next field's hash, with null
    // adding 0. Int overflow wraps silently.
    int result = _persistence_get_id();
    // Worked example: with id 2 and gender "F", whose hash is 70, this step gives 31*2+70 = 132.
    // If givenName is null, the next step gives 132*31 = 4092.
    result = 31 * result + ( _persistence_get_gender() != null ? _persistence_get_gender().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_givenName() != null ? _persistence_get_givenName().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_middleInitial() != null ? _persistence_get_middleInitial()
            .hashCode() : 0 );
    result = 31 * result + ( _persistence_get_surname() != null ? _persistence_get_surname().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_streetAddress() != null ? _persistence_get_streetAddress()
            .hashCode() : 0 );
    result = 31 * result + ( _persistence_get_city() != null ? _persistence_get_city().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_stateCode() != null ? _persistence_get_stateCode().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_zipCode() != null ? _persistence_get_zipCode().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_country() != null ? _persistence_get_country().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_email() != null ? _persistence_get_email().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_telephone() != null ? _persistence_get_telephone().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_mothersMaiden() != null ? _persistence_get_mothersMaiden()
            .hashCode() : 0 );
    result = 31 * result + ( _persistence_get_birthday() != null ? _persistence_get_birthday().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_ccType() != null ? _persistence_get_ccType().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_ccNumber() != null ? _persistence_get_ccNumber().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_ccVerification() != null ? _persistence_get_ccVerification()
            .hashCode() : 0 );
    result = 31 * result + ( _persistence_get_ccExpires() != null ? _persistence_get_ccExpires().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_ssn() != null ? _persistence_get_ssn().hashCode() : 0 );
    result = 31 * result + ( _persistence_get_ups() != null ? _persistence_get_ups().hashCode() : 0 );
    return result;
  }

  /**
   * Fixes the serialized form's version, so instances serialized before a field change can still
   * be read back only while this value stays the same.
   */
  private static final long serialVersionUID = -1416412105344617432L;
  /**
   * The primary key, compared first in equals and used as the starting value of hashCode.
   */
  @Id
  private int id;
  private String gender;
  private String givenName;
  private String middleInitial;
  private String surname;
  private String streetAddress;
  private String city;
  private String stateCode;
  private String zipCode;
  private String country;
  @Column( name = "EMAILADDRESS" )
  private String email;
  /**
   * Stored in column TELEPHONENUMBER.
   */
  @Column( name = "TELEPHONENUMBER" )
  private String telephone;
  private String mothersMaiden;
  /**
   * Mapped as a SQL DATE, so only the calendar date of the java.util.Date is persisted and any
   * time of day is not kept.
   */
  @Temporal( TemporalType.DATE )
  private Date birthday;
  private String ccType;
  private String ccNumber;
  /**
   * Stored in column CVV2.
   */
  @Column( name = "CVV2" )
  private String ccVerification;
  private String ccExpires;
  private String ssn;
  private String ups;

  /*
      EclipseLink weaving stuff.
   */

  protected transient Object _persistence_primaryKey;
  /**
   * The listener that _persistence_propertyChange notifies. It is transient, so it is not part of
   * the serialized form, and while it is null no events are fired.
   */
  protected transient PropertyChangeListener _persistence_listener;
  /**
   * Not mapped to a column and skipped by JAXB, yet not Java-transient, so unlike the neighbouring
   * fields it is written when the object is serialized. A null value means every attribute counts
   * as fetched.
   */
  @Transient
  @XmlTransient
  protected FetchGroup _persistence_fetchGroup;
  /**
   * Flag that EclipseLink sets and reads through the two shouldRefreshFetchGroup methods. Nothing
   * else in this class reads it.
   */
  protected transient boolean _persistence_shouldRefreshFetchGroup;
  /**
   * The EclipseLink session this instance is attached to, set and read only through
   * _persistence_setSession and _persistence_getSession.
   */
  protected transient Session _persistence_session;
  /**
   * Cache entry handle for this instance, held only for EclipseLink through the cache-key getter
   * and setter.
   */
  protected transient CacheKey _persistence_cacheKey;

  /**
   * No-argument constructor required by JPA for materializing rows. It is also what
   * _persistence_new uses to create blank instances. All fields keep their defaults: id 0 and
   * every reference null.
   */
  public TestData() {
    super();
  }

  /**
   * Runs on a fresh copy from _persistence_shallow_clone. It detaches the copy from the original's
   * listener, fetch group, session and stored primary key so that changes to the copy are not
   * reported to the original's listener. It returns the same object to allow chaining.
   */
  public Object _persistence_post_clone() {
    this._persistence_listener = null;
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    this._persistence_primaryKey = null;

    return this;
  }

  /**
   * Copies every field by reference through Object.clone, which is allowed because the class
   * implements Cloneable.
   */
  public Object _persistence_shallow_clone() {
    try {
      return super.clone();
    } catch ( Throwable t ) {
      // sneakyThrow never returns; the outer throw only tells the compiler that this path ends.
      // The caught Throwable is rethrown unchanged and unwrapped, even if it is a checked
      // exception.
      throw sneakyThrow( t );
    }
  }

  /**
   * Returns the primary key object EclipseLink stored through _persistence_setId, which is
   * separate from the int id field. It is null until set and again after _persistence_post_clone.
   */
  public Object _persistence_getId() {
    return this._persistence_primaryKey;
  }

  public void _persistence_setId( Object instanceObject ) {
    this._persistence_primaryKey = instanceObject;
  }

  /**
   * Returns whatever cache key EclipseLink last stored. This class never creates or changes one
   * itself.
   */
  public CacheKey _persistence_getCacheKey() {
    return this._persistence_cacheKey;
  }

  public void _persistence_setCacheKey( CacheKey cacheKey ) {
    this._persistence_cacheKey = cacheKey;
  }

  /**
   * Ignores parentEntity and always returns a new, empty instance made by the no-argument
   * constructor.
   */
  public Object _persistence_new( org.eclipse.persistence.internal.descriptors.PersistenceObject parentEntity ) {
    return new TestData();
  }

  /**
   * Gives EclipseLink reflective-style read access to a field by attribute name. Unlike
   * _persistence_get_* it bypasses the fetch-group check, and an unknown name returns null.
   */
  public Object _persistence_get( String attribute ) {
    // Names are matched with ==, that is, by reference, so a caller must pass the same interned
    // string constants used here. An equal but separately built String falls through to the final
    // null.
    if ( attribute == "birthday" ) {
      return this.birthday;
    }
    if ( attribute == "zipCode" ) {
      return this.zipCode;
    }
    if ( attribute == "country" ) {
      return this.country;
    }
    if ( attribute == "gender" ) {
      return this.gender;
    }
    if ( attribute == "city" ) {
      return this.city;
    }
    if ( attribute == "givenName" ) {
      return this.givenName;
    }
    if ( attribute == "telephone" ) {
      return this.telephone;
    }
    if ( attribute == "ccExpires" ) {
      return this.ccExpires;
    }
    if ( attribute == "mothersMaiden" ) {
      return this.mothersMaiden;
    }
    if ( attribute == "ssn" ) {
      return this.ssn;
    }
    if ( attribute == "ccType" ) {
      return this.ccType;
    }
    if ( attribute == "ccNumber" ) {
      return this.ccNumber;
    }
    if ( attribute == "middleInitial" ) {
      return this.middleInitial;
    }
    if ( attribute == "streetAddress" ) {
      return this.streetAddress;
    }
    if ( attribute == "surname" ) {
      return this.surname;
    }
    if ( attribute == "ups" ) {
      return this.ups;
    }
    if ( attribute == "stateCode" ) {
      return this.stateCode;
    }
    if ( attribute == "ccVerification" ) {
      return this.ccVerification;
    }
    // The int id is autoboxed to an Integer here because the method returns Object.
    if ( attribute == "id" ) {
      return this.id;
    }
    if ( attribute == "email" ) {
      return this.email;
    }

    // Reached for any name not listed above, including one that fails the reference check.
    return null;
  }

  /**
   * Writes a field by attribute name with a cast to its type. There is no fetch-group check and no
   * change event, and an unmatched name is silently ignored. A value of the wrong type throws
   * ClassCastException.
   */
  public void _persistence_set( String attribute, Object value ) {
    if ( attribute == "birthday" ) {
      this.birthday = (java.util.Date) value;
      return;
    }
    if ( attribute == "zipCode" ) {
      this.zipCode = (java.lang.String) value;
      return;
    }
    if ( attribute == "country" ) {
      this.country = (java.lang.String) value;
      return;
    }
    if ( attribute == "gender" ) {
      this.gender = (java.lang.String) value;
      return;
    }
    if ( attribute == "city" ) {
      this.city = (java.lang.String) value;
      return;
    }
    if ( attribute == "givenName" ) {
      this.givenName = (java.lang.String) value;
      return;
    }
    if ( attribute == "telephone" ) {
      this.telephone = (java.lang.String) value;
      return;
    }
    if ( attribute == "ccExpires" ) {
      this.ccExpires = (java.lang.String) value;
      return;
    }
    if ( attribute == "mothersMaiden" ) {
      this.mothersMaiden = (java.lang.String) value;
      return;
    }
    if ( attribute == "ssn" ) {
      this.ssn = (java.lang.String) value;
      return;
    }
    if ( attribute == "ccType" ) {
      this.ccType = (java.lang.String) value;
      return;
    }
    if ( attribute == "ccNumber" ) {
      this.ccNumber = (java.lang.String) value;
      return;
    }
    if ( attribute == "middleInitial" ) {
      this.middleInitial = (java.lang.String) value;
      return;
    }
    if ( attribute == "streetAddress" ) {
      this.streetAddress = (java.lang.String) value;
      return;
    }
    if ( attribute == "surname" ) {
      this.surname = (java.lang.String) value;
      return;
    }
    if ( attribute == "ups" ) {
      this.ups = (java.lang.String) value;
      return;
    }
    if ( attribute == "stateCode" ) {
      this.stateCode = (java.lang.String) value;
      return;
    }
    if ( attribute == "ccVerification" ) {
      this.ccVerification = (java.lang.String) value;
      return;
    }
    if ( attribute == "id" ) {
      // The value is unboxed into the int field, so passing null for "id" throws
      // NullPointerException.
      this.id = (Integer) value;
      return;
    }
    if ( attribute == "email" ) {
      this.email = (java.lang.String) value;
      return;
    }
  }

  /**
   * Each _persistence_get_* accessor below follows this shape: check the fetch group, then return
   * the raw field.
   */
  public java.util.Date _persistence_get_birthday() {
    this._persistence_checkFetched( "birthday" );
    return this.birthday;
  }

  /**
   * Each _persistence_set_* setter below keeps this order: the fetch check, then the change event
   * with the still-unchanged field as old value, then the assignment. Assigning first would report
   * the new value as both old and new.
   */
  public void _persistence_set_birthday( java.util.Date inst ) {
    this._persistence_checkFetchedForSet( "birthday" );
    this._persistence_propertyChange( "birthday", this.birthday, inst );
    this.birthday = inst;
  }

  public java.lang.String _persistence_get_zipCode() {
    this._persistence_checkFetched( "zipCode" );
    return this.zipCode;
  }

  public void _persistence_set_zipCode( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "zipCode" );
    this._persistence_propertyChange( "zipCode", this.zipCode, inst );
    this.zipCode = inst;
  }

  public java.lang.String _persistence_get_country() {
    this._persistence_checkFetched( "country" );
    return this.country;
  }

  public void _persistence_set_country( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "country" );
    this._persistence_propertyChange( "country", this.country, inst );
    this.country = inst;
  }

  public java.lang.String _persistence_get_gender() {
    this._persistence_checkFetched( "gender" );
    return this.gender;
  }

  public void _persistence_set_gender( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "gender" );
    this._persistence_propertyChange( "gender", this.gender, inst );
    this.gender = inst;
  }

  public java.lang.String _persistence_get_city() {
    this._persistence_checkFetched( "city" );
    return this.city;
  }

  public void _persistence_set_city( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "city" );
    this._persistence_propertyChange( "city", this.city, inst );
    this.city = inst;
  }

  public java.lang.String _persistence_get_givenName() {
    this._persistence_checkFetched( "givenName" );
    return this.givenName;
  }

  public void _persistence_set_givenName( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "givenName" );
    this._persistence_propertyChange( "givenName", this.givenName, inst );
    this.givenName = inst;
  }

  public java.lang.String _persistence_get_telephone() {
    this._persistence_checkFetched( "telephone" );
    return this.telephone;
  }

  public void _persistence_set_telephone( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "telephone" );
    this._persistence_propertyChange( "telephone", this.telephone, inst );
    this.telephone = inst;
  }

  public java.lang.String _persistence_get_ccExpires() {
    this._persistence_checkFetched( "ccExpires" );
    return this.ccExpires;
  }

  public void _persistence_set_ccExpires( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "ccExpires" );
    this._persistence_propertyChange( "ccExpires", this.ccExpires, inst );
    this.ccExpires = inst;
  }

  public java.lang.String _persistence_get_mothersMaiden() {
    this._persistence_checkFetched( "mothersMaiden" );
    return this.mothersMaiden;
  }

  public void _persistence_set_mothersMaiden( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "mothersMaiden" );
    this._persistence_propertyChange( "mothersMaiden", this.mothersMaiden, inst );
    this.mothersMaiden = inst;
  }

  public java.lang.String _persistence_get_ssn() {
    this._persistence_checkFetched( "ssn" );
    return this.ssn;
  }

  public void _persistence_set_ssn( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "ssn" );
    this._persistence_propertyChange( "ssn", this.ssn, inst );
    this.ssn = inst;
  }

  public java.lang.String _persistence_get_ccType() {
    this._persistence_checkFetched( "ccType" );
    return this.ccType;
  }

  public void _persistence_set_ccType( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "ccType" );
    this._persistence_propertyChange( "ccType", this.ccType, inst );
    this.ccType = inst;
  }

  public java.lang.String _persistence_get_ccNumber() {
    this._persistence_checkFetched( "ccNumber" );
    return this.ccNumber;
  }

  public void _persistence_set_ccNumber( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "ccNumber" );
    this._persistence_propertyChange( "ccNumber", this.ccNumber, inst );
    this.ccNumber = inst;
  }

  public java.lang.String _persistence_get_middleInitial() {
    this._persistence_checkFetched( "middleInitial" );
    return this.middleInitial;
  }

  public void _persistence_set_middleInitial( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "middleInitial" );
    this._persistence_propertyChange( "middleInitial", this.middleInitial, inst );
    this.middleInitial = inst;
  }

  public java.lang.String _persistence_get_streetAddress() {
    this._persistence_checkFetched( "streetAddress" );
    return this.streetAddress;
  }

  public void _persistence_set_streetAddress( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "streetAddress" );
    this._persistence_propertyChange( "streetAddress", this.streetAddress, inst );
    this.streetAddress = inst;
  }

  public java.lang.String _persistence_get_surname() {
    this._persistence_checkFetched( "surname" );
    return this.surname;
  }

  public void _persistence_set_surname( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "surname" );
    this._persistence_propertyChange( "surname", this.surname, inst );
    this.surname = inst;
  }

  public java.lang.String _persistence_get_ups() {
    this._persistence_checkFetched( "ups" );
    return this.ups;
  }

  public void _persistence_set_ups( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "ups" );
    this._persistence_propertyChange( "ups", this.ups, inst );
    this.ups = inst;
  }

  public java.lang.String _persistence_get_stateCode() {
    this._persistence_checkFetched( "stateCode" );
    return this.stateCode;
  }

  public void _persistence_set_stateCode( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "stateCode" );
    this._persistence_propertyChange( "stateCode", this.stateCode, inst );
    this.stateCode = inst;
  }

  public java.lang.String _persistence_get_ccVerification() {
    this._persistence_checkFetched( "ccVerification" );
    return this.ccVerification;
  }

  public void _persistence_set_ccVerification( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "ccVerification" );
    this._persistence_propertyChange( "ccVerification", this.ccVerification, inst );
    this.ccVerification = inst;
  }

  public int _persistence_get_id() {
    this._persistence_checkFetched( "id" );
    return this.id;
  }

  public void _persistence_set_id( int inst ) {
    this._persistence_checkFetchedForSet( "id" );
    // Both values are boxed into new Integer objects, which are always distinct references.
    // Because _persistence_propertyChange compares by reference, setting id 5 to 5 still fires an
    // event.
    this._persistence_propertyChange( "id", new Integer( this.id ), new Integer( inst ) );
    this.id = inst;
  }

  public java.lang.String _persistence_get_email() {
    this._persistence_checkFetched( "email" );
    return this.email;
  }

  public void _persistence_set_email( java.lang.String inst ) {
    this._persistence_checkFetchedForSet( "email" );
    this._persistence_propertyChange( "email", this.email, inst );
    this.email = inst;
  }

  /**
   * Returns the listener last given to _persistence_setPropertyChangeListener, or null after
   * _persistence_post_clone.
   */
  public PropertyChangeListener _persistence_getPropertyChangeListener() {
    return this._persistence_listener;
  }

  public void _persistence_setPropertyChangeListener( PropertyChangeListener listener ) {
    this._persistence_listener = listener;
  }

  /**
   * Shared by all _persistence_set_* setters to report a change to the listener, with this
   * instance as the event source.
   */
  public void _persistence_propertyChange( String property, Object oldValue, Object newValue ) {
    // The != test compares references, not equals, so passing the same String object fires
    // nothing, while two distinct but equal Strings still fire an event. With no listener
    // attached, nothing is fired.
    if ( ( this._persistence_listener != null ) && ( oldValue != newValue ) ) {
      this._persistence_listener.propertyChange(
              new PropertyChangeEvent( this, property, oldValue, newValue ) );
    }
  }

  /**
   * Returns the session last stored, or null after cloning.
   */
  public org.eclipse.persistence.sessions.Session _persistence_getSession() {
    return this._persistence_session;
  }

  public void _persistence_setSession( org.eclipse.persistence.sessions.Session session ) {
    this._persistence_session = session;
  }

  /**
   * Returns the fetch group that controls which attributes count as loaded. Null means all of them
   * are loaded.
   */
  public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
    return _persistence_fetchGroup;
  }

  public void _persistence_setFetchGroup( org.eclipse.persistence.queries.FetchGroup fetchGroup ) {
    this._persistence_fetchGroup = fetchGroup;
  }

  /**
   * Deliberately does nothing, so calling it leaves _persistence_fetchGroup unchanged.
   */
  public void _persistence_resetFetchGroup() {
    // none
  }

  /**
   * Returns only the flag stored by the setter below. No logic in this class depends on it.
   */
  public boolean _persistence_shouldRefreshFetchGroup() {
    return _persistence_shouldRefreshFetchGroup;
  }

  public void _persistence_setShouldRefreshFetchGroup( boolean shouldRefreshFetchGroup ) {
    this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
  }

  /**
   * Returns true when there is no fetch group, since the whole object is then treated as loaded.
   * Otherwise the fetch group decides whether the named attribute is included.
   */
  public boolean _persistence_isAttributeFetched( String attribute ) {
    return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(
            attribute );
  }

  /**
   * Called before every read accessor returns its field. It hands unfetched attributes to
   * EntityManagerImpl and does nothing when the attribute is already fetched.
   */
  public void _persistence_checkFetched( String attribute ) {
    if ( !this._persistence_isAttributeFetched( attribute ) ) {
      EntityManagerImpl.processUnfetchedAttribute( (FetchGroupTracker) this, attribute );
    }
  }

  /**
   * The write-side counterpart, called first by every _persistence_set_* setter, so an unfetched
   * attribute is handed to EntityManagerImpl before the change event and the assignment.
   */
  public void _persistence_checkFetchedForSet( String attribute ) {
    if ( !this._persistence_isAttributeFetched( attribute ) ) {
      EntityManagerImpl.processUnfetchedAttributeForSet( (FetchGroupTracker) this, attribute );
    }
  }

  /**
   * Lets a checked Throwable escape without a throws clause. At the call site T is inferred as
   * RuntimeException, so the compiler accepts it, while at run time the original object is thrown
   * as is.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T {
    // The cast to T is unchecked and erased, so no cast check happens at run time and the exact
    // original Throwable propagates.
    throw (T) t;
  }
}
