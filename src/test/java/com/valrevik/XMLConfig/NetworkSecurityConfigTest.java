/*
 * Checks, under Robolectric, that the resource compiled under R.xml.network_security_config parses
 * to a document whose root element is network-security-config.
 */
package com.valrevik.XMLConfig;

import static org.junit.Assert.assertEquals;

import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class NetworkSecurityConfigTest {

	@Test
	public void configOpensUnderCommittedId() throws Exception {
		XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources()
				.getXml(R.xml.network_security_config);
		int type;
		// Skips START_DOCUMENT and any other events up to the first start tag, and stops at
		// END_DOCUMENT so an empty document fails the assert below instead of looping forever.
		while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
		}
		assertEquals(XmlPullParser.START_TAG, type);
		assertEquals("network-security-config", parser.getName());
	}
}
