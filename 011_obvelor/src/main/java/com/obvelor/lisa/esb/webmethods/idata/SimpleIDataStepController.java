/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.obvelor.lisa.esb.webmethods.idata;

public class SimpleIDataStepController
{
}
