/*
 * Builds predicates that test a Selenium WebElement's state, text, properties, position or size
 * against expected values, and saves and restores some of them through a ParameterList. Static
 * factories pick a private nested subclass by predicate type, and each subclass's evaluate reads
 * the matching WebElement accessor and compares the result. The base saveToParameterList writes
 * the type name, and subclasses add their own keys after calling it. fromParameters reads the type
 * back and delegates to the boolean or string subclass, while the location and size predicates
 * combine two inclusive integer range checks and refuse to be saved.
 */
package com.obvelor.lisa.mobile.query;

import com.obvelor.util.ParameterList;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Specifies predicates which can be evaluated on web elements to find a matching target.
 */
public abstract class MobileTargetPredicate {

	/**
	 * Holds the enum constant name that saveToParameterList writes and fromParameters turns back
	 * into a type with valueOf.
	 */
	public static final String PREDICATE_TYPE_KEY = "PredicateType";
	
	/**
	 * Keys for subclass fields, stored as strings; the boolean flags are written with
	 * Boolean.toString and read with Boolean.parseBoolean.
	 */
	public static final String MATCH_VALUE_KEY = "MatchValue";
	public static final String IGNORE_CASE_KEY = "IgnoreCase";
	public static final String PARTIAL_MATCH_KEY = "PartialMatch";
	
	/**
	 * Selects which WebElement accessor evaluate reads; nested subclasses switch on it.
	 */
	protected final WebElementPredicateType predicateType;
	
	/**
	 * Private, so only the nested classes here can extend this type.
	 */
	private MobileTargetPredicate(WebElementPredicateType predicateType) {
		this.predicateType = predicateType;
	}
	
	
	public static MobileTargetPredicate matchEnabled(boolean matchValue) {
		return new BooleanPredicate(WebElementPredicateType.Enabled, matchValue);
	}
	
	public static MobileTargetPredicate matchDisplayed(boolean matchValue) {
		return new BooleanPredicate(WebElementPredicateType.Displayed, matchValue);
	}
	
	public static MobileTargetPredicate matchSelected(boolean matchValue) {
		return new BooleanPredicate(WebElementPredicateType.Selected, matchValue);
	}
	
	/**
	 * For boolean types the string is parsed with Boolean.parseBoolean, so "TRUE" gives true and
	 * "yes" gives false, and ignoreCase and partialMatch are not used. Attribute, CssValue,
	 * Location and Size return null because they need a property key or numeric bounds.
	 */
	public static MobileTargetPredicate matchValue(WebElementPredicateType predicateType, String matchValue, boolean ignoreCase, boolean partialMatch) {
		switch (predicateType) {
		case Displayed :
		case Enabled :
		case Selected : return new BooleanPredicate(predicateType, Boolean.parseBoolean(matchValue));
		case TagName :
		case Text : return new StringPredicate(predicateType, matchValue, ignoreCase, partialMatch);
		default: return null;
		}
	}
	
	/**
	 * Returns null when the PredicateType key is absent or names a type other than the five
	 * boolean and string ones; an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public static MobileTargetPredicate fromParameters(ParameterList parameters) {
		String typeProp = parameters.get(PREDICATE_TYPE_KEY);
		if (typeProp == null) {
			return null;
		}
		
		WebElementPredicateType predicateType = WebElementPredicateType.valueOf(typeProp);
		switch (predicateType) {
		case Displayed : 
		case Enabled : 
		case Selected : return BooleanPredicate.fromParameters(predicateType, parameters);
		case TagName :
		case Text : return StringPredicate.fromParameters(predicateType, parameters);
		default: return null;
		}
	}
	
	public static MobileTargetPredicate matchText(String matchValue, boolean ignoreCase, boolean partialMatch) {
		return new StringPredicate(WebElementPredicateType.Text, matchValue, ignoreCase, partialMatch);
	}
	
	
	public static MobileTargetPredicate matchTagName(String matchValue, boolean ignoreCase, boolean partialMatch) {
		return new StringPredicate(WebElementPredicateType.TagName, matchValue, ignoreCase, partialMatch);
	}
	
	/**
	 * The key is the attribute or CSS property name whose value getValue reads at evaluation time.
	 */
	public static MobileTargetPredicate matchAttribute(String key, String matchValue, boolean ignoreCase, boolean partialMatch) {
		return new PropertyStringPredicate(WebElementPredicateType.Attribute, key, matchValue, ignoreCase, partialMatch);
	}
	
	public static MobileTargetPredicate matchCssValue(String key, String matchValue, boolean ignoreCase, boolean partialMatch) {
		return new PropertyStringPredicate(WebElementPredicateType.CssValue, key, matchValue, ignoreCase, partialMatch);
	}
	
	public static MobileTargetPredicate matchLocation(int x, int y) {
		return new LocationPredicate(x, y);
	}
	
