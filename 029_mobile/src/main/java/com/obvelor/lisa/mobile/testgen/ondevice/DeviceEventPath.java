/*
 * Splits an event path into an element type, an optional bracketed predicate and an x,y pair.
 * Parsing happens once in the constructor; a path that does not match leaves type and predicate
 * null and both coordinates zero.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import java.awt.Dimension;
import java.awt.Point;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to help with parsing paths on device events.
 * 
 * Event paths look like "UIView@0.00,75.00".
 */
public class DeviceEventPath {

    /**
     * The leading group is greedy, so when a path holds several '@' characters the type runs up to
     * the last one that still allows a match.
     */
    private static final Pattern pathRegex = Pattern.compile("(.+)@([\\d\\.]+),([\\d\\.]+)");
    private static final Pattern typePredicateRegex = Pattern.compile("(.+)\\[(.+)\\]");
    
    private final String path;
    private final String type;
    private final String predicate;
    private final double x;
    private final double y;
    
    public DeviceEventPath(String path) {
        this.path = path;
        
        double x = 0, y = 0;
        String type = null;
        String predicate = null;
        
        
        Matcher pathMatcher = pathRegex.matcher(path);
        if( pathMatcher.matches() ) {
            type = pathMatcher.group(1);
            x = Double.parseDouble(pathMatcher.group(2));
            y = Double.parseDouble(pathMatcher.group(3));
            
            // For "UITableViewCell[Author]@1.00,154.00" the type becomes UITableViewCell, the
            // predicate Author, x 1.0 and y 154.0.
            Matcher typeMatcher = typePredicateRegex.matcher(type);
            if( typeMatcher.matches() ) {
                type = typeMatcher.group(1);
                predicate = typeMatcher.group(2);
            }
        }
        
        this.type = type;
        this.predicate = predicate;
        this.x = x;
        this.y = y;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getPredicate() {
        return predicate;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
    
    public Point getPosition(Dimension screenSize, double pixelScale) {
        // Multiplies each coordinate by the screen dimension, divides by pixelScale and truncates:
        // x 0.5 with width 320 and scale 2 gives 80.
        Point position = new Point((int) (x * screenSize.width / pixelScale), (int) (y * screenSize.height / pixelScale));
        return position;
    }
}
