/*
 * Builds the same stored user two ways, through createPojoForUser and through convertDbUser, and
 * logs each result as XML so the two can be compared by eye.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.model.DbUser;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestAcl
{
	private static Logger						log						= LoggerFactory.getLogger(AclDbUtility.class);
	
	/**
	 * Runs the comparison for the admin and guest accounts and prints each returned flag.
	 */
	public static void main(String[] args)
	{
		System.out.println("testUserEquivalence"+testUserEquivalence("admin"));
		System.out.println("testUserEquivalence"+testUserEquivalence("guest"));
		
	}
	

	
	public static boolean testUserEquivalence(String userUniqueId){
		log.warn("%%% testUserEquivalence{}", userUniqueId);
		// Each conversion gets its own freshly loaded record, so the two paths do not share one
		// DbUser instance.
		DbUser dbu1 =  AclDbUtility.loadDbUser(userUniqueId);
		User u1 = AclDbUtility.createPojoForUser(dbu1);
		DbUser dbu2 =  AclDbUtility.loadDbUser(userUniqueId);
		User u2 = AclDbUtility.convertDbUser(dbu2);
		StringWriter buffer = new StringWriter(2000); 
		PrintWriter pw = new PrintWriter(buffer);
		u1.writeXML(pw);
		log.warn("ORIGINAL USER");
		log.warn(buffer.toString());
		
		// A new buffer keeps the second dump from repeating the first user's XML.
		buffer = new StringWriter(2000); 
		pw = new PrintWriter(buffer);
		u2.writeXML(pw);
		log.warn("NEW USER");
		log.warn(buffer.toString());
		
		return false;
	}
}
