/*
 * Holds upper-case HTML tag names, plus the values of the INPUT element's type attribute, as
 * static strings grouped by purpose: frames, head, block text, font styles, phrase markup, lists,
 * forms, input types, tables, embedded objects, images and body. Callers read the fields directly
 * by name, and the class is never instantiated.
 */
package com.obvelor.util.html;

/**
 * html tag names, organized so its easy to find what you are looking for
 * 
 */
public class HTML_Constants
{
  /**
   * The fields are plain static, not final, so an assignment from any code changes the value every
   * later reader sees.
   */
  public static String html     = "HTML";
  public static String comment = "COMMENT";
  public static String frameset = "FRAMESET";
  public static String frame    = "FRAME";
  public static String noframes = "NOFRAMES";
  
  public static String head = "HEAD";
  public static String base = "BASE";
  public static String basefont = "BASEFONT";
  public static String isindex = "ISINDEX";
  public static String link = "LINK";
  public static String meta = "META";
  public static String nextid = "NEXTID";
  public static String title = "TITLE";
  
  public static String a = "A";
  public static String address = "ADDRESS";
  public static String blockquote = "BLOCKQUOTE"; 
  public static String br = "BR";
  public static String center = "CENTER";
  public static String div = "DIV";
  public static String font = "FONT";
  /**
   * Holds only the letter H with no heading level digit, so it is not equal to a full heading name
   * such as H1.
   */
  public static String h = "H";
  public static String listing = "LISTING";
  public static String nobr = "NOBR";
  public static String p = "P";
  public static String plaintext = "PLAINTEXT";
  public static String pre = "PRE";
  public static String wbr = "WBR";
  public static String xmp = "XMP";
  
  public static String b = "B";
  public static String big = "BIG";
  public static String blink = "BLINK";
  public static String i = "I";
  public static String small = "SMALL";
  public static String strike = "STRIKE";
  public static String sub = "SUB";
  public static String sup = "SUP";
  public static String tt = "TT";
  
  public static String cite = "CITE";
  public static String code = "CODE";
  public static String dfn = "DFN";
  public static String em = "EM";
  public static String kbd = "KBD";
  public static String samp = "SAMP";
  public static String strong = "STRONG";
  /**
   * The field is named vari while its value is VAR.
   */
  public static String vari = "VAR";
  
  public static String dl = "DL";
  public static String dt = "DT";
  public static String dd = "DD";
  public static String dir = "DIR";
  public static String li = "LI";
  public static String menu = "MENU";
  public static String ol = "OL";
  public static String ul = "UL";
  
  public static String form = "FORM";
  public static String input = "INPUT";
  public static String select = "SELECT";
  public static String option = "OPTION";
  public static String textarea = "TEXTAREA";
  
  /**
   * This group holds values of the INPUT element's type attribute rather than tag names, though
   * BUTTON is also a tag name of its own.
   */
  public static String text = "TEXT";
  public static String radio = "RADIO";
  public static String checkbox = "CHECKBOX";
  public static String hidden =   "HIDDEN";
  public static String submit =   "SUBMIT";
  public static String button =   "BUTTON";
  public static String image = "IMAGE";
  
  public static String table   = "TABLE";
  public static String caption = "CAPTION";
  public static String tr      = "TR";
  public static String td      = "TD";
  public static String th      = "TH";
  
  /**
   * Tags for embedded applets, their parameters and background sound.
   */
  public static String applet = "APPLET";
  public static String param = "PARAM";
  public static String bgsound = "BGSOUND";
  
  public static String hr = "HR";
  public static String img = "IMG";
  public static String map = "MAP";
  public static String area = "AREA";
  
  public static String marquee = "MARQUEE";
  
  public static String body = "BODY";
  
  /**
   * Private constructor, so no instance can be made outside this class and all use goes through
   * the static fields.
   */
  private HTML_Constants() {}
}
