/*
 * Sets up ACRA crash reporting when the process starts. Reports hold the fields listed in the
 * annotations, such as the stack trace, logcat and build details, and are sent by HTTP POST as
 * key-value lists.
 */
package com.beldanix.firewallvoipchecker;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

@AcraCore(reportContent = { ReportField.APP_VERSION_CODE,
		ReportField.APP_VERSION_NAME,
		ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.BUILD,
		ReportField.STACK_TRACE, ReportField.LOGCAT }, reportFormat = StringFormat.KEY_VALUE_LIST)
@AcraHttpSender(uri = "https://crash.example/report/gp.php", basicAuthLogin = "CRASH_REPORT_LOGIN", basicAuthPassword = "CRASH_REPORT_PASSWORD", httpMethod = HttpSender.Method.POST)
public class FvcApplication extends Application {

	@Override
	public void onCreate() {
		try {
			// Any exception thrown while ACRA is set up is swallowed, so the app starts without
			// reporting.
			ACRA.init(this); 
		} catch (Exception e){}
		super.onCreate();
	}
}
