/*
 * Declares an empty class with no fields or methods.
 */
package com.obvelor.lisa.web.recorder;

public class RecorderBrowser
{
}