	/**
	 * Bounds are inclusive, so matchLocation(x, y) behaves exactly like matchLocationRange(x, x,
	 * y, y); the same holds for the size factories.
	 */
	public static MobileTargetPredicate matchLocationRange(int minX, int maxX, int minY, int maxY) {
		return new LocationPredicate(minX, maxX, minY, maxY);
	}
	
	public static MobileTargetPredicate matchSize(int width, int height) {
		return new SizePredicate(width, height);
	}
	
	public static MobileTargetPredicate matchSizeRange(int minWidth, int maxWidth, int minHeight, int maxHeight) {
		return new SizePredicate(minWidth, maxWidth, minHeight, maxHeight);
	}
	
	
	
	/**
	 * Evaluates the predicate on the given web element.
	 * 
	 * @param target the web element on which to evaluate the predicate
	 * @return {@code true} if the predicate's value matches the expected value,
	 * {@code false} otherwise.
	 */
	public abstract boolean evaluate(WebElement target);
	
	
	
	/**
	 * Matches when the element's displayed, enabled or selected flag equals the expected value.
	 */
	private static class BooleanPredicate extends MobileTargetPredicate {

		private final boolean matchValue;
		
		private BooleanPredicate(WebElementPredicateType predicateType, boolean matchValue) {
			super(predicateType);
			this.matchValue = matchValue;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean evaluate(WebElement target) {
			boolean value = false;
			switch (predicateType) {
			case Displayed : value = target.isDisplayed(); break;
			case Enabled : value = target.isEnabled(); break;
			case Selected : value = target.isSelected(); break;
			default: throw new IllegalArgumentException("Invalid boolean predicate " + predicateType);
			}
			// Compares rather than returning the flag, so matchEnabled(false) matches disabled
			// elements.
			return matchValue == value;
		}

		@Override
		public void saveToParameterList(ParameterList parameters) {
			super.saveToParameterList(parameters);
			parameters.put(MATCH_VALUE_KEY, Boolean.toString(matchValue));
		}
		
		public static BooleanPredicate fromParameters(
				WebElementPredicateType predicateType, ParameterList parameters) {
			// A missing key reads as null, and parseBoolean(null) is false.
			boolean matchValue = Boolean.parseBoolean(parameters.get(MATCH_VALUE_KEY));
			return new BooleanPredicate(predicateType, matchValue);
		}
		
	}
	
	private static class StringPredicate extends MobileTargetPredicate {

		private final String matchValue;
		private final boolean ignoreCase;
		private final boolean partialMatch;
		
		private StringPredicate(WebElementPredicateType predicateType, String matchValue, boolean ignoreCase, boolean partialMatch) {
			super(predicateType);
			// The expected value is lower-cased once here, so evaluate only has to lower-case the
			// element's value; with ignoreCase true a null matchValue throws NullPointerException.
			this.matchValue = ignoreCase ? matchValue.toLowerCase() : matchValue;
			this.ignoreCase = ignoreCase;
			this.partialMatch = partialMatch;
		}
		
