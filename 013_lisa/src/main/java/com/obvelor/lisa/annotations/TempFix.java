/*
 * Source-level marker with default class retention; TempFixProcessor reads dueDate and author.
 */
package com.obvelor.lisa.annotations;

public @interface TempFix {
	String dueDate();

	String author();
}
