/*
 * Reads a plain-text rules file line by line and turns each rule into registration calls on Rules.
 * loadCustomRules finds the file from the lisa.pathfinder.rules system property, falling back to
 * rules.properties in the agent directory. It passes every line not starting with '#' to
 * parseRule. parseRule splits the line into tokens with StringUtils.split, picks the rule kind
 * from the first token compared in lower case, reads the following key=value tokens into locals
 * with defaults, then makes one Rules call. A line that throws is reported and skipped, so later
 * lines still load.
 */
package com.obvelor.lisa.remote.instrument;

import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class RulesParser {
    
    /**
     * Name of the system property that, when set, replaces the default rules path. getRulesFile
     * must resolve the path the same way loadCustomRules does.
     */
    private final static String RULES_SYS_PROP = "lisa.pathfinder.rules";
    /**
     * Default file name, looked up inside FileUtils.getAgentDir().
     */
    private final static String RULES_FILE = "rules.properties";
    
    /**
     * Rule keywords and token keys, mostly compared against the lower-cased token so any case
     * works in the file. PACKAGE and IP are compared as written, and the sink keys are matched
     * with startsWith, so those must be lower case.
     */
    private final static String INTERCEPT = "intercept";
    private final static String EXCLUDE = "exclude";
    private final static String INCLUDE = "include";
    private final static String TRACK = "track";
    private final static String VIRTUALIZE = "virtualize";
    private final static String PROTOCOL = "protocol";
    private final static String TRANSFORM = "transform";
    private final static String CODE = "code";
    private final static String CLASS = "class";
    private final static String METHOD = "method";
    private final static String SIGNATURE = "signature";
    private final static String DELAY = "delay";
    private final static String PUSH = "push";
    private final static String SINK = "sink";
    private final static String DRIVER = "driver";
    private final static String URL = "url";
    private final static String USER = "user";
    private final static String PASSWORD = "password";
    private final static String PROPERTY = "property";
    private final static String KEY = "key";
    private final static String VALUE = "value";
    private final static String CATEGORY = "category";
    /**
     * Key for the minimum passed to setMinCodeLength on intercept rules; CODE_VARS below feeds
     * setMinCodeVars the same way.
     */
    private final static String CODE_LENGTH = "bytecodes";
    private final static String CODE_VARS = "vars";
    private final static String WHITELIST = "whitelist";
    private final static String PACKAGE = "package";
    private final static String LOAD_BALANCER = "loadbalancer";
    private final static String IP = "ip";
    
    /**
     * When the file is absent it only prints a message and leaves Rules as it was. An IOException
     * while opening or reading stops the load and prints a stack trace, but rules parsed from
     * earlier lines stay registered.
     */
    public static void loadCustomRules() {
        try { 
            // look for lisa.pathfinder.rules system property first
            String rulesLocation = System.getProperty(RULES_SYS_PROP, FileUtils.getAgentDir()+File.separator+RULES_FILE);
            
            if(!(new File(rulesLocation)).exists()){
                System.out.println("No custom rules loaded from " + rulesLocation);
            }else{
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(rulesLocation)));
                try { 
                    String line = br.readLine();
                    while(line!=null) {
                        // Only lines whose very first character is '#' are skipped; an indented
                        // '#' line is still handed to parseRule.
                        if(!line.startsWith("#")) {
                            try { 
                                // The per-line catch turns parse errors, such as a
                                // NumberFormatException from a non-numeric bytecodes value, into a
                                // message on stderr. The rest of the file still loads.
                                parseRule(line);
                            }
                            catch(Exception e) { 
                                System.err.println("Error parsing custom rule " + line + ": " + e);
                            }
                        }
                        line = br.readLine();
                    }
                }
                finally {
                    // Closing in finally releases the file even when readLine throws.
                    br.close();
                }
                
                // Printed whenever the file existed and was read to the end, even if some lines
                // failed to parse.
                System.out.println("Loaded rules from " + rulesLocation);
                
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the same path as loadCustomRules without checking that the file exists.
     */
    public static File getRulesFile() {
        return new File(System.getProperty(RULES_SYS_PROP, FileUtils.getAgentDir()+File.separator+RULES_FILE));
    }
    
    /** 
     * Parses a single rule line and updates Rules.java rules structure
     */
    private static void parseRule(String line) {
        // tokens[0] is the rule keyword; each later token is expected as key=value.
        String[] tokens = StringUtils.split(line, ' ', '[', ']');
        
        // Only the second token is read. For example, "track class=com.x.Foo" calls
        // Rules.addTrack("com.x.Foo"); any other key in that position registers nothing.
        if(TRACK.equals(tokens[0].toLowerCase())) {
            String[] kv = StringUtils.split(tokens[1], '=');
            if(CLASS.equals(kv[0].toLowerCase())) {
                Rules.addTrack(kv[1]);
            }
        }
        else if (VIRTUALIZE.equals(tokens[0].toLowerCase())) {
            // The key of the second token selects the virtualize form: class, protocol, transform
            // or track. The checks are separate ifs, but since they compare one key to different
            // words, at most one branch runs.
            String[] kv = StringUtils.split(tokens[1], '=');
            if (CLASS.equals(kv[0].toLowerCase())) {
                // With just the class token it registers the whole class. With more tokens it
                // rescans from the second token, so class=, method= and signature= are all picked
                // up, and any that are not given stay empty.
                if (tokens.length < 3) {
                    Rules.addVirtualize(kv[1]);
                } else {
                    // we have additional method details
                    String clazz = "";
                    String method = "";
                    String signature = "";
                    String skv[];
                    for (int i = 1; i < tokens.length; ++i) {
                        skv = StringUtils.split(tokens[i], '=');
                        if (CLASS.equals(skv[0].toLowerCase())) {
                            clazz = skv[1];
                        } else if (METHOD.equals(skv[0].toLowerCase())) {
                            method = skv[1];
                        } else if (SIGNATURE.equals(skv[0].toLowerCase())) {
                            signature = skv[1];
                        }
                    }
                    // The class name is passed both as the key and inside the MethodInfo.
                    Rules.addVirtualize(clazz, new MethodInfo(clazz, method, signature));
                }
            }
            if (PROTOCOL.equals(kv[0].toLowerCase())) {
                // Properties start at the third token because the second names the protocol. Keys
                // are stored as written and a repeated key keeps its last value, e.g. "virtualize
                // protocol=http a=1 a=2" registers http with {a=2}.
                Map properties = new HashMap();
                for (int i = 2; i < tokens.length; ++i) {
                    String[] pkv = StringUtils.split(tokens[i], '=');
                    properties.put(pkv[0], pkv[1]);
                }
                Rules.addVirtualizeProtocol(kv[1], properties);
            }
            if (TRANSFORM.equals(kv[0].toLowerCase())) {
                // The code is cut from the raw line, not from the tokens. It starts two characters
                // after the first "code" in the line, skipping "=" and the opening bracket, and
                // drops the last character. For "virtualize transform=T code=[x+1]" this yields
                // "x+1".
                String code = line.substring(line.indexOf(CODE) + CODE.length() + 2, line.length() - 1);
                Rules.addVirtualizeTransform(kv[1], code);
            }
            // Here the class comes from the track= token itself, e.g. "virtualize track=com.x.S
            // method=get code=[...] push=true".
            if (TRACK.equals(kv[0].toLowerCase())) {
                String clazz = "";
                String method = "";
                String signature = "";
                String code = "";
                boolean push = false;
                
                for (int i = 1; i < tokens.length; ++i) {
                    String[] skv = StringUtils.split(tokens[i], '=');
                    if (TRACK.equals(skv[0].toLowerCase())) {
                        clazz = skv[1];
                    } else if (METHOD.equals(skv[0].toLowerCase())) {
                        method = skv[1];
                    } else if (SIGNATURE.equals(skv[0].toLowerCase())) {
                        signature = skv[1];
                    } else if (CODE.equals(skv[0].toLowerCase())) {
                        code = skv[1];
                    } else if (PUSH.equals(skv[0].toLowerCase())) {
                        // Boolean.valueOf gives true only for "true" in any case; anything else
                        // leaves push false.
                        push = Boolean.valueOf(skv[1]);
                    }
                }
                
                // strip brackets [] off
                if(code.startsWith("[") && code.endsWith("]")) {
                    // Only a value with both brackets is trimmed; an unbracketed code value is
                    // passed on as is.
                    code=code.substring(1, code.length()-1);
                }
                
                Rules.addSessionTracker(clazz, method, signature, code, push);
            }
        }
        else if(INTERCEPT.equals(tokens[0].toLowerCase())) {
            // Unset method and signature default to the "*" wildcard; delay stays "false" and both
            // minimums stay 0 unless given.
            String clazz = "";
            String method = "*";
            String signature = "*";
            String delay = "false";
            int minCodeLength = 0;
            int minCodeVars = 0;
            
            for(int i=1; i<tokens.length; ++i) {
                String[] kv = StringUtils.split(tokens[i], '=');
                if(CLASS.equals(kv[0].toLowerCase())) {
                    clazz = kv[1]; 
                }
                else if(METHOD.equals(kv[0].toLowerCase())) {
                    method = kv[1]; 
                }
                else if(SIGNATURE.equals(kv[0].toLowerCase())) {
                    signature = kv[1]; 
                }
                else if (DELAY.equals(kv[0].toLowerCase())) {
                    delay = kv[1]; 
                }
                else if (CODE_LENGTH.equals(kv[0].toLowerCase())) {
                    minCodeLength = Integer.parseInt(kv[1]); 
                }
                else if (CODE_VARS.equals(kv[0].toLowerCase())) {
                    minCodeVars = Integer.parseInt(kv[1]); 
                }
            }
            
            // Class names beginning with java, sun or com.sun are dropped without a message. The
            // test is on raw characters, so javax. names and any name merely starting with those
            // letters are dropped too. A rule with no class= token passes with an empty class
            // name.
            if(!(clazz.startsWith("java") || clazz.startsWith("sun") || clazz.startsWith("com.sun"))) {
                // addIntercept returns the MethodInfo it registered, which then receives the
                // minimum code length and variable count.
                MethodInfo mi = Rules.addIntercept(clazz, method, signature, Boolean.valueOf(delay).booleanValue());
                mi.setMinCodeLength(minCodeLength);
                mi.setMinCodeVars(minCodeVars);
            }
        }
        else if(EXCLUDE.equals(tokens[0].toLowerCase())) {
            String clazz = "";
            String method = "*";
            String signature = "*";
            
            for(int i=1; i<tokens.length; ++i) {
                String[] kv = StringUtils.split(tokens[i], '=');
                if(CLASS.equals(kv[0].toLowerCase())) {
                    clazz = kv[1]; 
                }
                else if(METHOD.equals(kv[0].toLowerCase())) {
                    method = kv[1]; 
                }
                else if(SIGNATURE.equals(kv[0].toLowerCase())) {
                    signature = kv[1]; 
                }
            }
            
            // Same silent prefix filter as for intercept rules.
            if(!(clazz.startsWith("java") || clazz.startsWith("sun") || clazz.startsWith("com.sun"))) {
                Rules.addExclude(clazz, method, signature);
            }
        }
        else if(INCLUDE.equals(tokens[0].toLowerCase())) {
            String clazz = "";
            String method = "*";
            String signature = "*";
            
            for(int i=1; i<tokens.length; ++i) {
                String[] kv = StringUtils.split(tokens[i], '=');
                if(CLASS.equals(kv[0].toLowerCase())) {
                    clazz = kv[1]; 
                }
                else if(METHOD.equals(kv[0].toLowerCase())) {
                    method = kv[1]; 
                }
                else if(SIGNATURE.equals(kv[0].toLowerCase())) {
                    signature = kv[1]; 
                }
            }
            
            // Same prefix filter, so include rules for those packages never reach Rules.
            if(!(clazz.startsWith("java") || clazz.startsWith("sun") || clazz.startsWith("com.sun"))) {
                Rules.addInclude(clazz, method, signature);
            }
        }
        else if(SINK.equals(tokens[0].toLowerCase())) {
            // Sink tokens are matched by prefix and cut one character after the key rather than
            // split on '='. A value that itself contains '=' is therefore kept whole, e.g.
            // "url=a?b=c" gives "a?b=c". Keys absent from the line stay empty.
            String driver = "";
            String url = "";
            String user = "";
            String password = "";
            
            for(int i=1; i<tokens.length; ++i) {
                if(tokens[i].startsWith(DRIVER)) {
                    driver = tokens[i].substring(DRIVER.length()+1); 
                }
                if(tokens[i].startsWith(URL)) {
                    url = tokens[i].substring(URL.length()+1); 
                }
                if(tokens[i].startsWith(USER)) {
                    user = tokens[i].substring(USER.length()+1); 
                }
                if(tokens[i].startsWith(PASSWORD)) {
                    password = tokens[i].substring(PASSWORD.length()+1); 
                }
            }
            
            // Joined with "::" in driver, url, user, password order, e.g. "d::u::n::" when no
            // password is given.
            Rules.addSink(driver+"::"+url+"::"+user+"::"+password);
        }
        else if(CATEGORY.equals(tokens[0].toLowerCase())) {
            String clazz = "";
            // Stays null when no value= token is present and is then passed to addCategory as
            // null. A non-numeric value throws NumberFormatException, which drops the whole line.
            Integer category = null;
            
            for(int i=1; i<tokens.length; ++i) {
                String[] kv = StringUtils.split(tokens[i], '=');
                if(CLASS.equals(kv[0].toLowerCase())) {
                    clazz = kv[1]; 
                }
                if(VALUE.equals(kv[0].toLowerCase())) {
                    category = Integer.valueOf(kv[1]); 
                }
            }
            
            Rules.addCategory(clazz, category);
        }
        else if(PROPERTY.equals(tokens[0].toLowerCase())) {
            String key = "";
            String value = "";
            
            for(int i=1; i<tokens.length; ++i) {
                String[] kv = StringUtils.split(tokens[i], '=');
                if(KEY.equals(kv[0].toLowerCase())) {
                    key = kv[1]; 
                }
                if(VALUE.equals(kv[0].toLowerCase())) {
                    // The value is taken from the raw line, from one character past the first
                    // "value" to the end, so spaces inside it survive: "property key=a value=x y"
                    // stores "x y".
                    value = line.substring(line.indexOf(VALUE)+VALUE.length()+1,line.length()); 
                }
            }          
            
            // special-case the Pathfinder Console url
            if("lisa.pathfinder.console".equals(key)) {
                value = createPathfinderConsoleUrl(value);
            }
            
            Rules.addProperty(key, value);
        }
        else if(WHITELIST.equals(tokens[0].toLowerCase())) {
            // The key must be exactly "package" in lower case. A trailing '*' is removed, so
            // "com.x.*" is stored as "com.x.".
            String[] kv = StringUtils.split(tokens[1], '=');
            
            if(PACKAGE.equals(kv[0])) {
                String pack = kv[1];
                
                if(kv[1].endsWith("*" )) {
                    pack = pack.substring(0, pack.length()-1);
                }
                Rules.getWhiteList().add(pack);
            }
        }
        else if(LOAD_BALANCER.equals(tokens[0].toLowerCase())) {
            // Only an exact lower-case "ip" key registers an address; other keys are ignored.
            String[] kv = StringUtils.split(tokens[1], '=');
            
            if(IP.equals(kv[0])) {
                Rules.getLoadBalancers().add(kv[1]);
            }
        }
    }
    
    private static String createPathfinderConsoleUrl(String value) {
        if(value == null || ("").equals(value)) {
            value = "http://localhost:1505";
        }
        value = value.replaceAll("localhost|127\\.0\\.0\\.1", SocketUtils.getFirstNonLoopbackAddress(false));
        // add the LISA UI query parameter to the rules value
        return MessageFormat.format("{0}/index.html?lisaPortal=pathfinder", value);
    }
   
}