		/**
		 * Overridden by PropertyStringPredicate, so the null check and comparison in evaluate are
		 * shared by all string-valued predicates.
		 */
		protected String getValue(WebElement target) {
			switch (predicateType) {
			case TagName: return target.getTagName();
			case Text : return target.getText();
			default: throw new IllegalArgumentException("Invalid string predicate " + predicateType);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean evaluate(WebElement target) {
			String value = getValue(target);
			// The element value can be null, for instance an absent attribute, and then it does
			// not match.
			if (value == null) {
				return false;
			}
			if (ignoreCase) {
				value = value.toLowerCase();
			}
			
			// Example: matchValue "log" with ignoreCase true against text "Logout" compares
			// "logout", so a partial match is true and an exact match is false.
			if (partialMatch) {
				return value.contains(matchValue);
			} else {
				return value.equals(matchValue);
			}
		}

		@Override
		public void saveToParameterList(ParameterList parameters) {
			super.saveToParameterList(parameters);
			// When ignoreCase is true this is the already lower-cased value, so reloading it gives
			// the same matching behaviour.
			parameters.put(MATCH_VALUE_KEY, matchValue);
			parameters.put(IGNORE_CASE_KEY, Boolean.toString(ignoreCase));
			parameters.put(PARTIAL_MATCH_KEY, Boolean.toString(partialMatch));
		}
		
		public static StringPredicate fromParameters(
				WebElementPredicateType predicateType, ParameterList parameters) {
			String matchValue = parameters.get(MATCH_VALUE_KEY);
			boolean ignoreCase = Boolean.parseBoolean(parameters.get(IGNORE_CASE_KEY));
			boolean partialMatch = Boolean.parseBoolean(parameters.get(PARTIAL_MATCH_KEY));
			return new StringPredicate(predicateType, matchValue, ignoreCase, partialMatch);
		}
		
	}
	
	/**
	 * Reuses StringPredicate's matching and differs only in reading a named attribute or CSS value
	 * instead of tag name or text.
	 */
	private static class PropertyStringPredicate extends StringPredicate {
		
		private static final String PROPERTY_KEY = "PropertyKey";
		
		private final String propertyKey;
		
		private PropertyStringPredicate(WebElementPredicateType predicateType, String key, String matchValue, boolean ignoreCase, boolean partialMatch) {
			super(predicateType, matchValue, ignoreCase, partialMatch);
			this.propertyKey = key;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getValue(WebElement target) {
			switch (predicateType) {
			case Attribute: return target.getAttribute(propertyKey);
			case CssValue : return target.getCssValue(propertyKey);
			default: throw new IllegalArgumentException("Invalid property string predicate " + predicateType);
			}
		}

		@Override
		public void saveToParameterList(ParameterList parameters) {
			super.saveToParameterList(parameters);
			// Adds the property key after the type, match value and flags written by the
			// superclass.
			parameters.put(PROPERTY_KEY, propertyKey);
		}
		
		
	}
	
	/**
	 * Inclusive integer range check; the single-value constructor sets both bounds to the same
	 * number for an exact match.
	 */
	private static abstract class IntegerPredicate extends MobileTargetPredicate {
		
		private final int minValue;
		private final int maxValue;
		
		private IntegerPredicate(WebElementPredicateType predicateType, int matchValue) {
			super(predicateType);
			this.minValue = matchValue;
			this.maxValue = matchValue;
		}
		
		private IntegerPredicate(WebElementPredicateType predicateType, int minValue, int maxValue) {
			super(predicateType);
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

		protected abstract int getValue(WebElement target);
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean evaluate(WebElement target) {
			int value = getValue(target);
			
			// Example: with minValue 10 and maxValue 20, values 10 and 20 match and 21 does not;
			// if minValue exceeds maxValue nothing matches.
			return value >= minValue && value <= maxValue;
		}

		@Override
		public void saveToParameterList(ParameterList parameters) {
			// Range predicates cannot be written to a parameter list, and the same exception is
			// thrown by the location and size predicates.
			throw new IllegalStateException();
		}	
		
	}
	
	/**
	 * Matches when both the x and y coordinates of the element's location fall within their
	 * inclusive ranges.
	 */
	private static class LocationPredicate extends MobileTargetPredicate {

		private final IntegerPredicate xPredicate;
		private final IntegerPredicate yPredicate;
		
		private LocationPredicate(int x, int y) {
			this(x, x, y, y);
		}
		
		private LocationPredicate(int minX, int maxX, int minY, int maxY) {
			super(WebElementPredicateType.Location);
			// Each anonymous predicate calls getLocation on its own, so one evaluation may query
			// the element twice.
			this.xPredicate = new IntegerPredicate(WebElementPredicateType.Location, minX, maxX) {
				@Override
				protected int getValue(WebElement target) {
					Point location = target.getLocation();
					return location.getX();
				}
			};
			this.yPredicate = new IntegerPredicate(WebElementPredicateType.Location, minY, maxY) {
				@Override
				protected int getValue(WebElement target) {
					Point location = target.getLocation();
					return location.getY();
				}
			};
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean evaluate(WebElement target) {
			// Short-circuits, so y is not read when x is out of range.
			return xPredicate.evaluate(target) && yPredicate.evaluate(target);
		}

		@Override
		public void saveToParameterList(ParameterList parameters) {
			throw new IllegalStateException();
		}
		
	}
	
	/**
	 * Same structure as LocationPredicate, checking width and height from getSize instead of
	 * coordinates.
	 */
	private static class SizePredicate extends MobileTargetPredicate {

		private final IntegerPredicate widthPredicate;
		private final IntegerPredicate heightPredicate;
		
		private SizePredicate(int width, int height) {
			this(width, width, height, height);
		}
		
		private SizePredicate(int minWidth, int maxWidth, int minHeight, int maxHeight) {
			super(WebElementPredicateType.Size);
			this.widthPredicate = new IntegerPredicate(WebElementPredicateType.Size, minWidth, maxWidth) {
				@Override
				protected int getValue(WebElement target) {
					Dimension size = target.getSize();
					return size.getWidth();
				}
			};
			this.heightPredicate = new IntegerPredicate(WebElementPredicateType.Size, minHeight, maxHeight) {
				@Override
				protected int getValue(WebElement target) {
					Dimension size = target.getSize();
					return size.getHeight();
				}
			};
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean evaluate(WebElement target) {
			// Example: matchSizeRange(100, 200, 20, 40) accepts a 150x30 element but rejects
			// 150x50 on height.
			return widthPredicate.evaluate(target) && heightPredicate.evaluate(target);
		}

		@Override
		public void saveToParameterList(ParameterList parameters) {
			throw new IllegalStateException();
		}
		
	}
	
	/**
	 * Saves the predicate into the given parameter list.
	 * 
	 * @param parameters the parameter list to which to save the predicate
	 */
	public void saveToParameterList(ParameterList parameters) {
		// Subclasses call this first and then add their own keys, so every saved predicate carries
		// its type for fromParameters.
		parameters.put(PREDICATE_TYPE_KEY, predicateType.name());
	}
	
}
