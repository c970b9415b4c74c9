/*
 * Implements the l callback. Each of a, b and c logs a result line, closes the LicenseChecker's
 * log writer, then calls the listener's onError with 1, -1 or -2 respectively.
 */
package com.dorlalin.free.tapemachine.engine;

final class LicenseCallback implements com.android.vending.licensing.l
{
	LicenseCallback(LicenseChecker checker, LicenseListener listener)
	{
		this.checker = checker;
		this.listener = listener;
	}

	@Override
	public final void a()
	{
		LicenseChecker.log("LICENSE RESULT: " + "allowed");

		checker.closeLogWriter();
		
		listener.onError(1);
	}

	@Override
	public final void b()
	{
		LicenseChecker.log("LICENSE RESULT: " + "not allowed");
		checker.closeLogWriter();
		
		listener.onError(-1);
	}

	@Override
	public final void c()
	{
		LicenseChecker.log("LICENSE RESULT: " + "application error");
		checker.closeLogWriter();
		
		listener.onError(-2);
	}
		
	final LicenseChecker checker;
	final LicenseListener listener;
}
