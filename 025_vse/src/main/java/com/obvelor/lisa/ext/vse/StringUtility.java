/*
 * Finds an element's namespace prefix from its closing tag: in the sample, l=25 and m=28, so it
 * prints xs:password.
 */
package com.obvelor.lisa.ext.vse;

public class StringUtility {

	public static void main(String[] args) {
		String name="password";
		String backendResponse="<xs:password>examplepass</xs:password>";
		int l=backendResponse.indexOf("/", backendResponse.indexOf(name));
		int m=backendResponse.indexOf(":", l);
		String prefix=backendResponse.substring(l+1, m+1);
		
		name=prefix+name;
		
		
		System.out.println(name);

	}

	
}
