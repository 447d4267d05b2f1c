/*
 * Same settings as the copybook config, as a distinct type for CICS.
 */
package com.obvelor.lisa.vse;

public class CICSCopybookDataProtocolConfig extends CopybookDataProtocolConfig
{
}
